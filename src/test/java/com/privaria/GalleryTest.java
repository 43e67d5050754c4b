/*
 * Tests the gallery's two tabs and the camera page's recent-file button. The local tab lists files
 * in Config.cameraDir, the camera tab lists files from the inherited Wi-Fi camera's sdFolder, and
 * the recent button opens the newest file. find searches a view tree depth first for the first
 * view of a type, which is how the tests reach the grid and delete button inside each tab. choose
 * and switchTo reach the select toggle and the tab group in the action bar's custom view. One test
 * starts with a USB VtpCamera through AppRun instead.
 */
package com.privaria;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.Links;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.usb.ShadowUsbConnection;
import standin.usb.VtpCamera;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery tab and the camera page's recent-file button. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends WifiCameraRun {

    private void startOnGallery() {
        start();
        // 200 ms of looper time lets the page's startup run before the gallery tab is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.findViewById(R.id.my_gallery).performClick();
    }

    /**
     * The search is pre-order: the view itself is checked first, then each child in order, and it
     * returns null when nothing matches. The loop condition tests for ViewGroup, so a leaf has no
     * children to search.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private TextView choose() {
        // The toggle's text reads "Select" or "Unselect", which the tests use to see selection
        // mode.
        return activity.getActionBar().getCustomView().findViewById(R.id.gallery_choose);
    }

    private void switchTo(int id) {
        ((RadioGroup) activity.getActionBar().getCustomView().findViewById(R.id.gallery_tab)).check(id);
    }

    @Test
    public void localGalleryListsOpensAndDeletesAllSelected() throws Exception {
        File photo = new File(Config.cameraDir, "P1.jpg");
        File video = new File(Config.cameraDir, "V1.mp4");
        Files.write(photo.toPath(), new byte[] { 1 });
        Files.write(video.toPath(), new byte[] { 2 });
        // The photo's time is set 1000 s after the epoch, older than the video written just now.
        // The click on position 1 expects the photo, so the grid must list newer files first.
        photo.setLastModified(1000000L);
        startOnGallery();
        View local = activity.findViewById(R.id.local_files_view);
        GridView grid = find(local, GridView.class);
        assertEquals(2, grid.getAdapter().getCount());
        // The view argument may be null; this clicks position 1 with id 1.
        grid.performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(photo.getPath(), open.getData().getPath());

        // After entering selection mode, the test expects the delete button to remove both files,
        // from the grid and from disk.
        choose().performClick();
        assertEquals("Unselect", choose().getText().toString());
        find(local, Button.class).performClick();
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(0, AppRun.cameraFiles("").length);
        // After deleting, the toggle reads "Select" again.
        assertEquals("Select", choose().getText().toString());

        switchTo(R.id.gallery_oss);
        // Without a connected camera, the camera tab shows the no_camera text.
        assertEquals(activity.getString(R.string.no_camera),
                ((TextView) activity.findViewById(R.id.show_sd_card)).getText().toString());
    }

    @Test
    public void cameraGalleryListsTheSdCardAndDeletesOneFile() throws Exception {
        // The files are placed in the camera's DCIM folder before connecting, so its listing
        // includes them.
        Files.write(new File(camera.sdFolder, "DCIM/P1.jpg").toPath(), new byte[] { 1 });
        Files.write(new File(camera.sdFolder, "DCIM/P2.jpg").toPath(), new byte[] { 2 });
        startConnected();
        activity.findViewById(R.id.my_gallery).performClick();
        switchTo(R.id.gallery_oss);
        GridView grid = find(activity.findViewById(R.id.oss_files_view), GridView.class);
        // The list comes from the camera and fills later, so the count is awaited.
        Links.await("camera files", () -> grid.getAdapter().getCount() == 2);

        choose().performClick();
        // One item is tapped in selection mode. Deleting must then leave one of the two files,
        // both on the grid and on the camera's card.
        grid.performItemClick(null, 0, 0);
        find(activity.findViewById(R.id.oss_files_view), Button.class).performClick();
        Links.await("one left", () -> grid.getAdapter().getCount() == 1);
        assertEquals(1, sdFiles().length);

        // Dropping the camera's connections must swap the file grid for the no-camera text.
        camera.dropConnections();
        Links.await("no camera", () -> activity.findViewById(R.id.show_sd_card).isShown());
        assertFalse(activity.findViewById(R.id.oss_files_view).isShown());
    }

    @Test
    public void cameraWithoutSdCardSaysSo() {
        // This is set before connecting, so the camera reports no card from the start.
        camera.sdcard = 0;
        startConnected();
        activity.findViewById(R.id.my_gallery).performClick();
        switchTo(R.id.gallery_oss);
        assertEquals(activity.getString(R.string.no_sdcard),
                ((TextView) activity.findViewById(R.id.show_sd_card)).getText().toString());
    }

    @Test
    public void recentButtonOpensTheVideoJustRecordedOnTheCamera() {
        startConnected();
        ((RecyclerView) activity.findViewById(R.id.camera_mode)).getChildAt(2).performClick();
        activity.findViewById(R.id.btn_record).performClick();
        // Recording runs until the status shows one second, so the recording is at least a second
        // long.
        Links.await("recording", () -> ((TextView) activity.findViewById(R.id.record_status)).getText().toString().contains("00:00:01"));
        // The shutter must be enabled again before the second tap can stop recording.
        Links.await("shutter back", () -> activity.findViewById(R.id.btn_record).isEnabled());
        activity.findViewById(R.id.btn_record).performClick();
        Links.await("recorded", () -> sdFiles().length == 1);
        String video = sdFiles()[0].getName();
        // The button is tapped on every poll because getNextStartedActivity consumes each intent.
        // The poll passes once a VideoActivity opens the recorded camera file, marked remote by
        // key_remote.
        Links.await("opened", () -> {
            activity.findViewById(R.id.btn_recent).performClick();
            Intent open = shadowOf(activity).getNextStartedActivity();
            return open != null && VideoActivity.class.getName().equals(open.getComponent().getClassName())
                    && open.getBooleanExtra("key_remote", false) && open.getData().toString().endsWith(video);
        });
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowUsbConnection.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aUsbPictureIsListedWithItsThumbnailOnTheGalleryTab() {
        VtpCamera usb = new VtpCamera();
        // The USB run replaces the inherited controller and activity.
        controller = AppRun.startWithUsbCamera(usb);
        activity = controller.get();
        // On the USB camera, the shutter saves a JPEG into the camera folder.
        activity.findViewById(R.id.btn_record).performClick();
        Links.await("JPEG saved", () -> AppRun.cameraFiles(".jpg").length == 1);
        activity.findViewById(R.id.my_gallery).performClick();
        GridView grid = find(activity.findViewById(R.id.local_files_view), GridView.class);
        // This runs what the looper has queued, so the grid has loaded before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getCount());
        ImageView thumb = find(grid.getAdapter().getView(0, null, grid), ImageView.class);
        // The thumbnail is expected at one eighth of 128, which is 16 pixels wide.
        assertEquals(128 / 8, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        // The camera is unplugged here as the test ends.
        usb.unplug(RuntimeEnvironment.getApplication());
    }

    @Test
    public void recentButtonWithoutCameraOpensTheNewestPhoneFile() throws Exception {
        start();
        View recent = activity.findViewById(R.id.btn_recent);
        recent.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no files, the button only shows the no_file toast.
        assertEquals(activity.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
        File video = new File(Config.cameraDir, "V1.mp4");
        Files.write(new File(Config.cameraDir, "P1.jpg").toPath(), new byte[] { 1 });
        Files.write(video.toPath(), new byte[] { 2 });
        // Setting the video 60 s ahead makes it the newest file, however close together the two
        // writes are.
        video.setLastModified(System.currentTimeMillis() + 60000);
        recent.performClick();
        // The video, as the newest file, is expected to open.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(video.getPath(), open.getData().getPath());
    }
}
