/*
 * Stand-in for the Weibo live API, a sign-in service that is not rebuilt here: stopping a live
 * stream reports its end at once.
 */
package com.privaria.weibo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LiveStopApi {

    public interface StopLiveCallback {
        void onStopLiveResult();
    }

    public static void stopLive(String broadcastId, Context context, final StopLiveCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onStopLiveResult();
            }
        });
    }
}
