/*
 * Stand-in for the Facebook live API, a sign-in service that is not rebuilt here: stopping a live
 * video succeeds for any broadcast id that was given.
 */
package com.privaria.facebook;

import android.os.Handler;
import android.os.Looper;

public class LiveStopApi {

    public interface StopLiveCallback {
        void onStopLiveResult(boolean isOK);
    }

    public static void stopLive(final String broadcastId, final StopLiveCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onStopLiveResult(broadcastId != null);
            }
        });
    }
}
