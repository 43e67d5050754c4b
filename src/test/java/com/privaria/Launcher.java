package com.privaria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.privaria.VrPlayer.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import standin.H264Frames;
import standin.server.UpgradeServer;
import standin.usb.ShadowUsbConnection;
import standin.usb.VtpCamera;
import standin.wifi.Discovery;
import standin.wifi.WifiCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host would: builds the launcher activity, lets its looper run for
 * -Dlauncher.seconds (default 3), taps the views named in -Dlauncher.tap (ids, comma-separated,
 * one a second; id#n taps its n-th child, wait:n waits n seconds), prints the texts on screen, the player's frames, the camera folder
 * and the last activity the app started, and writes
 * the screen to -Dlauncher.png. -Dlauncher.usb=true plugs in the USB camera stand-in first, streaming 25 frames a second;
 * -Dlauncher.wifi=true joins the phone to the Wi-Fi camera stand-in's network, with its discovery.
 * -Dlauncher.upgrade=true starts the upgrade server stand-in, offering a newer version. A tap on
 * button1 / button2 / button3 presses the shown dialog's positive / negative / neutral button; an id
 * of the popup shown taps there, "home" taps the action bar's home button, "type:text" fills the
 * next empty field. A screen the app starts for a result takes the taps until it finishes.
 * -Dlauncher.activity names another activity to start; -Dlauncher.files creates (empty) files on
 * the phone's storage first (paths below its root, comma-separated).
 * Run: mvn test -Dtest=Launcher (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xxhdpi", shadows = ShadowUsbConnection.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        ShadowStatFs.registerStats("/", 4000000, 4000000, 4000000);
        if (Boolean.getBoolean("launcher.usb")) {
            final VtpCamera camera = new VtpCamera();
            camera.plug(RuntimeEnvironment.getApplication(), 4310, 20560, true);
            Thread stream = new Thread(() -> {
                H264Frames frames = new H264Frames(64, 32);
                while (true) {
                    camera.streamH264(frames.next());
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            stream.setDaemon(true);
            stream.start();
        }
        if (Boolean.getBoolean("launcher.wifi")) {
            WifiCamera camera = new WifiCamera("SN0001X1", "Camera X1");
            Discovery discovery = new Discovery();
            discovery.cameras.add(camera);
            discovery.pointAppHere();
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
            System.out.println("Camera SD folder: " + camera.sdFolder);
        }
        if (Boolean.getBoolean("launcher.upgrade")) {
            new UpgradeServer();
        }
        for (String path : System.getProperty("launcher.files", "").split(",")) {
            if (!path.isEmpty()) {
                File f = new File(Environment.getExternalStorageDirectory(), path);
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
        }
        Class<? extends Activity> start = Class.forName(System.getProperty("launcher.activity",
                VPaiMainActivity.class.getName())).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start).setup().visible().get();
        runFor(Long.getLong("launcher.seconds", 3));
        Activity current = activity;
        ShadowActivity.IntentForResult request = null;
        for (String tap : System.getProperty("launcher.tap", "").split(",")) {
            if (tap.startsWith("wait:")) {
                runFor(Long.parseLong(tap.substring(5)));
            } else if (tap.equals("home")) {
                shadowOf(activity).clickMenuItem(android.R.id.home);
                System.out.println("tap home");
                runFor(1);
            } else if (tap.startsWith("type:")) {
                EditText field = emptyField(current.getWindow().getDecorView());
                if (field != null) {
                    field.setText(tap.substring(5));
                }
                System.out.println("type " + tap.substring(5) + ": " + (field != null));
            } else if (!tap.isEmpty()) {
                String[] path = tap.split("#");
                View v = find(current, path[0]);
                for (int i = 1; i < path.length && v != null; i++) {
                    v = ((ViewGroup) v).getChildAt(Integer.parseInt(path[i]));
                }
                System.out.println("tap " + tap + ": " + (v != null && v.performClick()));
                runFor(1);
            }
            // A screen the app starts for a result comes up; when it finishes, its result goes back.
            if (current != activity && current.isFinishing()) {
                shadowOf(activity).receiveResult(request.intent, shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
                current = activity;
                runFor(1);
            } else if (current == activity && (request = shadowOf(activity).getNextStartedActivityForResult()) != null
                    && request.requestCode >= 0) {
                current = Robolectric.buildActivity(Class.forName(request.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), request.intent).setup().get();
            }
        }
        VideoView player = activity.findViewById(R.id.camera_view);
        if (player != null) {
            System.out.println("Player frames: " + player.getPlayer().getFrameCount());
        }
        System.out.println("Camera folder: " + Arrays.toString(new File(com.privaria.Config.cameraDir).list()));
        android.content.Intent opened = null;
        for (android.content.Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            opened = i;
        }
        System.out.println("Last activity started: " + (opened == null ? "none" : opened.getComponent().getShortClassName() + " " + opened.getData()));
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog texts:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("launcher.png", "target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /** Lets the main looper and the app's threads run for that many seconds. */
    static void runFor(long seconds) throws InterruptedException {
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The view of that id name on the screen, the dialog shown or the popup shown. */
    private static View find(Activity current, String name) {
        int app = current.getResources().getIdentifier(name, "id", current.getPackageName());
        int android = current.getResources().getIdentifier(name, "id", "android");
        View v = current.findViewById(app != 0 ? app : android);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) {
            v = dialog.findViewById(android);
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (v == null && popup != null && popup.isShowing()) {
            v = popup.getContentView().findViewById(app);
        }
        return v;
    }

    private static EditText emptyField(View v) {
        if (v instanceof EditText && ((EditText) v).getText().length() == 0) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = emptyField(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
