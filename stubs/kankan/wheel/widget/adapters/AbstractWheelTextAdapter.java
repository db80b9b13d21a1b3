// Stand-in for the kankan wheel widget library's text adapter base class, which no package
// registry serves: only the members this app calls.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
	protected Context context;
	private int itemResource = 0;
	private int itemTextResource = 0;
	private int textSize = 0;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public void setItemResource(int layoutId) {
		itemResource = layoutId;
	}

	public void setItemTextResource(int textViewId) {
		itemTextResource = textViewId;
	}

	/** Text size in sp; 0 keeps the size the item layout gives. */
	public void setTextSize(int size) {
		textSize = size;
	}

	/**
	 * Only a set size is applied here. The library's version also sets the text colour, centring
	 * and a single line, and uses a nonzero default size.
	 */
	protected void configureTextView(TextView view) {
		if (textSize > 0)
			view.setTextSize(textSize);
	}

	/** Returns the view showing item index, reusing convertView when given. */
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount())
			return null;

		View view = convertView;
		if (view == null) {
			if (itemResource != 0) {
				view = LayoutInflater.from(context).inflate(itemResource, parent, false);
			} else {
				TextView tv = new TextView(context);
				tv.setGravity(Gravity.CENTER);
				view = tv;
			}
		}

		TextView text = null;
		if (itemTextResource != 0)
			text = (TextView) view.findViewById(itemTextResource);
		if (text == null && view instanceof TextView)
			text = (TextView) view;

		if (text != null) {
			CharSequence s = getItemText(index);
			text.setText(s == null ? "" : s);
			configureTextView(text);
		}
		return view;
	}
}
