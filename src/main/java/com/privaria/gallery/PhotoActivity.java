/*
 * Shows one image full screen, loading the intent's URI through VPaiPicasso and taking the title
 * from the key_photo_current extra.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.privaria.util.VPaiPicasso;

/** Shows one photo: the intent's data, a local file or the camera's URL (key_remote). */
public class PhotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        setContentView(image);
        String title = getIntent().getStringExtra("key_photo_current");
        if (title != null) {
            setTitle(title);
        }
        // Without data the view stays empty.
        if (getIntent().getData() != null) {
            VPaiPicasso.networkPicasso(this).load(getIntent().getData()).into(image);
        }
    }
}
