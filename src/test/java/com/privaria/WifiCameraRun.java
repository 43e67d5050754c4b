package com.privaria;

import com.peltanex.tunnel.Links;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.wifi.Discovery;
import standin.wifi.WifiCamera;

/** Test support: the app on the Wi-Fi network of the Wi-Fi camera stand-in "Camera X1". */
abstract class WifiCameraRun {
    protected Discovery discovery;
    protected WifiCamera camera;
    protected ActivityController<VPaiMainActivity> controller;
    protected VPaiMainActivity activity;

    @Before
    public void joinCameraWifi() throws Exception {
        Links.reset();
        for (File f : AppRun.cameraFiles("")) {
            f.delete();
        }
        discovery = new Discovery();
        discovery.pointAppHere();
        camera = new WifiCamera("SN0002X1", "Camera X1");
        AppRun.joinWifi("720vpai-X1");
    }

    @After
    public void leave() throws Exception {
        // Tests that never call start leave controller null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        discovery.stop();
        camera.stop();
    }

    protected void start() {
        controller = Robolectric.buildActivity(VPaiMainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts with the camera answering discovery, until its preview shows. */
    protected void startConnected() {
        discovery.cameras.add(camera);
        start();
        AppRun.awaitPreview(activity);
    }

    protected File[] sdFiles() {
        return new File(camera.sdFolder, "DCIM").listFiles();
    }
}
