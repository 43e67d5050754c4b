package com.privaria;

import android.content.Context;
import android.view.View;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.Links;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.H264Frames;
import standin.usb.VtpCamera;

/** Test support: the app started with the USB camera stand-in, and the camera folder. */
final class AppRun {

    /** The camera folder's files whose names end with suffix. */
    static File[] cameraFiles(String suffix) {
        File[] files = new File(Config.cameraDir).listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    /** Empties the camera folder, plugs the camera in and starts the app until it shows the preview. */
    static ActivityController<VPaiMainActivity> startWithUsbCamera(VtpCamera camera) {
        Links.reset();
        for (File f : cameraFiles("")) {
            f.delete();
        }
        Context context = RuntimeEnvironment.getApplication();
        camera.plug(context, 4310, 20560, true);
        ActivityController<VPaiMainActivity> controller = Robolectric.buildActivity(VPaiMainActivity.class).setup();
        camera.streamH264(new H264Frames(64, 32).next());
        Links.await("preview", () -> controller.get().findViewById(R.id.view_preview).getVisibility() == View.VISIBLE);
        return controller;
    }
}
