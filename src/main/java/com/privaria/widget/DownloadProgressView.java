package com.privaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

/**
 * The progress of a picture on its way to the phone. Hiding it flies it towards the gallery tab
 * (initStranslateAnimation) and then calls back.
 */
public class DownloadProgressView extends ProgressBar {
	private int mTargetX = -1;
	private int mTargetY = -1;

	public interface MyAnimationListener {
		void onAnimationEnd();
	}

	public DownloadProgressView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
		setVisibility(GONE);
	}

	/** The point on screen the hide animation flies to. */
	public void initStranslateAnimation(int x, int y) {
		mTargetX = x;
		mTargetY = y;
	}

	/** Shows the progress from 0; the window argument is not used. */
	public void showPopupWindow(PopupWindow window) {
		clearAnimation();
		setProgress(0);
		setVisibility(VISIBLE);
	}

	/**
	 * Starts the hide animation and returns true when it will call listener back; false when
	 * nothing shows or no target was set.
	 */
	public boolean hidePopupWindow(final MyAnimationListener listener) {
		if (getVisibility() != VISIBLE || mTargetX < 0) {
			return false;
		}
		int[] xy = new int[2];
		getLocationOnScreen(xy);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new ScaleAnimation(1, 0.1f, 1, 0.1f));
		set.addAnimation(new TranslateAnimation(0, mTargetX - xy[0], 0, mTargetY - xy[1]));
		set.setDuration(500);
		set.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				setVisibility(GONE);
				listener.onAnimationEnd();
			}
		});
		startAnimation(set);
		return true;
	}

	public void setUnVisibility() {
		clearAnimation();
		setVisibility(GONE);
	}

	public void hideWindow() {
		setUnVisibility();
	}
}
