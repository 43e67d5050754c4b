/*
 * Replacement for the camera maker's library (com.via.vpailib), which no registry serves: what
 * FlexibleRecorder reports. status 0 is success.
 */
package com.via.vpailib.vpaiinterface;

public interface RecorderStatusListener {
    void onStart(int status, boolean lapse);

    void onStop(int status, boolean lapse);

    void onError(String info, boolean lapse);

    void onInfo(String info, boolean lapse);

    /** ms recorded so far. */
    void onRecordingTime(long time, boolean lapse);
}
