/*
 * Reports whether the app's manifest marks it as the Google Play build.
 */
package com.privaria.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** The channel the app was published in: the manifest's APP_CHANNEL meta-data. */
public class APPChannelManager {

    public static boolean isGooglePlayChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // True only when the APP_CHANNEL meta-data is exactly "googleplay"; missing meta-data
            // or an unknown package gives false.
            return info.metaData != null && "googleplay".equals(info.metaData.getString("APP_CHANNEL"));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
