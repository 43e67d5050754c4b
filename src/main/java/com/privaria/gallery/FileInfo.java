package com.privaria.gallery;

import java.io.Serializable;

/** A photo or video, on the phone (path) or on the camera (url). */
public class FileInfo implements Serializable {
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;

    public String name;
    /** The folder. */
    public String path;
    public String url;
    public long lsize;
    public long modifytime;
    /** 1 photo, 2 video. */
    public int fileType;
    /** Files of one day share it (FileScanner.generateHeaderId). */
    public int headerId;

    public String getFullPath() {
        return path + "/" + name;
    }

    /** A 180-degree stereo video. */
    public boolean is3DVideo() {
        return name != null && name.contains("_V3D");
    }
}
