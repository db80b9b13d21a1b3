// Stand-in for the technologichron NumberPicker widget, which no package registry serves:
// only the members this app calls.
package net.technologichron.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NumberPicker extends LinearLayout {
	public int value = 0;
	public int minValue = 0;
	public int maxValue = 999;
	public TextView valueText;

	private Button minus, plus;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		minus = new Button(context);
		minus.setText("-");
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(-1);
			}
		});

		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER);
		valueText.setMinEms(2);
		valueText.setText(String.valueOf(value));

		plus = new Button(context);
		plus.setText("+");
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(1);
			}
		});

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(minus, lp);
		addView(valueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** Sets the value as given, without clamping to minValue..maxValue. */
	public void setValue(int newValue) {
		value = newValue;
		valueText.setText(String.valueOf(value));
	}

	private void step(int delta) {
		int v = value + delta;
		if (v > maxValue) v = maxValue;
		if (v < minValue) v = minValue;
		setValue(v);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		minus.setEnabled(enabled);
		valueText.setEnabled(enabled);
		plus.setEnabled(enabled);
	}
}
