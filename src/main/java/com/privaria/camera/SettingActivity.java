package com.privaria.camera;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jwd.renkforce.R;
import com.privaria.device.VPaiDevice;

/**
 * The camera's settings, in the default preferences that the camera page reads at its next
 * preview: CAMERA_RESOLUTION, CAMERA_AUDIO_FLAG and CAMERA_SHUTDOWN_TIME.
 */
public class SettingActivity extends PreferenceActivity {
    /** The camera the settings are for. */
    public static VPaiDevice sVPaiDeviceArgument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.camera_settings);
    }
}
