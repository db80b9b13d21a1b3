// Stand-in for the kankan wheel widget library's OnWheelChangedListener, which no package
// registry serves: only the members this app calls.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
