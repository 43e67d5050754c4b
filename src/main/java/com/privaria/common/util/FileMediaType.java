/*
 * Classifies a file name by its extension, ignoring case, and maps that class to a MIME pattern
 * for opening the file.
 */
package com.privaria.common.util;

import java.util.Locale;

/** The media type of a file by its name: 1 photo, 2 video, 0 other. */
public class FileMediaType {

    public static int getMediaType(String name) {
        // Null is treated as a name with no extension, giving 0; for example "IMG.JPG" lowercases
        // to "img.jpg" and gives 1.
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")) {
            return 1;
        }
        if (n.endsWith(".mp4") || n.endsWith(".mov")) {
            return 2;
        }
        return 0;
    }

    public static String getOpenMIMEType(int type) {
        switch (type) {
            case 1:
                return "image/*";
            case 2:
                return "video/*";
            // 0 and any other unknown type open as any type.
            default:
                return "*/*";
        }
    }
}
