/*
 * Drives live streaming end to end under Robolectric. Each test opens the platform popup from the
 * home menu item, fills and submits the create screen that the main activity started for a result,
 * and hands that result back. It then watches the record-status label, the toasts and the requests
 * the camera received. Activity, controller, camera and startConnected come from WifiCameraRun,
 * except in the USB test, which sets controller and activity itself. The helpers are meant to run
 * in order: choosePlatform, create, returnResult, then awaitLiveLabel and stopLive.
 */
package com.privaria;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.Links;
import com.privaria.VrPlayer.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.H264Frames;
import standin.ShadowGoogleServices;
import standin.usb.ShadowUsbConnection;
import standin.usb.VtpCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live streaming from the camera page, through the platform popup and the create screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbConnection.class)
public class LiveStreamTest extends WifiCameraRun {

    /**
     * Taps the home menu item, which shows a popup window, then clicks the view with the given id
     * inside the most recent popup, so the entry id picks the platform.
     */
    private void choosePlatform(int entry) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    /** Fills the create screen's fields in order and taps its button; returns the screen. */
    private Activity create(String... fields) {
        // Peek rather than get, so the pending start stays queued for returnResult to consume;
        // calling create twice therefore builds two screens from the same request.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Class<? extends Activity> type;
        try {
            // The screen class is resolved from the intent's component, so the screen is built
            // with the exact intent the main activity sent; an unknown class fails the test as an
            // AssertionError.
            type = Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity screen = Robolectric.buildActivity(type, request).setup().get();
        // Assumes the content root's first child is a LinearLayout whose first fields.length
        // children are EditTexts in form order, followed by the submit button.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.getChildAt(i)).setText(fields[i]);
        }
        // The child right after the last filled field is tapped: with three values, children 0 to
        // 2 are filled and child 3 is clicked.
        form.getChildAt(fields.length).performClick();
        return screen;
    }

    /** The create screen's result reaches the main activity. */
    private void returnResult(Activity screen) {
        // The result code and intent are read only once the screen is finishing, so a screen that
        // is still validating cannot hand back an empty result.
        Links.await("create screen finished", screen::isFinishing);
        // Consumes the request that create only peeked, and delivers the screen's result to the
        // main activity as if it had returned.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void awaitLiveLabel() {
        TextView label = activity.findViewById(R.id.record_status);
        // The label must be shown, start with LIVE and no longer end in 00:00:00, so this waits
        // for the timer to have advanced, not merely for the stream to be requested.
        Links.await("LIVE label", () -> label.isShown() && label.getText().toString().startsWith("LIVE")
                && !label.getText().toString().endsWith("00:00:00"));
    }

    private void stopLive() {
        // While live, the same home item raises a confirmation dialog; its positive button
        // confirms, and the stopped toast marks completion.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Links.await("stopped", () -> activity.getString(R.string.livestream_stopped).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rtmpFromTheUsbCameraGoesLiveWithATimerAndStops() {
        VtpCamera usb = new VtpCamera();
        controller = AppRun.startWithUsbCamera(usb);
        activity = controller.get();
        choosePlatform(R.id.livestream_platform_rtmp);
        // An empty first field must be refused: the screen stays open, and form child 4, the one
        // after the button, shows the missing-fields message.
        Activity screen = create("", "key-1", "My live");
        assertFalse(screen.isFinishing());
        assertEquals(activity.getString(R.string.live_need_fields),
                ((TextView) ((LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0))
                        .getChildAt(4)).getText().toString());

        // A second screen is built from the same still-pending request, this time with a URL in
        // the first field.
        screen = create("rtmp://127.0.0.1/live", "key-1", "My live");
        returnResult(screen);
        awaitLiveLabel();
        stopLive();
        Links.await("label hidden", () -> !activity.findViewById(R.id.record_status).isShown());
        VideoView player = activity.findViewById(R.id.camera_view);
        // The frame count taken before feeding lets the wait below prove that a new frame reached
        // the preview after streaming stopped.
        int before = player.getPlayer().getFrameCount();
        usb.streamH264(new H264Frames(64, 32).next());
        Links.await("preview again", () -> player.isShown() && player.getPlayer().getFrameCount() > before);
        usb.unplug(RuntimeEnvironment.getApplication());
    }

    @Test
    public void facebookFromTheWifiCameraStreamsFromTheCamera() {
        startConnected();
        choosePlatform(R.id.livestream_platform_facebook);
        returnResult(create("Camera live"));
        awaitLiveLabel();
        // For the Wi-Fi camera, success is judged from the JSON requests the camera received: a
        // livestart carrying the title typed into the single field, and later a livestop.
        assertTrue(camera.requests.stream().anyMatch(r -> "livestart".equals(r.optString("cmd"))
                && "Camera live".equals(r.optString("title"))));
        stopLive();
        assertTrue(camera.requests.stream().anyMatch(r -> "livestop".equals(r.optString("cmd"))));
    }

    @Test
    public void youtubeWithoutGoogleServicesSaysSo() {
        // Without ShadowGoogleServices configured, choosing YouTube is expected only to show the
        // not-installed toast.
        startConnected();
        choosePlatform(R.id.livestream_platform_youtube);
        Links.await("toast", () -> activity.getString(R.string.err_not_install_google_service).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(shadows = ShadowGoogleServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void recordingBlocksGoingLive() {
        startConnected();
        ((RecyclerView) activity.findViewById(R.id.camera_mode)).getChildAt(2).performClick();
        activity.findViewById(R.id.btn_record).performClick();
        Links.await("recording", () -> ((TextView) activity.findViewById(R.id.record_status)).getText().toString().contains("00:00:01"));
        choosePlatform(R.id.livestream_platform_youtube);
        Links.await("toast", () -> activity.getString(R.string.livestream_to_stop_recording).equals(ShadowToast.getTextOfLatestToast()));
        // No create screen may be started while recording, so the queue of started activities
        // stays empty.
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult() == null);
    }
}
