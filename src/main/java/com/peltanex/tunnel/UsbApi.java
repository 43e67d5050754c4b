/*
 * Holds the callback and holder types that connect the USB transport with its callers: the app
 * passes a DeviceCallback for host mode or an AccessoryListener for accessory mode, and
 * package-private interfaces carry packets and status between internal layers.
 */
package com.peltanex.tunnel;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class UsbApi {
    /**
     * Mutable holder with public fields, handed back by DeviceCallback.getAccessoryInfomation.
     */
    public static final class AccessoryInfo
    {
        public String manufacturer;
        public String model;
        public String description;
        public String version;
        public String uri;
        public String serial;
    }
    public interface DeviceCallback
    {
        void onUSBDeviceStatus(String path, int status);
        void onCustomCommand(byte code, byte[] data);
        int checkDeviceMode(UsbDevice device);
        AccessoryInfo getAccessoryInfomation();
    }

    public interface AccessoryListener
    {
        boolean matchesAccessory(UsbAccessory accessory);
        String getSerialNumber();

        void onDeviceAttached(String path, int mode);
    }

    static interface UsbEventListener
    {
        void onPacket(Packet pkt);
        void onStatus(Command cmd);
        void onReset();
    }

    interface PacketWriter
    {
        /**
         * Only the first len bytes of buf are meant for writing; failures surface as IOException.
         */
        void write(byte[] buf, int len) throws IOException;
    }
}
