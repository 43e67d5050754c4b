package com.privaria;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.Links;
import com.privaria.VrPlayer.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import standin.H264Frames;
import standin.usb.ShadowUsbConnection;
import standin.usb.VtpCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The USB camera on the camera page, against the USB camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbConnection.class)
public class UsbCameraTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VtpCamera camera = new VtpCamera();
    private ActivityController<VPaiMainActivity> controller;
    private VPaiMainActivity activity;
    private VideoView.Player player;

    @Before
    public void connect() {
        // Runs before every test, so the player exists before a test streams frames and counts
        // them.
        controller = AppRun.startWithUsbCamera(camera);
        activity = controller.get();
        player = ((VideoView) activity.findViewById(R.id.camera_view)).getPlayer();
    }

    @After
    public void stop() {
        // Tears the activity down through its lifecycle before unplugging the camera.
        controller.pause().stop().destroy();
        camera.unplug(context);
    }

    @Test
    public void previewFramesReachThePlayerWithParameterSetsSplitOff() {
        int before = player.getFrameCount();
        // A fresh H264Frames starts at count 0, so this access unit holds SPS, PPS and an IDR
        // slice, each behind 00 00 00 01. Two player frames are expected from it, the last
        // starting with the IDR's start code and header 0x65.
        camera.streamH264(new H264Frames(64, 32).next());
        Links.await("two frames", () -> player.getFrameCount() == before + 2);
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x65 }, Arrays.copyOf(player.getLastFrame(), 5));
    }

    @Test
    public void leavingTheCameraTabStopsDrawingItsFrames() throws Exception {
        // Runs main-looper tasks due within 200 ms of simulated time before switching to the
        // gallery tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.findViewById(R.id.my_gallery).performClick();
        int before = player.getFrameCount();
        camera.streamH264(new H264Frames(64, 32).next());
        // Gives real time to frames handled off the main looper; the frame count must not move.
        Thread.sleep(500);
        assertEquals(before, player.getFrameCount());
    }

    @Test
    public void theCameraThatStartedTheAppIsOpenedOnceAndPreviews() {
        int before = player.getFrameCount();
        camera.streamH264(new H264Frames(64, 32).next());
        Links.await("frames", () -> player.getFrameCount() > before);
        // One request with code 0 and one 'usb status 101' log line show that the attached camera
        // was opened only once.
        assertEquals(1, camera.requests.stream().filter(code -> code == 0).count());
        assertEquals(1, ShadowLog.getLogsForTag("NetworkListener").stream()
                .filter(log -> log.msg.startsWith("usb status 101")).count());
    }

    @Test
    public void pictureIsSavedInTheCameraFolderAndShutterComesBack() throws Exception {
        View shutter = activity.findViewById(R.id.btn_record);
        shutter.performClick();
        Links.await("JPEG saved", () -> jpegs().length == 1);
        assertArrayEquals(camera.lastJpeg(), Files.readAllBytes(jpegs()[0].toPath()));
        Links.await("shutter back", shutter::isEnabled);
    }

    @Test
    public void refusedPictureShowsItsError() {
        // With picture status 5, the download error toast is expected and no JPEG is saved.
        camera.pictureStatus = 5;
        activity.findViewById(R.id.btn_record).performClick();
        Links.await("error toast", () -> activity.getString(R.string.err_download_photo_from_camera)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, jpegs().length);
    }

    @Test
    public void detachShowsTheNoCameraScreen() {
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, camera.usbDevice()));
        Links.await("no camera", () -> activity.findViewById(R.id.view_connect).getVisibility() == View.VISIBLE);
        assertTrue(activity.findViewById(R.id.btn_connect_wifi).getVisibility() == View.VISIBLE);
    }

    private static File[] jpegs() {
        return AppRun.cameraFiles(".jpg");
    }
}
