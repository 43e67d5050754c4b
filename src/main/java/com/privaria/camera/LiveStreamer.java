/*
 * Runs the phone-side recorder's stream for a USB camera and reports its state in the same JSON
 * reply shape as the Wi-Fi camera's control connection. startStreaming and stopStreaming reply
 * through answer, which posts to the main thread. getLivestreamStatus builds its reply from the
 * key, title and publish time stored by setLiveStreamingInfo, plus mStatus. Only setStatus changes
 * mStatus, and it also tells the registered status callback.
 */
package com.privaria.camera;

import android.os.Handler;
import android.os.Looper;

import com.privaria.device.DeviceMessage;
import com.via.vpailib.vpaiinterface.FlexibleRecorder;
import com.via.vpailib.vpaiinterface.RecorderStatusListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Streams a USB camera's frames from the phone: FlexibleRecorder's RTMP output. Status 1 is
 * living, 2 stopped (the Wi-Fi camera's live status values).
 */
public class LiveStreamer extends FlexibleRecorder {
    public static final int STATUS_LIVING = 1;
    public static final int STATUS_STOPPED = 2;

    public interface StreamerStatusCb {
        void onLiveStreamStatusChanged(int status);
    }

    /**
     * Main-looper handler, so answer delivers replies on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private StreamerStatusCb mStatusCb;
    private String mStreamKey;
    private String mTitle;
    private String mPublishTime;
    /**
     * Starts stopped and becomes living only when the recorder's onStart reports status 0.
     */
    private int mStatus = STATUS_STOPPED;

    public void setStreamerStatusCb(StreamerStatusCb cb) {
        mStatusCb = cb;
    }

    public void setLiveStreamingInfo(String streamKey, String title, String publishTime) {
        mStreamKey = streamKey;
        mTitle = title;
        mPublishTime = publishTime;
    }

    /** Answers cb with {"ret": status} once the stream started. */
    public void startStreaming(final DeviceMessage.DeviceMessageCallback cb) {
        startRecording(new RecorderStatusListener() {
            public void onStart(int status, boolean lapse) {
                // Status 0 counts as success: onStart(0, …) gives STATUS_LIVING and the reply
                // {"ret":0,"action":"livestart"}, while any other value leaves it stopped and the
                // reply carries that nonzero ret.
                setStatus(status == 0 ? STATUS_LIVING : STATUS_STOPPED);
                answer(cb, "{\"ret\":" + status + ",\"action\":\"livestart\"}");
            }

            public void onStop(int status, boolean lapse) {
                setStatus(STATUS_STOPPED);
            }

            public void onError(String info, boolean lapse) {
            }

            public void onInfo(String info, boolean lapse) {
            }

            public void onRecordingTime(long time, boolean lapse) {
            }
        });
    }

    public void stopStreaming(DeviceMessage.DeviceMessageCallback cb) {
        stopRecording();
        // The reply is always ret 0, sent right after stopRecording returns; the status turns to
        // stopped only when the listener's onStop fires.
        answer(cb, "{\"ret\":0,\"action\":\"livestop\"}");
    }

    /** Answers on the main thread after the call returns, as the platforms' replies come. */
    private void answer(final DeviceMessage.DeviceMessageCallback cb, final String json) {
        // A null callback means no reply is wanted.
        if (cb != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    cb.onMessageResult(json);
                }
            });
        }
    }

    public void getLivestreamStatus(DeviceMessage.DeviceMessageCallback cb) {
        JSONObject json = new JSONObject();
        try {
            // Fields are read as they stand now, so before setLiveStreamingInfo the key, title and
            // time are null, and JSONObject.put leaves null values out of the reply.
            json.put("ret", 0).put("action", "livestatus").put("status", mStatus).put("streamid", mStreamKey)
                    .put("title", mTitle).put("publishtime", mPublishTime);
        } catch (JSONException ignored) {
        }
        // Delivered on the caller's thread, unlike the replies that go through answer.
        cb.onMessageResult(json.toString());
    }

    private void setStatus(int status) {
        mStatus = status;
        if (mStatusCb != null) {
            mStatusCb.onLiveStreamStatusChanged(status);
        }
    }
}
