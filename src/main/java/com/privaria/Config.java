package com.privaria;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Environment;

/**
 * The app's folders and the viewing state the camera page keeps. Preview width and height hold
 * the selected filter and beauty indices, zoom level the projection (0 sphere, 1 asteroid, 2
 * crystal ball) and display mode the interaction (1 motion, 2 touch, 3 both).
 */
public class Config {
	public static final String workDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RenkforceCam";
	public static final String cameraDir = workDir + "/Camera";
	public static final String updateDir = workDir + "/Update";

	private static Config sInstance;

	private int mPreviewWidth;
	private int mPreviewHeight;
	private int mZoomLevel;
	private int mDisplayMode = 3;

	public static Config getInstance() {
		if (sInstance == null) {
			sInstance = new Config();
		}
		return sInstance;
	}

	/** Screens other than the camera page are portrait. */
	public void applyOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * A USB camera hangs from the phone's port, so the phone is held upside down: reverse portrait.
	 * Otherwise portrait.
	 */
	public void lockOrientation(Activity activity, boolean usb) {
		activity.setRequestedOrientation(usb ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** The cameras record the 180-degree stereo (_V3D) mode. */
	public boolean isSupport180() {
		return true;
	}

	public int getPreviewWidth() {
		return mPreviewWidth;
	}

	public void setPreviewWidth(int width) {
		mPreviewWidth = width;
	}

	public int getPreviewHeight() {
		return mPreviewHeight;
	}

	public void setPreviewHeight(int height) {
		mPreviewHeight = height;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public void setZoomLevel(int level) {
		mZoomLevel = level;
	}

	public int getDisplayMode() {
		return mDisplayMode;
	}

	public void setDisplayMode(int mode) {
		mDisplayMode = mode;
	}
}
