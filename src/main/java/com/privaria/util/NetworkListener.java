/*
 * Discovers cameras over Wi-Fi and USB and reports them to one callback. init must be called
 * first: it registers this object with the USB tunnel service, opens a UDP broadcast socket,
 * starts a receiver thread, sends the first request and schedules repeats. Each answer is parsed
 * on the receiver thread and then merged on the main looper into a map keyed by serial, and the
 * whole map goes to deviceNotify with fromUdp true. The USB camera is reported alone with fromUdp
 * false. deInit reverses init.
 */
package com.privaria.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.UsbApi;
import com.peltanex.tunnel.UsbService;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiVTPDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Finds the cameras. Wi-Fi: a UDP datagram DISCOVERY_REQUEST to the discovery address; each
 * camera answers from its address with {"serialNo", "name", "ctrlport", "mediaport", "httpport"}.
 * USB: the tunnel library reports the camera (the ids of res/xml/device_filter.xml) as device
 * mode 3; status 101 means its stream runs, 0 that it is gone.
 */
public class NetworkListener implements UsbApi.DeviceCallback {
    private static final String TAG = "NetworkListener";
    /**
     * Sent as its UTF-8 bytes and nothing else, one request per datagram.
     */
    public static final String DISCOVERY_REQUEST = "VPAI_DISCOVER";
    /** Settings: where the discovery request goes. */
    public static final String HOST_PROPERTY = "vpai.discovery.host";
    /**
     * Read with Integer.getInteger, so a missing or non-numeric property gives port 6666.
     */
    public static final String PORT_PROPERTY = "vpai.discovery.port";

    /**
     * fromUdp is true for Wi-Fi lists, which always hold every known camera, and false for the
     * one-element USB list.
     */
    public interface DeviceFoundCallBack {
        void deviceNotify(ArrayList<VPaiDevice> deviceList, boolean fromUdp);
    }

    /**
     * onAnswer's merge and the repeat timer run on the main thread through this handler, so the
     * receiver thread never touches mWifiDevices itself.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A LinkedHashMap keeps the order of first answers, so lists given to the callback list
     * cameras in the order they were first heard.
     */
    private final Map<String, VPaiDevice> mWifiDevices = new LinkedHashMap<String, VPaiDevice>();
    private Context mContext;
    private DeviceFoundCallBack mCallback;
    /**
     * Null before init, after the socket failed to open and after deInit; requestServerBroadcast
     * and the repeat timer test for null.
     */
    private DatagramSocket mSocket;
    /**
     * Non-null while a USB stream runs; it also makes a second status 101 be ignored.
     */
    private VPaiVTPDevice mUsbDevice;

