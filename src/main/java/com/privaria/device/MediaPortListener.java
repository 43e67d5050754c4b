package com.privaria.device;

import java.nio.ByteBuffer;

/** What a camera's media connection reports to the page. */
public interface MediaPortListener {
    int onMediaPortConnectted();

    int onMediaPortDisconnected();

    /** One H.264 access unit, or an SPS/PPS part. */
    void onVideoDataCallback(ByteBuffer data, boolean audio, int len, int relative_presentation_time_us);

    void onTakingPicture(int ret);

    void onTakePicture(String json);

    /** userdata: the seconds recorded so far. */
    void onStartRecordCallback(int returnCode, int userdata, String info);

    void onStopRecordCallback(int returnCode, String filename);

    void onLivestreamStatusCallback(String streamInfo, int status);

    void onToastCommand(int event);
}
