/*
 * Checks the camera page's controls against the Wi-Fi camera, using the activity, controller and
 * camera inherited from WifiCameraRun. Effects are read three ways: the JSON requests the camera
 * received, counted by their "cmd" field; the shutter's icon, by its resource entry name; and the
 * page's views and Config. idle moves only the main looper's clock, for timed UI steps.
 * Links.await also lets real time pass, for work that reaches the camera.
 */
package com.privaria;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.Links;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.SettingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera page's controls, with the Wi-Fi camera stand-in connected. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends WifiCameraRun {

    /**
     * optString returns "" for a request without "cmd", so such a request is never counted for a
     * non-empty name.
     */
    private int requests(String cmd) {
        int n = 0;
        for (JSONObject r : camera.requests) {
            n += cmd.equals(r.optString("cmd")) ? 1 : 0;
        }
        return n;
    }

    private String shutterIcon() {
        // This gives the name of the resource the shutter drawable was loaded from, such as
        // "btn_start_record".
        return activity.getResources().getResourceEntryName(
                shadowOf(((ImageView) activity.findViewById(R.id.btn_record)).getDrawable()).getCreatedFromResId());
    }

    private void idle(long ms) {
        // No real time passes here, so timers on the main looper fire but other threads get no
        // extra time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void modeStripSetsTheShutterAndWhatItDoes() {
        startConnected();
        RecyclerView modes = activity.findViewById(R.id.camera_mode);
        // The first mode in the strip sets the time-lapse shutter icon.
        modes.getChildAt(0).performClick();
        assertEquals("btn_mode_lapse", shutterIcon());
        idle(100);
        // The third mode sets the record icon, and the shutter then asks for "togglerec" and never
        // for "takePic".
        modes.getChildAt(2).performClick();
        assertEquals("btn_start_record", shutterIcon());
        activity.findViewById(R.id.btn_record).performClick();
        Links.await("record request", () -> requests("togglerec") == 1);
        assertEquals(0, requests("takePic"));
    }

    @Test
    public void fiveSecondCountdownEndsInAPicture() {
        startConnected();
        activity.findViewById(R.id.actionbar_countdown).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The countdown menu is a popup, reached as the latest popup window shown.
        menu.getContentView().findViewById(R.id.btn_menu_contdown_5).performClick();
        activity.findViewById(R.id.btn_record).performClick();
        assertEquals("btn_shutter_off", shutterIcon());
        // With a 5 s countdown, nothing is asked for after 4000 ms of looper time; by 5500 ms the
        // picture request is due.
        idle(4000);
        assertEquals(0, requests("takePic"));
        idle(1500);
        Links.await("picture", () -> requests("takePic") == 1);
    }

    @Test
    public void projectionCyclesAndIsStored() {
        startConnected();
        VideoView player = activity.findViewById(R.id.camera_view);
        StringBuilder seen = new StringBuilder();
        // Four presses give 1, 2, 0, 1: the mode wraps from 2 to 0, and Config's zoom level
        // follows each press.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.displaymode_panorama).performClick();
            assertEquals(Config.getInstance().getZoomLevel(), player.getProjectionMode());
            seen.append(player.getProjectionMode());
        }
        assertEquals("1201", seen.toString());
    }

    @Test
    public void vrForcesFullScreenAndMotionAndBackLeavesFullScreen() {
        startConnected();
        View controls = activity.findViewById(R.id.control_view);
        activity.findViewById(R.id.interactivemode_motion).performClick();
        // After one click, motion is off.
        assertFalse(activity.findViewById(R.id.interactivemode_motion).isSelected());
        activity.findViewById(R.id.displaymode_vr).performClick();
        VideoView player = activity.findViewById(R.id.camera_view);
        // Choosing VR sets display mode 102, turns motion back on and hides the controls.
        assertEquals(102, player.getDisplayMode());
        assertTrue(activity.findViewById(R.id.interactivemode_motion).isSelected());
        assertEquals(View.GONE, controls.getVisibility());
        // The screen is turned to landscape before back, as the host would do after the app's
        // request.
        rotate("+land");
        activity.onBackPressed();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Back leaves full screen, showing the controls again and returning display mode 101.
        assertEquals(101, player.getDisplayMode());

        rotate("port");
        // The full-screen button hides both the controls and the action bar.
        activity.findViewById(R.id.fullscreen).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(activity.getActionBar().isShowing());
        rotate("+land");
        activity.onBackPressed();
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    /** The host turns the screen as the app asked. */
    private void rotate(String qualifiers) {
        // A qualifier string starting with "+" is added to the current ones, while "port" replaces
        // them.
        RuntimeEnvironment.setQualifiers(qualifiers);
        // configurationChange passes the new configuration to the activity the controller holds.
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
    }

    @Test
    public void touchStaysOnWhileMotionIsOff() {
        startConnected();
        View touch = activity.findViewById(R.id.interactivemode_touch);
        activity.findViewById(R.id.interactivemode_motion).performClick();
        touch.performClick();
        assertTrue(touch.isSelected());
        // With motion off, touch stays selected, and mode 2 is both stored in Config and set on
        // the player.
        assertEquals(2, Config.getInstance().getDisplayMode());
        assertEquals(2, ((VideoView) activity.findViewById(R.id.camera_view)).getInteractiveMode());
    }

    @Test
    public void resolutionFromTheSettingsScreenIsSentAtTheNextPreview() throws Exception {
        startConnected();
        // The first preview sends one "setres" request.
        Links.await("first resolution", () -> requests("setres") == 1);
        activity.findViewById(R.id.actionbar_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The camera page is paused and stopped, as it would be behind the settings screen.
        controller.pause().stop();
        Activity screen = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        ((ListPreference) ((SettingActivity) screen).findPreference("CAMERA_RESOLUTION")).setValue("1920x960");
        screen.finish();
        controller.start().resume();
        // After the page resumes, a second "setres" must be sent.
        Links.await("new resolution", () -> requests("setres") == 2);
        JSONObject last = null;
        // The loop keeps the last "setres" request seen, which carries the new size.
        for (JSONObject r : camera.requests) {
            last = "setres".equals(r.optString("cmd")) ? r : last;
        }
        assertEquals(1920, last.getInt("width"));
        assertEquals(960, last.getInt("height"));
    }

    /** Presses closer than 200 ms are one press; the second comes later. */
    @Test
    public void aVolumeKeyTakesOnePicturePerPress() throws Exception {
        startConnected();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Two downs with no up between them are one press and give one picture.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Links.await("picture", () -> requests("takePic") == 1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        Links.await("shutter back", () -> activity.findViewById(R.id.btn_record).isEnabled());
        // 250 ms of real time is past the 200 ms in which presses merge, so the next down counts
        // as a new press.
        Thread.sleep(250);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Links.await("second picture", () -> requests("takePic") == 2);
    }
}
