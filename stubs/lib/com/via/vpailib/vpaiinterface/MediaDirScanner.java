/*
 * Replacement for the camera maker's library (com.via.vpailib), which no registry serves: walks the
 * phone's external storage off the main thread for photos (.jpg) and videos (.mp4).
 */
package com.via.vpailib.vpaiinterface;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class MediaDirScanner {
    public static final int TYPE_JPG = 1;
    public static final int TYPE_MP4 = 4;

    public interface Callback {
        void onScanStart();

        void onNewMediaFolder();

        void onNewMediaFile(String path, int mediaType);

        void onScanFinished();
    }

    private static Thread sScan;
    private static volatile Callback sCallback;

    /** types is a mask of TYPE_JPG and TYPE_MP4 (5 both). A request while a scan runs restarts it. */
    public static synchronized void startMediaDirScanReq(final Callback callback, final int types) {
        onDestroy();
        sCallback = callback;
        sScan = new Thread(new Runnable() {
            public void run() {
                Thread self = Thread.currentThread();
                report(self, callback, -1, null);
                scan(self, callback, Environment.getExternalStorageDirectory(), types);
                report(self, callback, -2, null);
            }
        }, "MediaDirScanner");
        sScan.start();
    }

    private static void scan(Thread self, Callback cb, File dir, int types) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        boolean folderReported = false;
        for (File f : files) {
            if (self.isInterrupted()) {
                return;
            }
            if (f.isDirectory()) {
                scan(self, cb, f, types);
                continue;
            }
            String name = f.getName().toLowerCase(Locale.US);
            int type = name.endsWith(".jpg") ? TYPE_JPG : name.endsWith(".mp4") ? TYPE_MP4 : 0;
            if ((type & types) != 0) {
                if (!folderReported) {
                    folderReported = true;
                    report(self, cb, 0, null);
                }
                report(self, cb, type, f.getAbsolutePath());
            }
        }
    }

    /** Reports only to the callback still registered, from the scan still current. */
    private static void report(Thread self, Callback cb, int what, String path) {
        if (self != sScan || sCallback != cb) {
            return;
        }
        if (what == -1) {
            cb.onScanStart();
        } else if (what == -2) {
            cb.onScanFinished();
        } else if (what == 0) {
            cb.onNewMediaFolder();
        } else {
            cb.onNewMediaFile(path, what);
        }
    }

    public static synchronized void unregisterCallback(Callback callback) {
        if (sCallback == callback) {
            sCallback = null;
        }
    }

    /** Stops the scan. */
    public static synchronized void onDestroy() {
        if (sScan != null) {
            sScan.interrupt();
            sScan = null;
        }
    }
}
