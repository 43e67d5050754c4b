/*
 * Stand-in for the YouTube live API, a sign-in service that is not rebuilt here. Google services
 * are asked of the served GoogleApiAvailability; ending an event asks no server.
 */
package com.via.vpailib.vpaiinterface;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

public class YouTubeApi {

    public static boolean hasGoogleService(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** Ends the live event of the broadcast. */
    public static void endEvent(String broadcastId) throws IOException {
        if (broadcastId == null) {
            throw new IOException("no broadcast");
        }
    }
}
