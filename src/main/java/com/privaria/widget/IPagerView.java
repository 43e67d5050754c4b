package com.privaria.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

/**
 * A page of the main pager. mInitialized is true once the page's views are set up; the main view
 * passes the activity's events on only then.
 */
public abstract class IPagerView extends FrameLayout {
	public boolean mInitialized = false;

	public IPagerView(Context context) {
		super(context);
	}

	public IPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IPagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/** The page became the pager's current page. */
	public void onActivate() {
	}

	public void onDeactivate() {
	}

	public void onActivityStart() {
	}

	public void onAcitvityResume() {
	}

	public void onActivityPause() {
	}

	public void onActivityStop() {
	}

	public void onActivityDestroy() {
	}

	/** True when the page took the back key. */
	public boolean onBackPressed() {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void refresh() {
	}
}
