package com.privaria.camera;

import android.app.Activity;

import com.privaria.device.VPaiDevice;

public class CreateLiveStreamActivity extends Activity {
    public static VPaiDevice sVPaiDevice;
    public static CameraControlView sCameraControlView;
}
