/*
 * Lists one folder's media files by name and opens the tapped one in PhotoActivity or
 * VideoActivity. The paths come from the "fileList" string-array extra.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privaria.common.util.FileMediaType;

import java.io.File;
import java.util.ArrayList;

/** The files of one media folder (extra "fileList"); a tap opens one. Back returns RESULT_OK. */
public class JpgAndMp4FileScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full paths; the list shows only their last component, and a tap finds the full path by
        // the same position.
        final ArrayList<String> files = getIntent().getStringArrayListExtra("fileList");
        ArrayList<String> names = new ArrayList<String>();
        for (String f : files) {
            names.add(new File(f).getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = files.get(position);
                int type = FileMediaType.getMediaType(path);
                // Media type 1 is the photo type; every other value opens the video player.
                Intent intent = new Intent(JpgAndMp4FileScannerActivity.this, type == 1 ? PhotoActivity.class : VideoActivity.class);
                intent.setDataAndType(Uri.fromFile(new File(path)), FileMediaType.getOpenMIMEType(type));
                startActivity(intent);
            }
        });
        setContentView(list);
        // The result is set once here, so leaving the screen in any way reports RESULT_OK.
        setResult(RESULT_OK);
    }
}
