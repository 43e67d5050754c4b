/*
 * Checks the main activity's first screen with no camera connected: the three tab titles, the
 * connect view, the settings menu item, tab switching through the view pager and action bar, and
 * the quit dialog raised by Back.
 */
package com.privaria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.privaria.widget.TabPageView;
import com.privaria.widget.VPaiViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsTabsNoCameraScreenTabTitlesAndQuitDialog() {
        VPaiMainActivity activity = Robolectric.buildActivity(VPaiMainActivity.class).setup().get();
        // Idling the main looper for 200 ms runs work posted with short delays after setup, so the
        // views checked below have settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals("Camera", ((TextView) activity.findViewById(R.id.camera_preview)).getText().toString());
        assertEquals("Gallery", ((TextView) activity.findViewById(R.id.my_gallery)).getText().toString());
        assertEquals("Cloud", ((TextView) activity.findViewById(R.id.cloud)).getText().toString());
        assertTrue(activity.findViewById(R.id.view_connect).isShown());
        assertTrue(activity.findViewById(R.id.btn_connect_wifi).isShown());
        assertTrue(((TabPageView) activity.findViewById(R.id.camera_preview)).isSelected());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.camera_setting));

        // Clicking a tab moves the pager to that tab's index (Gallery 1, Cloud 2) and moves the
        // selected state with it.
        activity.findViewById(R.id.my_gallery).performClick();
        assertEquals(1, ((VPaiViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(((TabPageView) activity.findViewById(R.id.my_gallery)).isSelected());
        assertFalse(((TabPageView) activity.findViewById(R.id.camera_preview)).isSelected());
        // The Gallery page puts a custom action-bar view holding its own tab control, while the
        // Cloud page's custom view is a plain TextView reading Cloud.
        assertNotNull(activity.getActionBar().getCustomView().findViewById(R.id.gallery_tab));
        activity.findViewById(R.id.cloud).performClick();
        assertEquals(2, ((VPaiViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Cloud", ((TextView) activity.getActionBar().getCustomView()).getText().toString());

        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        // The quit message is the string resource formatted with the app name as its argument.
        assertEquals(activity.getString(R.string.quit_message, "RenkforceCam"), shadowOf(quit).getMessage().toString());
        // The neutral button dismisses the dialog and leaves the activity running; idling lets the
        // dismissal take effect.
        quit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(quit.isShowing());
        assertFalse(activity.isFinishing());
    }
}
