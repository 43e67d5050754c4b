/*
 * Stand-in for a USB device that is switched to another mode (device modes 0 and 2), for runs and
 * tests: it answers the Android Open Accessory protocol request with version 2 and records every
 * control request, so that the accessory strings and the start request can be read back.
 */
package standin.usb;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SwitchDevice extends UsbStandIn {
    /** Each request: {requestType, request, value, index} and its data as a string. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    @Override
    int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        String data = buffer == null ? "" : new String(buffer, 0, length).replace("\0", "");
        requests.add(requestType + "," + request + "," + value + "," + index + ":" + data);
        if (request == 51 && buffer != null && length >= 2) {
            buffer[0] = 2;
            buffer[1] = 0;
            return 2;
        }
        return length;
    }

    @Override
    protected void received(byte[] data) {
    }
}
