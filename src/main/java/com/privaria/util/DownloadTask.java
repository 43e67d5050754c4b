package com.privaria.util;

import com.privaria.Config;

/** One file to download: its name, its URL and the folder it goes into. */
public class DownloadTask {
    public final String name;
    public final String url;
    public final String dir;
    public final HttpDownloadManager.OnDownloadListener listener;
    volatile boolean cancelled = false;

    /** A camera file into Config.cameraDir; a 180-degree one gets _V3D before its extension. */
    public DownloadTask(String name, String url, boolean vr180, HttpDownloadManager.OnDownloadListener listener) {
        this(vr180 ? v3dName(name) : name, url, listener, Config.cameraDir);
    }

    public DownloadTask(String name, String url, HttpDownloadManager.OnDownloadListener listener, String dir) {
        this.name = name;
        this.url = url;
        this.listener = listener;
        this.dir = dir;
    }

    private static String v3dName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name + "_V3D" : name.substring(0, dot) + "_V3D" + name.substring(dot);
    }

    public String getFilePath() {
        return dir + "/" + name;
    }
}
