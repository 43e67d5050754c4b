/*
 * Turns file lists into FileInfo records and groups them by calendar day. readJSONArray builds the
 * records from a JSON array. generateHeaderId then sorts a list newest first, hands each day's run
 * of files to onResult and finally the whole sorted list to onResultList. Subclasses supply those
 * two callbacks, and generateHeaderId calls both before it returns.
 */
package com.privaria.gallery;

import com.privaria.common.util.FileMediaType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads file lists and groups them by day, newest first. */
public abstract class FileScanner {

    /** One day's files: its header id, the day's total size and the files. */
    public abstract void onResult(int id, String size, ArrayList<FileInfo> filelist);

    /** All files, newest first. */
    public abstract void onResultList(List<FileInfo> list);

    /** A list of {name, path (the folder), size, time (seconds), url (the camera's, for its files)}. */
    public static ArrayList<FileInfo> readJSONArray(JSONArray array, boolean local) throws JSONException {
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            FileInfo info = new FileInfo();
            info.name = o.getString("name");
            info.path = o.optString("path", "");
            // Lists of local files carry no URL; a camera entry without a "url" key gets null.
            info.url = local ? null : o.optString("url", null);
            info.lsize = o.optLong("size");
            // The list gives seconds and FileInfo keeps milliseconds, so a time of 5 becomes 5000.
            info.modifytime = o.optLong("time") * 1000;
            info.fileType = FileMediaType.getMediaType(info.name);
            list.add(info);
        }
        return list;
    }

    public void generateHeaderId(List<FileInfo> list) {
        // Sorts the caller's list in place, largest modifytime first, so files of one day end up
        // next to each other.
        Collections.sort(list, new Comparator<FileInfo>() {
            public int compare(FileInfo a, FileInfo b) {
                return Long.compare(b.modifytime, a.modifytime);
            }
        });
        // Days are compared by their yyyyMMdd text in SimpleDateFormat's default time zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        ArrayList<FileInfo> group = new ArrayList<FileInfo>();
        String current = null;
        long size = 0;
        int id = 0;
        for (FileInfo f : list) {
            String d = day.format(new Date(f.modifytime));
            // A new day closes the previous group, and current is null only before the first file.
            // Example: files from days A, A, B get header ids 0, 0, 1, and onResult(0, ...) fires
            // when the first B is met.
            if (!d.equals(current) && current != null) {
                onResult(id++, String.valueOf(size), group);
                group = new ArrayList<FileInfo>();
                size = 0;
            }
            current = d;
            f.headerId = id;
            group.add(f);
            size += f.lsize;
        }
        // The last day has no later file to close it, so it is reported here; an empty list
        // reports no group but still reaches onResultList.
        if (!group.isEmpty()) {
            onResult(id, String.valueOf(size), group);
        }
        onResultList(list);
    }
}
