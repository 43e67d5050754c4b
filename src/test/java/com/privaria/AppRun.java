package com.privaria;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.Links;
import com.privaria.VrPlayer.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import standin.H264Frames;
import standin.usb.VtpCamera;

import static org.robolectric.Shadows.shadowOf;

/** Test support: the app started with a camera stand-in, and the camera folder. */
final class AppRun {

    /** The phone joins a Wi-Fi network of that SSID. */
    static void joinWifi(String ssid) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"" + ssid + "\"");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /** Waits until the camera page shows the Wi-Fi camera's preview with frames in the player. */
    static void awaitPreview(VPaiMainActivity activity) {
        VideoView.Player player = ((VideoView) activity.findViewById(R.id.camera_view)).getPlayer();
        Links.await("preview", () -> activity.findViewById(R.id.view_preview).getVisibility() == View.VISIBLE
                && player.getFrameCount() > 0);
    }

    /** The camera folder's files whose names end with suffix. */
    static File[] cameraFiles(String suffix) {
        File[] files = new File(Config.cameraDir).listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    /**
     * Empties the camera folder, plugs the camera in and starts the app with the camera's attach
     * intent, as the phone does, until it shows the preview.
     */
    static ActivityController<VPaiMainActivity> startWithUsbCamera(VtpCamera camera) {
        Links.reset();
        for (File f : cameraFiles("")) {
            f.delete();
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, camera.plug(context, 4310, 20560, true));
        ActivityController<VPaiMainActivity> controller = Robolectric.buildActivity(VPaiMainActivity.class, attach).setup();
        camera.streamH264(new H264Frames(64, 32).next());
        Links.await("preview", () -> controller.get().findViewById(R.id.view_preview).getVisibility() == View.VISIBLE);
        return controller;
    }
}
