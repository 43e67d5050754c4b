package com.privaria.util;

import android.content.Context;
import android.os.Build;

import com.jwd.renkforce.R;

import java.util.Arrays;

/**
 * The phone models (res/values/arrays.xml, stop_preview_phone_models) that can't take a picture
 * while they record from a USB camera.
 */
public class OTGSupportPhoneManager {
    private static OTGSupportPhoneManager sInstance;
    private final boolean mStopPrevView;

    private OTGSupportPhoneManager(Context context) {
        mStopPrevView = Arrays.asList(context.getResources().getStringArray(R.array.stop_preview_phone_models))
                .contains(Build.MODEL);
    }

    public static void create(Context context) {
        sInstance = new OTGSupportPhoneManager(context);
    }

    public static OTGSupportPhoneManager instance() {
        return sInstance;
    }

    public boolean isStopPrevView() {
        return mStopPrevView;
    }
}
