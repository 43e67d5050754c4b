/*
 * Drives the VtpProxy link over a VtpCamera plugged in over USB, with the test class itself as the
 * VtpCallback collecting what the link hands up. Each test begins with fresh singletons, the
 * camera plugged with vendor 0x1234 and product 0x5678, a Links.Callback answering device mode 3
 * and the service started, then waits until the camera has its start packet. The tests feed the
 * camera H.264 units, ask for status or send firmware, and check the lists and the camera's
 * record. tearDown stops the service and unplugs.
 */
package com.peltanex.tunnel;

import android.content.Context;

import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiVTPDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.H264Frames;
import standin.usb.ShadowUsbConnection;
import standin.usb.VtpCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The VTP camera link (device mode 3) and its commands, against the USB camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbConnection.class)
public class VtpLinkTest implements VtpProxy.VtpCallback {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<byte[]> h264 = new CopyOnWriteArrayList<byte[]>();
    private final List<byte[]> jpegs = new CopyOnWriteArrayList<byte[]>();
    private final List<String> replies = new CopyOnWriteArrayList<String>();
    private VtpCamera camera;
    private Links.Callback cb;

    /**
     * Type 0 goes to h264; every other type is counted as a picture.
     */
    public void onVtpStreamListener(byte[] data, int type) {
        (type == 0 ? h264 : jpegs).add(data);
    }

    public void onCommandReply(int cmd, int status, byte[] data) {
        // Replies are stored as "cmd:status", so command 34 with status 0 reads "34:0".
        replies.add(cmd + ":" + status);
    }

    @Before
    public void setUp() {
        Links.reset();
        camera = new VtpCamera();
        camera.plug(context, 0x1234, 0x5678, true);
        cb = new Links.Callback(3);
        // The callback is registered before UsbService.initialize, so it is in place before the
        // link can deliver anything.
        VtpProxy.getInstance().setCallback(this);
        UsbService.initialize(context, cb);
        Links.await("start packet", () -> camera.started);
    }

    @After
    public void tearDown() {
        UsbService.stop();
        camera.unplug(context);
    }

    @Test
    public void streamsVideoAndPictures() {
        byte[] frame = new H264Frames(64, 32).next();
        camera.streamH264(frame);
        Links.await("status 101", () -> cb.statuses.contains("null:101"));
        Links.await("H264", () -> h264.size() == 1);
        assertArrayEquals(frame, h264.get(0));

        // A status request is expected to bring back both the camera's last JPEG and a "34:0"
        // reply.
        VtpProxy.getInstance().queueStatusRequest();
        Links.await("JPEG", () -> jpegs.size() == 1);
        assertArrayEquals(camera.lastJpeg(), jpegs.get(0));
        assertTrue(replies.contains("34:0"));
    }

    @Test
    public void unitsOfOneReadReachTheCallbackInOrder() {
        H264Frames frames = new H264Frames(64, 32);
        byte[][] units = { frames.next(), frames.next(), frames.next() };
        // The three units go in one call, and each must reach the callback on its own, in the
        // order given.
        camera.streamH264(units);
        Links.await("three units", () -> h264.size() == 3);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(units[i], h264.get(i));
        }
    }

    @Test
    public void firmwareChunksGoOnlyAsEachIsAcknowledged() throws Exception {
        byte[] image = new byte[10000];
        // The i*7 pattern makes a lost, repeated or misplaced chunk change the compared bytes.
        // Byte 37, for example, is 259 cast to 3.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), image);
        camera.holdAcks = true;
        VtpProxy.getInstance().startUpdate(file);
        Links.await("first chunk", () -> camera.firmware.size() > 0);
        // Real time is allowed for a second chunk to go out while acknowledgements are held. A
        // size of 4076 bytes shows that only the first chunk went.
        Thread.sleep(300);
        assertEquals(4076, camera.firmware.size());
        assertTrue(replies.contains("16:0"));

        camera.releaseAcks();
        Links.await("whole image", () -> camera.firmware.size() == image.length);
        // 10000 bytes at 4076 a chunk is 4076 + 4076 + 1848, three chunks, acknowledged as 1, 2
        // and 3.
        assertEquals(Arrays.asList(1, 2, 3), camera.ackedChunks);
        assertArrayEquals(image, camera.firmware.toByteArray());
        assertEquals(image.length, camera.firmwareSize);
    }

    @Test
    public void upgradeDeviceAnswersItsCallbackAndSendsTheImage() throws Exception {
        // upgradeDevice is expected to send this 5000-byte file from the update folder, as the
        // final await checks.
        File file = new File(com.privaria.Config.updateDir, "PS5270_VTP_1227.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[5000]);
        List<String> answers = new CopyOnWriteArrayList<String>();
        new VPaiVTPDevice().upgradeDevice(0, answers::add);
        Links.await("upgrade answer", () -> !answers.isEmpty());
        // The first answer must parse to a ret of 0.
        assertEquals(0, DeviceMessage.parse(answers.get(0)).ret);
        Links.await("whole image", () -> camera.firmware.size() == 5000);
    }
}
