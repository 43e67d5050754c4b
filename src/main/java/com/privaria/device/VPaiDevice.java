package com.privaria.device;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privaria.gallery.FileInfo;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Wi-Fi camera, and the base of the USB camera (VPaiVTPDevice). The protocol:
 * <ul>
 * <li>Control connection, TCP to ctrlPort: one JSON object a line, UTF-8. A request is
 * {"cmd": name, "cookie": n, ...}; its reply carries the same cmd and cookie, "ret" (0 ok) and
 * "action". The reply goes to the request's callback, or to the device response callbacks when
 * the request had none. The camera's events have "cmd": "event" and an "action": "takingpic"
 * (ret), "takepic" (a picture finished, also one of the camera's own button: the takePic reply's
 * ret, flag and url), "startrecord" (ret, time: seconds recorded), "stoprecord" (ret, file: the new
 * video's thumbnail, NAME_thumb.jpg for the video NAME.mp4), "livestatus"
 * (status, info), "toast" (event) and "info" (the device info fields).</li>
 * <li>Requests: getinfo (reply: remainbattery, externalpower, sdcard, model, version), startPrv,
 * stopPrv, setres (width, height), setaudio (on), takePic (reply: flag, url), startrec, stoprec,
 * togglerec, filelist (reply: list of {name, path, size, time, url}), deletefiles (files), shutdown
 * (time), location (lat, lon), livestart (url, key, width, height, title, publishtime), livestop
 * (streamid), livestatus (reply: status, streamid, title, publishtime), devstatus (status),
 * upgrade (type), restart.</li>
 * <li>Media connection, TCP to mediaPort: frames of a 4-byte length, a 4-byte time in ms (both
 * big-endian) and that many bytes of H.264 (Annex B).</li>
 * <li>Files of the SD card are served over HTTP on httpPort at their path.</li>
 * </ul>
 */
public class VPaiDevice {
    private static final String TAG = "VPaiDevice";

    public String serialNo = "";
    public String name = "";
    public String address;
    public int ctrlPort;
    public int mediaPort;
    public int httpPort;
    /** 2 while connected, else 0. */
    public int ctrlStatus = 0;
    public int mediaStatus = 0;
    public DeviceInfo mDeviceInfo;
    protected final List<VPaiDeviceConnectionListener> mConnCallbacks = new ArrayList<VPaiDeviceConnectionListener>();
    public final MediaPortConn mediaPortConn = new MediaPortConn();

    private final List<DeviceMessage.DeviceMessageCallback> mResponseCallbacks = new ArrayList<DeviceMessage.DeviceMessageCallback>();
    /** The callbacks of the requests not answered yet, by cookie; a null callback is kept too. */
    private final Map<Integer, DeviceMessage.DeviceMessageCallback> mPending = new HashMap<Integer, DeviceMessage.DeviceMessageCallback>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private MediaPortListener mMediaListener;
    private Socket mCtrlSocket;
    private Socket mMediaSocket;
    private OutputStream mCtrlOut;
    /** Sends the requests one after the other, in the order they are made; its thread ends when idle. */
    private final ThreadPoolExecutor mSender = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private int mCookie = 0;
    private boolean mConnecting = false;

    {
        mSender.allowCoreThreadTimeOut(true);
    }

    /** The media connection's own requests. */
    public class MediaPortConn {
        public void stopRecord(DeviceMessage.DeviceMessageCallback cb) {
            VPaiDevice.this.stopRecord(cb);
        }
    }

    public void open() {
    }

    /** Drops both connections; the listeners hear of it when they were up. */
    public void close() {
        closeSockets();
    }

    public boolean isOpen() {
        return ctrlStatus == 2;
    }

    public boolean needConnect() {
        return ctrlStatus != 2 && !mConnecting;
    }

    /** Connects both connections off the main thread, unless they are up already. */
    public void connectDevice(VPaiDeviceConnectionListener connectionListener,
                              MediaPortListener mediaPortListener, boolean autoPrepare) {
        if (connectionListener != null) {
            registerConnCallback(connectionListener);
        }
        if (mediaPortListener != null) {
            mMediaListener = mediaPortListener;
        }
        synchronized (this) {
            if (ctrlStatus == 2 || mConnecting || address == null) {
                return;
            }
            mConnecting = true;
        }
        new Thread(new Runnable() {
            public void run() {
                connect();
            }
        }, "VPaiDeviceConnect").start();
    }

    private void connect() {
        try {
            Socket ctrl = new Socket();
            ctrl.connect(new InetSocketAddress(address, ctrlPort), 3000);
            Socket media = new Socket();
            media.connect(new InetSocketAddress(address, mediaPort), 3000);
            synchronized (this) {
                mCtrlSocket = ctrl;
                mMediaSocket = media;
                mCtrlOut = ctrl.getOutputStream();
                ctrlStatus = 2;
                mediaStatus = 2;
                mConnecting = false;
            }
            startReader(ctrl, media);
            getDeviceInfo(new DeviceMessage.DeviceMessageCallback() {
                public void onMessageResult(String json) {
                    mDeviceInfo = new DeviceInfo();
                    try {
                        mDeviceInfo.update(new JSONObject(json));
                    } catch (JSONException e) {
                        Log.w(TAG, "bad device info: " + json);
                    }
                    for (VPaiDeviceConnectionListener l : new ArrayList<VPaiDeviceConnectionListener>(mConnCallbacks)) {
                        l.onDeviceConnectionChanged(VPaiDevice.this, mDeviceInfo);
                    }
                    if (mMediaListener != null) {
                        mMediaListener.onMediaPortConnectted();
                    }
                }
            });
        } catch (IOException e) {
            Log.w(TAG, "connect " + address + " failed: " + e);
            synchronized (this) {
                mConnecting = false;
            }
            closeSockets();
        }
    }

    private void startReader(final Socket ctrl, final Socket media) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(ctrl.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = in.readLine()) != null) {
                        onLine(line);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "control connection: " + e);
                }
                closeSockets();
            }
        }, "VPaiDeviceCtrl").start();
        new Thread(new Runnable() {
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(media.getInputStream());
                    while (true) {
                        int len = in.readInt();
                        int time = in.readInt();
                        byte[] frame = new byte[len];
                        in.readFully(frame);
                        MediaPortListener l = mMediaListener;
                        if (l != null) {
                            l.onVideoDataCallback(ByteBuffer.wrap(frame), false, len, time);
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "media connection: " + e);
                }
                closeSockets();
            }
        }, "VPaiDeviceMedia").start();
    }

    /** Replies and events, delivered on the main thread. */
    private void onLine(final String line) {
        mMainHandler.post(new Runnable() {
            public void run() {
                dispatch(line);
            }
        });
    }

    private void dispatch(String line) {
        JSONObject json;
        try {
            json = new JSONObject(line);
        } catch (JSONException e) {
            Log.w(TAG, "bad message: " + line);
            return;
        }
        if ("event".equals(json.optString("cmd"))) {
            onEvent(json);
            return;
        }
        DeviceMessage.DeviceMessageCallback cb;
        boolean found;
        synchronized (mPending) {
            found = mPending.containsKey(json.optInt("cookie"));
            cb = mPending.remove(json.optInt("cookie"));
        }
        if (cb != null) {
            cb.onMessageResult(line);
        } else if (found) {
            for (DeviceMessage.DeviceMessageCallback r : new ArrayList<DeviceMessage.DeviceMessageCallback>(mResponseCallbacks)) {
                r.onMessageResult(line);
            }
        }
    }

    private void onEvent(JSONObject json) {
        String action = json.optString("action");
        MediaPortListener l = mMediaListener;
        if ("info".equals(action)) {
            if (mDeviceInfo == null) {
                mDeviceInfo = new DeviceInfo();
            }
            mDeviceInfo.update(json);
            for (VPaiDeviceConnectionListener c : new ArrayList<VPaiDeviceConnectionListener>(mConnCallbacks)) {
                c.onDeviceInfoChanged(mDeviceInfo);
            }
        } else if (l == null) {
            return;
        } else if ("takingpic".equals(action)) {
            l.onTakingPicture(json.optInt("ret"));
        } else if ("takepic".equals(action)) {
            l.onTakePicture(json.toString());
        } else if ("startrecord".equals(action)) {
            l.onStartRecordCallback(json.optInt("ret"), json.optInt("time"), json.optString("info"));
        } else if ("stoprecord".equals(action)) {
            l.onStopRecordCallback(json.optInt("ret"), json.optString("file"));
        } else if ("livestatus".equals(action)) {
            l.onLivestreamStatusCallback(json.optString("info"), json.optInt("status"));
        } else if ("toast".equals(action)) {
            l.onToastCommand(json.optInt("event"));
        }
    }

    /** A lost connection: both statuses 0, the listeners told with null, the page told. */
    private void closeSockets() {
        boolean wasUp;
        synchronized (this) {
            wasUp = mCtrlSocket != null;
            ctrlStatus = 0;
            mediaStatus = 0;
            closeQuietly(mCtrlSocket);
            closeQuietly(mMediaSocket);
            mCtrlSocket = null;
            mMediaSocket = null;
            mCtrlOut = null;
        }
        synchronized (mPending) {
            mPending.clear();
        }
        if (wasUp) {
            mMainHandler.post(new Runnable() {
                public void run() {
                    for (VPaiDeviceConnectionListener l : new ArrayList<VPaiDeviceConnectionListener>(mConnCallbacks)) {
                        l.onDeviceConnectionChanged(VPaiDevice.this, null);
                    }
                    if (mMediaListener != null) {
                        mMediaListener.onMediaPortDisconnected();
                    }
                }
            });
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Sends a request; without a control connection nothing is sent. */
    protected void send(final String cmd, JSONObject params, DeviceMessage.DeviceMessageCallback callback) {
        final OutputStream out;
        final JSONObject json = params == null ? new JSONObject() : params;
        synchronized (this) {
            out = mCtrlOut;
            if (out == null) {
                Log.d(TAG, "not connected, drop " + cmd);
                return;
            }
            try {
                json.put("cmd", cmd);
                json.put("cookie", ++mCookie);
            } catch (JSONException e) {
                return;
            }
        }
        synchronized (mPending) {
            mPending.put(json.optInt("cookie"), callback);
        }
        mSender.execute(new Runnable() {
            public void run() {
                try {
                    out.write((json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    Log.w(TAG, "send " + cmd + ": " + e);
                    closeSockets();
                }
            }
        });
    }

    private static JSONObject params(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    /** A USB camera's link came up (true) or went (false): both statuses follow it. */
    protected void initVTPDevice(boolean up) {
        ctrlStatus = up ? 2 : 0;
        mediaStatus = up ? 2 : 0;
    }

    public boolean isCtrlConnect() {
        return ctrlStatus == 2;
    }

    public boolean isMediaConnect() {
        return mediaStatus == 2;
    }

    public boolean isUSBDevice() {
        return isVTPDevice();
    }

    public boolean isVTPDevice() {
        return this instanceof VPaiVTPDevice;
    }

    /** The camera model that always hands its pictures over for download. */
    public boolean isSmalleye1684() {
        return mDeviceInfo != null && mDeviceInfo.model.contains("1684");
    }

    public boolean hasSDCard() {
        return !isUSBDevice() && mDeviceInfo != null && mDeviceInfo.sdcard == 1;
    }

    public void registerConnCallback(VPaiDeviceConnectionListener listener) {
        synchronized (mConnCallbacks) {
            if (!mConnCallbacks.contains(listener)) {
                mConnCallbacks.add(listener);
            }
        }
    }

    public void unregisterConnCallback(VPaiDeviceConnectionListener listener) {
        synchronized (mConnCallbacks) {
            mConnCallbacks.remove(listener);
        }
    }

    public void registerDeviceResponseCallback(DeviceMessage.DeviceMessageCallback callback) {
        if (!mResponseCallbacks.contains(callback)) {
            mResponseCallbacks.add(callback);
        }
    }

    public void unregisterDeviceResponseCallback(DeviceMessage.DeviceMessageCallback callback) {
        mResponseCallbacks.remove(callback);
    }

    /** The camera's HTTP address of a file on its SD card; null without an address. */
    public String getDownloadUrl(String path) {
        if (address == null || path == null) {
            return null;
        }
        return "http://" + address + ":" + httpPort + (path.startsWith("/") ? "" : "/") + path;
    }

    public void getDeviceInfo(DeviceMessage.DeviceMessageCallback callback) {
        send("getinfo", null, callback);
    }

    public void startPreview(DeviceMessage.DeviceMessageCallback callback) {
        send("startPrv", null, callback);
    }

    public void stopPreview(DeviceMessage.DeviceMessageCallback callback) {
        send("stopPrv", null, callback);
    }

    public void setResolution(int width, int height, DeviceMessage.DeviceMessageCallback callback) {
        send("setres", params("width", width, "height", height), callback);
    }

    public void setAudioOn(int on, DeviceMessage.DeviceMessageCallback callback) {
        send("setaudio", params("on", on), callback);
    }

    public void takePicture(DeviceMessage.DeviceMessageCallback callback) {
        send("takePic", null, callback);
    }

    public void toggleRecord(String info, DeviceMessage.DeviceMessageCallback callback) {
        send("togglerec", null, callback);
    }

    public void startRecord(DeviceMessage.DeviceMessageCallback callback) {
        send("startrec", null, callback);
    }

    public void stopRecord(DeviceMessage.DeviceMessageCallback callback) {
        send("stoprec", null, callback);
    }

    public void requestGetFileList(DeviceMessage.DeviceMessageCallback callback) {
        send("filelist", null, callback);
    }

    public void requestDeleteRemoteFile(String name, DeviceMessage.DeviceMessageCallback callback) {
        send("deletefiles", params("files", new JSONArray().put(name)), callback);
    }

    public void requestDeleteRemoteFiles(List<FileInfo> files, DeviceMessage.DeviceMessageCallback callback) {
        JSONArray names = new JSONArray();
        for (FileInfo f : files) {
            names.put(f.name);
        }
        send("deletefiles", params("files", names), callback);
    }

    public void setDeviceShutdownTime(String time, DeviceMessage.DeviceMessageCallback callback) {
        send("shutdown", params("time", time), callback);
    }

    public void updateLocation(double latitude, double longitude, DeviceMessage.DeviceMessageCallback callback) {
        send("location", params("lat", latitude, "lon", longitude), callback);
    }

    public void startLiveStream(String url, String key, int width, int height, String title, long publishTime,
                                DeviceMessage.DeviceMessageCallback callback) {
        send("livestart", params("url", url, "key", key, "width", width, "height", height, "title", title,
                "publishtime", publishTime), callback);
    }

    public void stopLiveStream(String streamId, DeviceMessage.DeviceMessageCallback callback) {
        send("livestop", params("streamid", streamId), callback);
    }

    public void getLiveStreamStatus(DeviceMessage.DeviceMessageCallback callback) {
        send("livestatus", null, callback);
    }

    /** 0 disconnected, 1 preview, 2 recording, 3 live. */
    public void updateDeviceStatus(int status) {
        send("devstatus", params("status", status), null);
    }

    public void upgradeDevice(int updateType, DeviceMessage.DeviceMessageCallback callback) {
        send("upgrade", params("type", updateType), callback);
    }

    public void restartDevice(DeviceMessage.DeviceMessageCallback callback) {
        send("restart", null, callback);
    }

    @Override
    public String toString() {
        return "VPaiDevice[" + serialNo + "," + name + "," + address + "]";
    }
}
