/*
 * Checks the folder scanner activity, which searches external storage for folders holding .jpg or
 * .mp4 files and lists each with a name and a file count. The first test builds a small tree,
 * waits until three rows show and the menu's progress item is hidden, and compares the sorted
 * rows. It then opens one folder and checks the file list passed to the started activity. The
 * second test runs the scan on empty storage.
 */
package com.privaria;

import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.Links;
import com.privaria.gallery.JpgAndMp4DirScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaFolderScanTest {

    /**
     * Creates an empty file under external storage, making any missing parent folders; content is
     * never read, only names and counts matter.
     */
    private static void file(String path) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
    }

    @Test
    public void foldersAreListedWithTheirCountsAndOpenTheirFiles() throws Exception {
        file("DCIM/Camera/a.jpg");
        file("DCIM/Camera/b.mp4");
        // notes.txt is not counted, so DCIM/Camera shows 2 rather than 3.
        file("DCIM/Camera/notes.txt");
        file("Pictures/Shots/c.jpg");
        // This folder also ends in DCIM/Camera, so the sorted rows hold /DCIM/Camera twice, told
        // apart only by their counts of 1 and 2.
        file("Other/DCIM/Camera/d.jpg");
        JpgAndMp4DirScannerActivity activity = Robolectric.buildActivity(JpgAndMp4DirScannerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.jpg_mp4_scan_listview);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem progress = menu.findItem(R.id.refresh_loading);
        // Waiting for both the row count and the hidden progress item ensures the scan has ended,
        // not merely produced three rows.
        Links.await("scan", () -> list.getAdapter().getCount() == 3 && !progress.isVisible());

        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Views are fetched fresh from the adapter with no view to recycle, once for each of
            // the two fields.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.dir_item_name);
            TextView count = list.getAdapter().getView(i, null, list).findViewById(R.id.dir_item_num);
            rows.add(name.getText() + " " + count.getText());
        }
        Collections.sort(rows);
        assertEquals(Arrays.asList("/DCIM/Camera 1", "/DCIM/Camera 2", "/Pictures/Shots 1"), rows);

        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        int camera = 0;
        // Row order is not fixed, so the DCIM/Camera row is located by comparing each adapter item
        // with its File.
        while (!list.getAdapter().getItem(camera).equals(dir)) {
            camera++;
        }
        list.performItemClick(null, camera, camera);
        Intent files = shadowOf(activity).getNextStartedActivity();
        // The folder's matching files arrive as paths in the fileList extra; the .txt file is
        // excluded.
        ArrayList<String> paths = files.getStringArrayListExtra("fileList");
        Collections.sort(paths);
        assertEquals(Arrays.asList(new File(dir, "a.jpg").getPath(), new File(dir, "b.mp4").getPath()), paths);
    }

    @Test
    public void emptyStorageShowsNoRowsAndEndsTheProgress() {
        JpgAndMp4DirScannerActivity activity = Robolectric.buildActivity(JpgAndMp4DirScannerActivity.class).setup().get();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.jpg_mp4_scan_listview)).getAdapter();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem progress = menu.findItem(R.id.refresh_loading);
        // On empty storage, the end of the scan shows as the progress item being hidden and having
        // no action view.
        Links.await("scan end", () -> !progress.isVisible() && progress.getActionView() == null);
        assertEquals(0, adapter.getCount());
        assertFalse(progress.isVisible());
    }
}
