// Stand-in for the kankan wheel widget library's ArrayWheelAdapter, which no package registry
// serves: only the members this app calls.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		T item = items[index];
		if (item instanceof CharSequence)
			return (CharSequence) item;
		return item == null ? null : item.toString();
	}
}
