package com.privaria.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The main pager of the three pages. */
public class VPaiViewPager extends ViewPager {

	public VPaiViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
