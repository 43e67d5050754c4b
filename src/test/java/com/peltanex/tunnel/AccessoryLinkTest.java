/*
 * Tests the path where the phone is a USB accessory. This class is the AccessoryListener and
 * records each attach as "path:mode". One test runs a full session through the accessory peer:
 * attach, the serial reply, a relayed connection and detach. The other test checks that a refused
 * permission is reported.
 */
package com.peltanex.tunnel;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.usb.AccessoryPeer;
import standin.usb.ShadowAccessoryUsbManager;
import standin.usb.ShadowSocketParcelFd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The accessory link (the phone as USB accessory), against the accessory peer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowAccessoryUsbManager.class, ShadowSocketParcelFd.class })
public class AccessoryLinkTest implements UsbApi.AccessoryListener {
    private final Context context = RuntimeEnvironment.getApplication();
    // A copy-on-write list, so Links.await can poll it while another thread appends.
    private final List<String> attached = new CopyOnWriteArrayList<String>();
    private final AccessoryPeer peer = new AccessoryPeer();

    // The attach asserted below depends on this match succeeding.
    public boolean matchesAccessory(UsbAccessory accessory) {
        return "Maker".equals(accessory.getManufacturer());
    }

    // The serial that every snoop reply carries.
    public String getSerialNumber() {
        return "PHONE-7";
    }

    public void onDeviceAttached(String path, int mode) {
        attached.add(path + ":" + mode);
    }

    @Before
    public void setUp() {
        Links.reset();
    }

    @Test
    public void attachedAccessoryAnswersSnoopAndRelaysFrames() throws Exception {
        peer.attach(context, true);
        UsbService.initializeAccessory(context, this);
        // initializeAccessory reports path 1.0 in mode 100 straight away.
        assertEquals("1.0:100", attached.get(0));
        AccessoryPeer.Frame snoop = peer.read();
        // Once attached, the phone sends a cmd 2 frame with its serial without being asked.
        assertEquals(2, snoop.cmd);
        assertEquals("PHONE-7", new String(snoop.payload));

        // A cmd 1 frame with an empty payload is answered with the serial again.
        peer.send(1, 0, 0, new byte[0]);
        assertEquals("PHONE-7", new String(peer.read().payload));
        try (ServerSocket server = new ServerSocket(0)) {
            // A cmd 3, type 10 frame for port 500, carrying the local port as 4 little-endian
            // bytes, makes the phone connect to that port and then answer type 11 on port 500.
            peer.send(3, 10, 500, java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .putInt(server.getLocalPort()).array());
            try (Socket phoneSide = server.accept()) {
                AccessoryPeer.Frame reply = peer.read();
                assertEquals(11, reply.type);
                assertEquals(500, reply.port);
                // A type 20 frame on the same port carries data that comes out of the phone-side
                // socket.
                peer.send(3, 20, 500, "data".getBytes());
                assertEquals("data", HostLinkTest.read(phoneSide.getInputStream(), 4));
            }
        }
        peer.close();
        // Closing the peer reports mode 0 for the same path; after that, writes through the
        // transfer throw IOException.
        Links.await("detached", () -> attached.contains("1.0:0"));
        assertThrows(IOException.class, () -> AccessoryTransfer.getInstance().write(new byte[12], 12));
    }

    @Test
    public void refusedPermissionReportsMinus500() {
        UsbAccessory accessory = peer.attach(context, false);
        UsbService.initializeAccessory(context, this);
        // A refusal broadcast with granted false is reported with an empty path and mode -500.
        context.sendBroadcast(new Intent("com.tcp2usb.usbdevice.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        Links.await("status -500", () -> attached.contains(":-500"));
    }
}
