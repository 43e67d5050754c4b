/*
 * Builds a row of three clickable labels tagged 1 to 3 that starts hidden. A tap reports the mode
 * to the listener and then closes the row. showSwitcher only shows the row, while closePopup hides
 * it and shows the paired other view again.
 */
package com.privaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jwd.renkforce.R;

/**
 * A popup row of the three projections: 1 sphere, 2 crystal ball, 3 asteroid. While it is open
 * the view it stands in for (the other parent view) is hidden.
 */
public class DisplayModeSwitcher extends LinearLayout implements View.OnClickListener {
	private static final int[] LABELS = { R.string.str_panorama, R.string.str_crystalball, R.string.str_asteroid };

	public interface DisplayModeSwitchListener {
		void onDisplayModeSelected(int i);
	}

	private DisplayModeSwitchListener mListener;
	private View mOtherParentView;

	public DisplayModeSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < LABELS.length; i++) {
			TextView item = new TextView(context);
			item.setText(LABELS[i]);
			// The tag is index+1, so the listener gets 1 to 3 while setCurrentMode takes 0 to 2.
			// For example, tapping the second label sends 2, which matches index 1.
			item.setTag(i + 1);
			item.setPadding(24, 12, 24, 12);
			item.setOnClickListener(this);
			addView(item);
		}
		setVisibility(GONE);
	}

	public void setOnDisplayModeSwitchListener(DisplayModeSwitchListener listener) {
		mListener = listener;
	}

	public void setOtherParentView(View view) {
		mOtherParentView = view;
	}

	/** index 0 sphere, 1 crystal ball, 2 asteroid. */
	public void setCurrentMode(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			// An index outside 0 to 2 leaves no label selected.
			getChildAt(i).setSelected(i == index);
		}
	}

	public void showSwitcher() {
		setVisibility(VISIBLE);
	}

	public void closePopup() {
		// Acts only while visible, so a second close leaves the other view's visibility alone.
		if (getVisibility() == VISIBLE) {
			setVisibility(GONE);
			if (mOtherParentView != null) {
				mOtherParentView.setVisibility(VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onDisplayModeSelected((Integer) v.getTag());
		}
		// The listener is called before the close, and the close also runs when no listener is
		// set.
		closePopup();
	}
}
