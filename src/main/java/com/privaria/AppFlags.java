package com.privaria;

/** What this build of the app offers. */
public class AppFlags {
	/** The gallery tab switches between local files and the camera's SD card. */
	public static final boolean supportOssGallery = true;
	public static final boolean sdCardCheck = true;
	/** New photos and videos are handed to the media scanner. */
	public static final boolean scanMediaEnabled = true;
	/** The projection button opens a switcher popup instead of cycling. */
	public static final boolean panoramaSwitcherEnabled = false;
	public static final boolean weiboEnabled = true;
	public static final boolean rtmpEnabled = true;
}
