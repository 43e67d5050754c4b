/*
 * Tests the USB host side of the tunnel library against devices plugged into Robolectric. It
 * covers status reports, custom commands, choosing among several devices, the control requests of
 * modes 0 and 2, frame parsing and the TCP relay in both directions. Each test plugs a device and
 * starts UsbService with a Links.Callback whose mode chooses the path. tearDown stops the service
 * and unplugs the device.
 */
package com.peltanex.tunnel;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import standin.usb.ShadowUsbConnection;
import standin.usb.SwitchDevice;
import standin.usb.TcpModeDevice;
import standin.usb.UsbStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The host link in TCP mode, mode switching and the TCP relay, against the USB stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbConnection.class)
public class HostLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private UsbStandIn device;

    @Before
    public void setUp() {
        Links.reset();
    }

    @After
    public void tearDown() {
        // The service is stopped only when a host transfer exists, meaning the test got as far as
        // opening one.
        if (HostTransfer.instance != null) {
            UsbService.stop();
        }
        if (device != null) {
            device.unplug(context);
        }
    }

    /**
     * Plugs d as vendor 0x1234, product 0x5678 and keeps it for tearDown. Returns the callback,
     * whose recorded statuses and commands the test polls.
     */
    private Links.Callback start(UsbStandIn d, int mode, boolean permission) {
        device = d;
        d.plug(context, 0x1234, 0x5678, permission);
        Links.Callback cb = new Links.Callback(mode);
        UsbService.initialize(context, cb);
        return cb;
    }

    @Test
    public void tcpModeSyncsReportsCustomCommandsAndStops() {
        TcpModeDevice d = new TcpModeDevice("CAM_PID_42");
        Links.Callback cb = start(d, 1, true);
        // Statuses are recorded as "serial:status"; 100 follows a successful open.
        Links.await("status 100", () -> cb.statuses.contains("CAM_PID_42:100"));
        d.sendCustomCommand(85, new byte[] { 1, 2, 3, 4, 5 });
        Links.await("custom command", () -> cb.customCommands.contains((byte) 85));
        // Stopping the service reports status 0 for the same serial.
        UsbService.stop();
        Links.await("status 0", () -> cb.statuses.contains("CAM_PID_42:0"));
    }

    @Test
    public void scanOpensTheWantedDeviceListedAfterAnother() {
        // The device plugged first is the one the callback rejects, and the assert below checks it
        // heads the device list. The scan therefore has to go past the first entry to reach the
        // 0x1234 device.
        new SwitchDevice().plug(context, 0x1111, 1, true);
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Links.Callback cb = new Links.Callback(1) {
            public int checkDeviceMode(UsbDevice d) {
                return d.getVendorId() == 0x1234 ? 1 : -1;
            }
        };
        device = new TcpModeDevice("WANTED");
        device.plug(context, 0x1234, 0x5678, true);
        assertEquals(0x1111, usb.getDeviceList().values().iterator().next().getVendorId());
        UsbService.initialize(context, cb);
        Links.await("status 100", () -> cb.statuses.contains("WANTED:100"));
    }

    @Test
    public void refusedPermissionReportsMinus500() {
        Links.Callback cb = start(new TcpModeDevice("X"), 1, false);
        context.sendBroadcast(new Intent("com.tcp2usb.usbhost.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // A refused permission gives status -500 with an empty serial, hence the bare ":" prefix.
        Links.await("status -500", () -> cb.statuses.contains(":-500"));
    }

    @Test
    public void mode0SendsAccessoryStringsAndStartMode2AsksBulk() {
        SwitchDevice d = new SwitchDevice();
        Links.Callback cb = new Links.Callback(0);
        cb.info.manufacturer = "Maker";
        cb.info.model = "Model";
        cb.info.serial = "S1";
        device = d;
        d.plug(context, 0x1234, 0x5678, true);
        UsbService.initialize(context, cb);
        // Requests are recorded as "requestType,request,value,index:payload". Mode 0 sends request
        // 52 with the manufacturer at index 0, the model at index 1 and the serial at index 5,
        // then request 53 with no data.
        Links.await("start request", () -> d.requests.contains("64,53,0,0:"));
        assertTrue(d.requests.contains("64,52,0,0:Maker"));
        assertTrue(d.requests.contains("64,52,0,1:Model"));
        assertTrue(d.requests.contains("64,52,0,5:S1"));

        // A second session on the same plugged device, in mode 2, sends request 160 with value 1
        // and no data.
        Links.reset();
        d.requests.clear();
        UsbService.initialize(context, new Links.Callback(2));
        Links.await("bulk request", () -> d.requests.contains("64,160,1,0:"));
    }

    @Test
    public void framesSplitAcrossReadsAndGarbageBeforeSyncAreRead() {
        TcpModeDevice d = new TcpModeDevice("SPLIT");
        d.splitFrames = true;
        // Bytes queued ahead of the first frame, together with frames split across reads, must
        // still lead to status 100 and the custom command.
        d.sendGarbage(new byte[] { 7, 7, 7, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
        Links.Callback cb = start(d, 1, true);
        Links.await("status 100", () -> cb.statuses.contains("SPLIT:100"));
        d.sendCustomCommand(90, new byte[] { 9, 9, 9, 9, 9 });
        Links.await("custom command", () -> cb.customCommands.contains((byte) 90));
    }

    @Test
    public void mappedPortRelaysBothWaysAndPeerConnects() throws Exception {
        TcpModeDevice d = new TcpModeDevice("RELAY");
        Links.Callback cb = start(d, 1, true);
        Links.await("status 100", () -> cb.statuses.contains("RELAY:100"));
        try (ServerSocket server = new ServerSocket(0); ServerSocket phoneSide = new ServerSocket(0)) {
            // mapPort returns a local port whose connections are tunnelled through the device to
            // server's port; data is checked in both directions.
            int local = TcpRelayManager.getInstance().mapPort(server.getLocalPort());
            try (Socket client = new Socket("127.0.0.1", local); Socket behind = server.accept()) {
                client.getOutputStream().write("hello".getBytes());
                assertEquals("hello", read(behind.getInputStream(), 5));
                behind.getOutputStream().write("world".getBytes());
                assertEquals("world", read(client.getInputStream(), 5));
            }

            // The device opens stream 4000 to phoneSide's port; reply code 0 in connectReplies
            // marks a successful connect.
            d.peerConnect(4000, phoneSide.getLocalPort());
            try (Socket accepted = phoneSide.accept()) {
                Links.await("connect reply", () -> Integer.valueOf(0).equals(d.connectReplies.get(4000)));
                d.peerSend(4000, "ping".getBytes());
                assertEquals("ping", read(accepted.getInputStream(), 4));
                accepted.getOutputStream().write("pong".getBytes());
                // Bytes written on the accepted socket collect in peerData under stream 4000.
                Links.await("pong", () -> "pong".equals(d.peerData.get(4000).toString()));
            }
        }
    }

    @Test
    public void relayClosesFromEitherSideAndHoldsDataWhilePeerOverflows() throws Exception {
        TcpModeDevice d = new TcpModeDevice("CLOSE");
        Links.Callback cb = start(d, 1, true);
        Links.await("status 100", () -> cb.statuses.contains("CLOSE:100"));
        try (ServerSocket server = new ServerSocket(0)) {
            int local = TcpRelayManager.getInstance().mapPort(server.getLocalPort());
            Socket client = new Socket("127.0.0.1", local);
            Socket first = server.accept();
            first.close();
            // Closing the far end makes the client's read return -1.
            assertEquals(-1, client.getInputStream().read());
            client.close();

            client = new Socket("127.0.0.1", local);
            Socket behind = server.accept();
            // Overflow is keyed by the client's local port. While it is on, 'x' still reaches
            // behind but 'y' is held, and 'y' arrives once overflow is turned off.
            d.sendOverflow(client.getLocalPort(), true);
            Thread.sleep(300);
            client.getOutputStream().write('x');
            assertEquals("x", read(behind.getInputStream(), 1));
            client.getOutputStream().write('y');
            Thread.sleep(300);
            assertEquals(0, behind.getInputStream().available());
            d.sendOverflow(client.getLocalPort(), false);
            assertEquals("y", read(behind.getInputStream(), 1));

            int closes = d.closesReceived;
            client.close();
            // Closing the client sends a close frame to the device and ends behind's stream.
            Links.await("close frame", () -> d.closesReceived > closes);
            assertEquals(-1, behind.getInputStream().read());
        }
    }

    /**
     * Reads exactly n bytes unless the stream ends first, then returns what arrived;
     * AccessoryLinkTest uses it too.
     */
    static String read(InputStream in, int n) throws Exception {
        byte[] buf = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(buf, got, n - got);
            if (r < 0) {
                break;
            }
            got += r;
        }
        return new String(buf, 0, got);
    }
}
