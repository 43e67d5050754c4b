package com.privaria;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.privaria.util.Util;

import java.io.File;

public class VPaiApplication extends Application {
	/** Phone battery level, in percent, at or below which nothing is recorded. */
	public static final int RECORD_BATTERY_LIMIT = 5;

	public static int statusBarHeight = 0;
	public static ToastHelper toast;

	private static VPaiApplication sInstance;
	private int mStartedActivities = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		toast = new ToastHelper();
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(id);
		}
		new File(Config.cameraDir).mkdirs();
		new File(Config.updateDir).mkdirs();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) {
				mStartedActivities++;
			}

			public void onActivityStopped(Activity activity) {
				mStartedActivities--;
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public static void showToast(int resId) {
		toast.show(resId, Toast.LENGTH_SHORT);
	}

	/** A hint that stays a little longer. */
	public static void showHkToast(int resId) {
		toast.show(resId, Toast.LENGTH_LONG);
	}

	/** True while one of the app's activities is started. */
	public static boolean isAppInForeground() {
		return sInstance != null && sInstance.mStartedActivities > 0;
	}

	/** The phone's battery is too low to record. */
	public boolean isCurrentBelowLimit() {
		return Util.getBatteryLevel(this) <= RECORD_BATTERY_LIMIT;
	}

	/** Shows toasts on the main thread, from whatever thread asks. */
	public static class ToastHelper {
		private final Handler mHandler = new Handler(Looper.getMainLooper());

		public void show(final String text) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(sInstance, text, Toast.LENGTH_SHORT).show();
				}
			});
		}

		public void show(int resId, int duration) {
			final String text = sInstance.getString(resId);
			final int length = duration;
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(sInstance, text, length).show();
				}
			});
		}
	}
}
