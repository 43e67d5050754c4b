package com.privaria.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class Util {
    private static long sLastTime = 0;

    /** Logs msg with the ms since the previous call. */
    public static void debugTimeUP(String tag, String msg) {
        long now = System.currentTimeMillis();
        Log.d(tag, msg + " +" + (sLastTime == 0 ? 0 : now - sLastTime) + "ms");
        sLastTime = now;
    }

    /** 125 gives "00:02:05". */
    public static String secToTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Free bytes on the storage that holds path (its nearest existing folder). */
    public static long getAvailableSpace(String path) {
        File f = new File(path);
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        if (f == null) {
            return 0;
        }
        return new StatFs(f.getAbsolutePath()).getAvailableBytes();
    }

    /** The phone's battery in percent; 100 while the phone has not said. */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 100;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return level < 0 || scale <= 0 ? 100 : level * 100 / scale;
    }

    /** The version code of an APK file; 0 when it can't be read. */
    public static int getApkVersion(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? 0 : info.versionCode;
    }
}
