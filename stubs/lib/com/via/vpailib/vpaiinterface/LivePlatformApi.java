/*
 * Stand-in for the live APIs of YouTube, Facebook and Weibo, sign-in services that are not rebuilt
 * here: creating a broadcast gives it an id and a stream address and key on this machine
 * (rtmp://127.0.0.1/live), asking no server.
 */
package com.via.vpailib.vpaiinterface;

public class LivePlatformApi {
    private static final String[] PLATFORMS = { "youtube", "facebook", "", "", "weibo" };

    public static class Broadcast {
        public String id;
        public String streamUrl;
        public String streamKey;
        public String watchUrl;
    }

    /** type: 0 YouTube, 1 Facebook, 4 Weibo. */
    public static Broadcast createBroadcast(int type, String title) {
        Broadcast b = new Broadcast();
        b.id = PLATFORMS[type] + "-" + Long.toHexString(System.nanoTime());
        b.streamUrl = "rtmp://127.0.0.1/live";
        b.streamKey = b.id;
        b.watchUrl = "http://127.0.0.1/" + PLATFORMS[type] + "/" + b.id;
        return b;
    }
}
