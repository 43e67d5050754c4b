/*
 * Tests the upgrade check the main activity schedules about a second after setup. start idles the
 * main looper 1100 ms so that delayed check fires. The server records the last query and counts
 * checks, and can report a given version, delay its replies or send bad JSON. Tests then follow
 * the dialogs: the new-version prompt, a progress dialog while the package downloads into the
 * external cache, and the install prompt. The last_check_time value in default shared preferences
 * shows whether a check result was stored.
 */
package com.privaria;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.Links;
import com.privaria.util.OnlineUpgradeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.server.UpgradeServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade check a second after start-up, against the upgrade server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    private UpgradeServer server;
    private ActivityController<VPaiMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Links.reset();
        server = new UpgradeServer();
    }

    @After
    public void tearDown() {
        // Relies on start having run, since controller is set only there.
        controller.pause().stop().destroy();
        server.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(VPaiMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Returns the latest alert dialog only if it is showing and its message starts with the given
     * string resource, else null; prefix matching also accepts messages with extra text after it.
     */
    private static AlertDialog dialogWith(int message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && shadowOf(d).getMessage().toString()
                .startsWith(RuntimeEnvironment.getApplication().getString(message)) ? d : null;
    }

    @Test
    public void newerVersionDownloadsWithProgressAndOffersTheInstall() throws Exception {
        start();
        Links.await("download dialog", () -> dialogWith(R.string.tip_newversion_message) != null);
        // The app reports version code 1, so the server's default version must be higher for the
        // download prompt to appear.
        assertTrue(server.lastQuery.contains("versioncode=1"));
        dialogWith(R.string.tip_newversion_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Links.await("install dialog", () -> dialogWith(R.string.install_message) != null);
        File apk = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "RenkforceCam.apk");
        assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));
        // By now the install dialog is the latest one, so the progress dialog is found among all
        // shown dialogs; a progress of 100 shows the download completed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals(100, progress.getProgress());

        dialogWith(R.string.install_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping install starts an activity whose intent carries the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void sameVersionShowsTheTipWhenAskedAndADayOldCheckAsksNoServer() {
        server.versionCode = 1;
        start();
        // A last_check_time above 0 marks the start-up check as finished and stored.
        Links.await("first check", () -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getLong("last_check_time", 0) > 0);
        // Counted from here: a start-up check of an earlier test may still have reached this server.
        int checks = server.checks.get();
        // This manual check must show the latest-version tip without reaching the server again,
        // since a check was just recorded.
        OnlineUpgradeManager.instance().checkVersion(true, false);
        Links.await("tip", () -> dialogWith(R.string.lastest_version) != null);
        assertEquals(checks, server.checks.get());
    }

    @Test
    public void cancelledDownloadEndsQuietly() throws Exception {
        // A 200 ms server delay keeps the download running long enough to cancel it from the
        // progress dialog.
        server.delayMs = 200;
        start();
        Links.await("download dialog", () -> dialogWith(R.string.tip_newversion_message) != null);
        dialogWith(R.string.tip_newversion_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Links.await("progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After cancelling, real time passes and the looper runs two simulated seconds, so any
        // late completion would have posted its dialog or toast by the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(dialogWith(R.string.install_message));
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badJsonShowsAndCachesNothing() throws Exception {
        // With a malformed reply, no dialog may show and last_check_time must stay 0, so a bad
        // response is not remembered as a check.
        server.badJson = true;
        start();
        Links.await("check", () -> server.checks.get() >= 1);
        // The sleep gives the server's reply time to be handled in the background before the
        // looper runs posted work.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getLong("last_check_time", 0));
    }
}
