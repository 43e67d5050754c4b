package com.privaria;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.Links;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.wifi.WifiCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi camera on the camera page, against the Wi-Fi camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraTest extends WifiCameraRun {

    @Test
    public void foundCameraConnectsPreviewsInOrderAndShowsItsBattery() throws Exception {
        startConnected();
        List<String> cmds = camera.requests.stream().map(r -> r.optString("cmd")).collect(Collectors.toList());
        // Checks that setres, setaudio and startPrv follow one another from the first setres.
        // Without any setres, indexOf gives -1 and subList throws.
        int setres = cmds.indexOf("setres");
        assertEquals(Arrays.asList("setres", "setaudio", "startPrv"), cmds.subList(setres, setres + 3));
        camera.setBattery(60, 0);
        ImageView battery = activity.findViewById(R.id.battery);
        Links.await("battery", () -> battery.getVisibility() == View.VISIBLE
                && shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.battery2);
    }

    @Test
    public void pictureIsDownloadedTaggedAndDeletedOnTheCamera() throws Exception {
        startConnected();
        activity.findViewById(R.id.btn_record).performClick();
        // One file in the camera folder and none left in the SD card's DCIM folder means the
        // picture was downloaded and then deleted on the camera.
        Links.await("picture", () -> cameraFolder().length == 1 && sdFiles().length == 0);
        // ISO-8859-1 maps each byte to one char, so the first four chars are the first four bytes:
        // the JPEG SOI marker followed by an APP0 marker. The GPano equirectangular property is
        // the XMP tag for panorama photos.
        String jpeg = new String(Files.readAllBytes(cameraFolder()[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(jpeg.contains("GPano:ProjectionType=\"equirectangular\""));
        assertEquals("\u00ff\u00d8\u00ff\u00e0", jpeg.substring(0, 4));
    }

    @Test
    public void aPicturePushedByTheCameraIsDownloadedAndDeletedOnIt() throws Exception {
        startConnected();
        // The shutter is pressed on the camera side, so the picture arrives without the app asking
        // for it.
        camera.pressShutter();
        Links.await("picture", () -> cameraFolder().length == 1 && sdFiles().length == 0);
    }

    @Test
    public void aCameraThatAnswersLateIsConnected() {
        start();
        // Three seconds of simulated time pass with no camera answering discovery before this one
        // is added.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        discovery.cameras.add(camera);
        AppRun.awaitPreview(activity);
    }

    @Test
    public void recordingOnTheCameraShowsItsTime() throws Exception {
        startConnected();
        camera.setBattery(90, 1);
        android.support.v7.widget.RecyclerView modes = activity.findViewById(R.id.camera_mode);
        // Picks the third entry of the mode list before pressing the shutter. The second press,
        // once the shutter is enabled again, stops recording and leaves one file on the SD card.
        modes.getChildAt(2).performClick();
        activity.findViewById(R.id.btn_record).performClick();
        TextView label = activity.findViewById(R.id.record_status);
        Links.await("time label", () -> label.getText().toString().contains("00:00:01"));
        Links.await("shutter back", () -> activity.findViewById(R.id.btn_record).isEnabled());
        activity.findViewById(R.id.btn_record).performClick();
        Links.await("stopped", () -> activity.getString(R.string.record_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, sdFiles().length);
    }

    @Test
    public void theSsidPicksItsCameraOfTwo() throws Exception {
        WifiCamera other = new WifiCamera("SN0001AB", "Camera AB");
        discovery.cameras.add(other);
        try {
            startConnected();
            assertTrue(other.requests.isEmpty());
            // The other camera, added to discovery first, must get no request at all, and this one
            // must be asked getinfo first.
            assertEquals("getinfo", camera.requests.get(0).getString("cmd"));
        } finally {
            // @After stops only the camera field, so this second camera is stopped here.
            other.stop();
        }
    }

    @Test
    public void aRefusedPictureShowsItsError() throws Exception {
        startConnected();
        camera.pictureRet = -4;
        activity.findViewById(R.id.btn_record).performClick();
        Links.await("error toast", () -> activity.getString(R.string.err_mediarecorder_storage_not_enough)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDroppedConnectionShowsTheNoCameraScreen() throws Exception {
        startConnected();
        camera.dropConnections();
        Links.await("no camera", () -> activity.findViewById(R.id.view_connect).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cancelStopsConnectingUntilConnectIsTapped() throws Exception {
        start();
        activity.findViewById(R.id.btn_cancel_wifi).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_cancel_wifi).getVisibility());
        discovery.cameras.add(camera);
        // Simulated time runs past the timers on the main looper, the real sleep lets work on
        // other threads finish, and idle runs what they posted back. After all that, the camera
        // must still have no request.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(camera.requests.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_connect).getVisibility());
    }

    private static File[] cameraFolder() {
        return AppRun.cameraFiles("");
    }
}
