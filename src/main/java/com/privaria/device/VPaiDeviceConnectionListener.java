package com.privaria.device;

public interface VPaiDeviceConnectionListener {
    /** deviceInfo is null when the device was lost. */
    void onDeviceConnectionChanged(VPaiDevice device, DeviceInfo deviceInfo);

    void onDeviceInfoChanged(DeviceInfo deviceInfo);
}