    public void init(Context context, DeviceFoundCallBack callback) {
        // The application context is kept because checkDeviceMode reads device_filter through it
        // later.
        mContext = context.getApplicationContext();
        mCallback = callback;
        // USB is set up before the socket, so a failed socket (the return below) leaves only Wi-Fi
        // discovery off.
        UsbService.initialize(mContext, this);
        try {
            mSocket = new DatagramSocket();
            // Broadcast must be enabled because the default target is 255.255.255.255.
            mSocket.setBroadcast(true);
        } catch (Exception e) {
            Log.e(TAG, "no discovery socket: " + e);
            return;
        }
        // The thread holds its own reference and stops once deInit closes the socket, which makes
        // receive throw and isClosed turn true.
        final DatagramSocket socket = mSocket;
        new Thread(new Runnable() {
            public void run() {
                // One buffer is reused; receive cuts an answer longer than 2048 bytes, and the
                // JSON parse of the cut text then fails and is logged.
                byte[] buf = new byte[2048];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket answer = new DatagramPacket(buf, buf.length);
                        socket.receive(answer);
                        // The device address comes from the datagram's sender, not from the JSON.
                        onAnswer(answer.getAddress().getHostAddress(),
                                new JSONObject(new String(buf, 0, answer.getLength(), StandardCharsets.UTF_8)));
                    } catch (Exception e) {
                        // A bad answer and the close from deInit both end up here; the loop goes
                        // on until the socket is closed.
                        Log.d(TAG, "discovery: " + e);
                    }
                }
            }
        }, "Discovery").start();
        requestServerBroadcast();
        // Two seconds after the first request, the timer sends again until a camera answers.
        mHandler.postDelayed(mRepeatDiscovery, 2000);
    }

    /** While no camera has answered, the discovery request goes out every 2 s. */
    private final Runnable mRepeatDiscovery = new Runnable() {
        public void run() {
            // Stops once any camera is known or the socket is gone; it does not restart on its own
            // if the map later empties, so a new search needs requestServerBroadcast.
            if (mSocket != null && mWifiDevices.isEmpty()) {
                requestServerBroadcast();
                mHandler.postDelayed(this, 2000);
            }
        }
    };

    private void onAnswer(final String address, final JSONObject json) {
        mHandler.post(new Runnable() {
            public void run() {
                String serial = json.optString("serialNo");
                // A repeat answer updates the existing object in place. For example, answers from
                // A, then B, then A again give the list [A, B] each time, with A's address and
                // ports taken from its latest answer.
                VPaiDevice device = mWifiDevices.get(serial);
                if (device == null) {
                    device = new VPaiDevice();
                    mWifiDevices.put(serial, device);
                }
                device.serialNo = serial;
                device.name = json.optString("name");
                device.address = address;
                device.ctrlPort = json.optInt("ctrlport");
                device.mediaPort = json.optInt("mediaport");
                device.httpPort = json.optInt("httpport");
                if (mCallback != null) {
                    // A fresh copy each time, so the callback can keep or change the list without
                    // touching the map.
                    mCallback.deviceNotify(new ArrayList<VPaiDevice>(mWifiDevices.values()), true);
                }
            }
        });
    }

    /** Asks the cameras to answer again. */
    public void requestServerBroadcast() {
        // Read once so the thread works on the socket that existed at the call; if it is closed
        // meanwhile, send throws and the error is logged.
        final DatagramSocket socket = mSocket;
        if (socket == null) {
            return;
        }
        // Runs on its own thread because Android forbids network use, including the host lookup,
        // on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] req = DISCOVERY_REQUEST.getBytes(StandardCharsets.UTF_8);
                    InetAddress host = InetAddress.getByName(System.getProperty(HOST_PROPERTY, "255.255.255.255"));
                    socket.send(new DatagramPacket(req, req.length, host, Integer.getInteger(PORT_PROPERTY, 6666)));
                } catch (Exception e) {
                    Log.d(TAG, "discovery request: " + e);
                }
            }
        }).start();
    }

    /** Forgets the device, so that it is found anew. */
    public void onDisconnected(VPaiDevice device) {
        // Removing through values() drops the map entry, so the next answer from that serial
        // creates a new object.
        mWifiDevices.values().remove(device);
    }

    public void deInit() {
        // Cleared first so that answers still queued on the handler no longer reach the caller.
        mCallback = null;
        mHandler.removeCallbacks(mRepeatDiscovery);
        if (mSocket != null) {
            // Closing ends the receiver thread; nulling it stops the repeat timer and further
            // requests.
            mSocket.close();
            mSocket = null;
        }
        UsbService.stop();
    }

    @Override
    public void onUSBDeviceStatus(String path, int status) {
        Log.d(TAG, "usb status " + status + " " + path);
        // Status 101 with no current device opens it and reports a one-element list; further 101s
        // are ignored.
        if (status == 101 && mUsbDevice == null) {
            mUsbDevice = new VPaiVTPDevice();
            mUsbDevice.open();
            ArrayList<VPaiDevice> list = new ArrayList<VPaiDevice>();
            list.add(mUsbDevice);
            if (mCallback != null) {
                mCallback.deviceNotify(list, false);
            }
        } else if (status == 0 && mUsbDevice != null) {
            VPaiVTPDevice device = mUsbDevice;
            mUsbDevice = null;
            device.close();
        }
    }

    @Override
    public void onCustomCommand(byte code, byte[] data) {
        Log.d(TAG, "custom command " + code);
    }

    /** 3 (VTP) for the camera of res/xml/device_filter.xml, -1 for anything else. */
    @Override
    public int checkDeviceMode(UsbDevice device) {
        // Walks every start tag of the filter; a missing attribute reads as -1, and that never
        // equals a USB id, which is never negative.
        try {
            XmlResourceParser xml = mContext.getResources().getXml(R.xml.device_filter);
            for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlResourceParser.START_TAG && "usb-device".equals(xml.getName())
                        && xml.getAttributeIntValue(null, "vendor-id", -1) == device.getVendorId()
                        && xml.getAttributeIntValue(null, "product-id", -1) == device.getProductId()) {
                    // The first usb-device entry that matches both ids decides.
                    return 3;
                }
            }
        } catch (Exception e) {
            // A read error counts as no match.
            Log.e(TAG, "device_filter: " + e);
        }
        return -1;
    }

    /** Only asked for devices of mode 0, which this app never names. */
    @Override
    public UsbApi.AccessoryInfo getAccessoryInfomation() {
        return null;
    }
}
