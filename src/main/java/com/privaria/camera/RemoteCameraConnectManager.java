package com.privaria.camera;

import android.content.Context;

import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;

/** Connects the page's camera; closes it when the app goes. */
public class RemoteCameraConnectManager {
    private static RemoteCameraConnectManager sInstance;
    private VPaiDevice mDevice;

    public static void create(Context context) {
        sInstance = new RemoteCameraConnectManager();
    }

    public static RemoteCameraConnectManager instance() {
        return sInstance;
    }

    public static void destory() {
        if (sInstance != null && sInstance.mDevice != null) {
            sInstance.mDevice.close();
        }
        sInstance = null;
    }

    /** Opens the device when it is not open, then connects it with the page's listeners. */
    public void connectCurDevice(VPaiDevice device, boolean autoPrepare, VPaiDeviceConnectionListener connectionListener,
                                 MediaPortListener mediaPortListener) {
        mDevice = device;
        if (!device.isOpen()) {
            device.open();
        }
        device.connectDevice(connectionListener, mediaPortListener, autoPrepare);
    }
}
