// Stand-in for the kankan wheel widget library's NumericWheelAdapter, which no package registry
// serves: only the members this app calls.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private int minValue, maxValue;
	private String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	/** format is a String.format pattern such as "%02d", or null for plain digits. */
	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return maxValue >= minValue ? maxValue - minValue + 1 : 0;
	}

	@Override
	protected CharSequence getItemText(int index) {
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
