/*
 * Stand-in for a USB device's link, for runs and tests: a Robolectric shadow of
 * UsbDeviceConnection that hands OUT bulk transfers and control requests to the UsbStandIn device
 * plugged in when the connection was first used, and serves IN transfers from it, per endpoint. Use it with
 * @Config(shadows = ShadowUsbConnection.class).
 */
package standin.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {
    private UsbStandIn mDevice;

    private UsbStandIn device() {
        if (mDevice == null) {
            mDevice = UsbStandIn.current();
        }
        return mDevice;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        UsbStandIn device = device();
        if (device != null) {
            device.onOpen();
        }
        return device != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        UsbStandIn device = device();
        return device == null ? -1 : device.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbStandIn device = device();
        if (device == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return device.out(endpoint.getAddress(), buffer, offset, length);
        }
        return device.in(endpoint.getAddress(), buffer, offset, length, timeout);
    }

    @Implementation
    protected void close() {
        UsbStandIn device = device();
        if (device != null) {
            device.onClose();
        }
    }
}
