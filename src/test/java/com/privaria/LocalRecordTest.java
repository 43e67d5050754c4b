/*
 * Records from a USB camera into the phone's camera folder. setUp reports plenty of free space for
 * that folder and starts the main activity with the camera plugged in. Each test picks a capture
 * mode, presses record and feeds H.264 access units, then inspects the files that appear: a .tmp
 * file while recording, and an .mp4 with no .tmp left once it ends. The mp4parser library reads
 * the result back to count samples and check duration and picture size.
 */
package com.privaria;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.Links;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.H264Frames;
import standin.usb.ShadowUsbConnection;
import standin.usb.VtpCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a USB camera on the phone, against the USB camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbConnection.class)
public class LocalRecordTest {
    /**
     * Free-space figures given to ShadowStatFs for the camera folder: PLENTY lets recording start,
     * LITTLE makes the app refuse it or stop it.
     */
    private static final int PLENTY = 1000000;
    private static final int LITTLE = 1000;
    private final VtpCamera camera = new VtpCamera();
    private ActivityController<VPaiMainActivity> controller;
    private VPaiMainActivity activity;

    @Before
    public void setUp() {
        // Registered before the activity starts, so any space check made at start-up already sees
        // the large figures.
        ShadowStatFs.registerStats(com.privaria.Config.cameraDir, PLENTY, PLENTY, PLENTY);
        controller = AppRun.startWithUsbCamera(camera);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity lifecycle is wound down before the camera is unplugged.
        controller.pause().stop().destroy();
        camera.unplug(RuntimeEnvironment.getApplication());
    }

    private void record(int mode) {
        ((RecyclerView) activity.findViewById(R.id.camera_mode)).getChildAt(mode).performClick();
        activity.findViewById(R.id.btn_record).performClick();
    }

    /** Streams n access units, one each 100 ms. */
    private void stream(int n) throws InterruptedException {
        // 64x32 frames; the same size is checked later in the mp4 sample entry.
        H264Frames frames = new H264Frames(64, 32);
        for (int i = 0; i < n; i++) {
            camera.streamH264(frames.next());
            // The sleep gives units real wall-clock spacing, because the recorded duration is
            // compared with elapsed real time; idling the main looper lets posted UI work, such as
            // the timer label, run.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Track track(File mp4) throws Exception {
        Movie movie = MovieCreator.build(mp4.getPath());
        assertEquals(1, movie.getTracks().size());
        return movie.getTracks().get(0);
    }

    @Test
    public void videoIsRecordedAsMp4WithTheFramesFedTheirTimeAndATimeLabel() throws Exception {
        record(2);
        // Elapsed time covers only the feeding: 25 units at 100 ms each give about 2.5 s plus
        // overhead.
        long start = System.currentTimeMillis();
        stream(25);
        long recorded = System.currentTimeMillis() - start;
        TextView label = activity.findViewById(R.id.record_status);
        // Accepts 00:00:02 to 00:00:59 anywhere in the label; (?s) lets the dot match line breaks.
        Links.await("time label", () -> label.getText().toString().matches("(?s).*00:00:(0[2-9]|[1-5]\\d).*"));
        activity.findViewById(R.id.btn_record).performClick();
        Links.await("saved", () -> activity.getString(R.string.record_ok).equals(ShadowToast.getTextOfLatestToast()));
        File[] mp4 = AppRun.cameraFiles(".mp4");
        assertEquals(1, mp4.length);
        // V, four digits, then five underscore-separated two-digit groups, then .mp4.
        assertTrue(mp4[0].getName().matches("V\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.mp4"));
        Track track = track(mp4[0]);
        assertEquals(25, track.getSamples().size());
        // Duration in timescale units is converted to milliseconds and must lie within 10% of
        // wall-clock time: 2600 ms recorded allows 2340 to 2860 ms.
        assertEquals(recorded, 1000 * track.getDuration() / track.getTrackMetaData().getTimescale(), 0.1 * recorded);
        VisualSampleEntry entry = (VisualSampleEntry) track.getSampleEntries().get(0);
        assertEquals("avc1 64x32", entry.getType() + " " + entry.getWidth() + "x" + entry.getHeight());
        assertEquals(0, AppRun.cameraFiles(".tmp").length);
    }

    @Test
    public void lapseKeepsOneFrameASecond() throws Exception {
        record(0);
        // 30 units at 100 ms span about 3 s, so keeping one frame a second gives 3 samples, or 4
        // when timing puts an extra second boundary inside the run.
        stream(30);
        activity.findViewById(R.id.btn_record).performClick();
        Links.await("saved", () -> AppRun.cameraFiles(".mp4").length == 1);
        int samples = track(AppRun.cameraFiles(".mp4")[0]).getSamples().size();
        assertTrue("samples " + samples, samples >= 3 && samples <= 4);
    }

    @Test
    public void lowStorageRefusesAndAFailedCheckStopsTheRecording() {
        // With LITTLE space, the record press is refused with a toast and no .tmp file is made.
        ShadowStatFs.registerStats(com.privaria.Config.cameraDir, LITTLE, LITTLE, LITTLE);
        record(2);
        Links.await("refused", () -> activity.getString(R.string.recorder_low_storage).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, AppRun.cameraFiles(".tmp").length);

        // Cleared so the later wait cannot match the earlier refusal toast.
        ShadowToast.reset();
        ShadowStatFs.registerStats(com.privaria.Config.cameraDir, PLENTY, PLENTY, PLENTY);
        // The mode is still selected, so this press starts recording, and the .tmp file already
        // exists when the click returns.
        activity.findViewById(R.id.btn_record).performClick();
        assertEquals(1, AppRun.cameraFiles(".tmp").length);
        // Shrinking space mid-recording must make a later check stop the recording, show the toast
        // again and remove the temporary file.
        ShadowStatFs.registerStats(com.privaria.Config.cameraDir, LITTLE, LITTLE, LITTLE);
        Links.await("stopped", () -> ShadowToast.showedToast(activity.getString(R.string.recorder_low_storage))
                && AppRun.cameraFiles(".tmp").length == 0);
    }

    @Test
    public void screenOffStopsTheRecording() throws Exception {
        record(2);
        stream(3);
        // A screen-off broadcast must end the recording with a saved .mp4 and no leftover .tmp.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Links.await("stopped", () -> AppRun.cameraFiles(".mp4").length == 1 && AppRun.cameraFiles(".tmp").length == 0);
    }
}
