package com.privaria.device;

import org.json.JSONException;
import org.json.JSONObject;

/** The replies and events of a camera, JSON objects with "ret", "cmd" and "action". */
public class DeviceMessage {

    public interface DeviceMessageCallback {
        void onMessageResult(String json);
    }

    public static class DeviceMessageResult {
        public int ret;
        public String cmd;
        public String action;
        public int cookie;
    }

    public static class TakePictureResult {
        public int ret;
        public int flag;
        public String url;
    }

    /** null when json is not a JSON object. */
    public static DeviceMessageResult parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            DeviceMessageResult result = new DeviceMessageResult();
            result.ret = o.optInt("ret", -1);
            result.cmd = o.optString("cmd", "");
            result.action = o.optString("action", "");
            result.cookie = o.optInt("cookie", 0);
            return result;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /** The picture's address is "url"; a USB camera names the saved file "filename". */
    public static TakePictureResult parseTakePictureResult(String json) {
        try {
            JSONObject o = new JSONObject(json);
            TakePictureResult result = new TakePictureResult();
            result.ret = o.optInt("ret", -1);
            result.flag = o.optInt("flag", 0);
            result.url = o.has("url") ? o.optString("url") : o.optString("filename", null);
            return result;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
