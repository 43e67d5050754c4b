/*
 * Animates a view's background between its colour and transparent over 300 ms. Each call starts
 * from the previous call's target.
 */
package com.privaria.camera.animation;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;

/** Fades the control bar's background: transparent while simplified (recording, live), else the colour. */
public class VerticalBgFadeAnimation {
	private final View mView;
	private final int mColor;
	private int mCurrent;

	public VerticalBgFadeAnimation(View view, int color) {
		mView = view;
		mColor = color;
		mCurrent = color;
	}

	public void start(boolean simpled) {
		int target = simpled ? Color.TRANSPARENT : mColor;
		ValueAnimator animator = ValueAnimator.ofArgb(mCurrent, target);
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				mView.setBackgroundColor((Integer) animation.getAnimatedValue());
			}
		});
		// Stored before start, so the next call begins from this target rather than from the
		// colour shown mid-animation.
		mCurrent = target;
		animator.start();
	}
}
