package com.privaria.camera.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/** Fades a view in (shown from the start) or out (gone at the end). */
public class FadeAnimation extends AlphaAnimation {
	private final float mTo;
	private onAnimationEnd mEndListener;

	public interface onAnimationEnd {
		void onAnimationEnd();
	}

	public FadeAnimation(float from, float to) {
		super(from, to);
		mTo = to;
	}

	/** Called once, at the end of the next run. */
	public void setAnimationEndListener(onAnimationEnd listener) {
		mEndListener = listener;
	}

	public void start(final View view) {
		setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (mTo == 0) {
					view.setVisibility(View.GONE);
				}
				onAnimationEnd listener = mEndListener;
				mEndListener = null;
				if (listener != null) {
					listener.onAnimationEnd();
				}
			}
		});
		view.startAnimation(this);
	}
}
