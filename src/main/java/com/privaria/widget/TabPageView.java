package com.privaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** One tab of the navigation bar; its colours follow the selected state. */
public class TabPageView extends TextView {

	public TabPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTabSelect(boolean select) {
		setSelected(select);
	}
}
