// Stand-in for the kankan wheel widget library's WheelView, which no package registry serves:
// only the members this app calls. It shows just the current item; a touch above the middle
// turns to the previous item, below the middle to the next one.
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends FrameLayout {
	private AbstractWheelTextAdapter adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		adapter = viewAdapter;
		int count = getCount();
		if (count > 0 && currentItem >= count)
			currentItem = count - 1;
		if (currentItem < 0)
			currentItem = 0;
		rebuild();
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Selects item index. A cyclic wheel wraps an index outside the items (-1 becomes the last
	 * one); a wheel that is not cyclic ignores it. Listeners hear about every real change.
	 */
	public void setCurrentItem(int index) {
		int count = getCount();
		if (count == 0)
			return;
		if (index < 0 || index >= count) {
			if (!cyclic)
				return;
			index = ((index % count) + count) % count;
		}
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		rebuild();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners))
			l.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void rebuild() {
		removeAllViews();
		if (getCount() == 0)
			return;
		View item = adapter.getItem(currentItem, null, this);
		if (item != null) {
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}

	// Touches go to the wheel itself, not to the item view.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		// A tap moves exactly one item here, whereas the library's wheel turns by dragging and
		// flinging.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int count = getCount();
			if (count > 0) {
				int next = currentItem + (event.getY() < getHeight() / 2f ? -1 : 1);
				// setCurrentItem wraps on a cyclic wheel and stops at the ends otherwise
				setCurrentItem(next);
			}
		}
		return true;
	}
}
