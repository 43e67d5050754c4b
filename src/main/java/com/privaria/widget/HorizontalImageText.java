package com.privaria.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/** An icon beside its label; the icon shows the selected state. */
public class HorizontalImageText extends TextView {

	public HorizontalImageText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSelect(boolean select) {
		setSelected(select);
	}

	/** New icons, normal and selected, and a new label. */
	public void changeView(int normalRes, int selectedRes, int textRes) {
		StateListDrawable icon = new StateListDrawable();
		icon.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(selectedRes));
		icon.addState(new int[0], getResources().getDrawable(normalRes));
		setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		setText(textRes);
	}
}
