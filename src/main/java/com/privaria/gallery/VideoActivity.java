/*
 * Plays one video from the intent's URI with playback controls, titled from the "fileinfo" extra.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays one video: the intent's data, a local file or the camera's URL (key_remote). */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        setContentView(video);
        FileInfo info = (FileInfo) getIntent().getSerializableExtra("fileinfo");
        if (info != null) {
            setTitle(info.name);
        }
        video.setMediaController(new MediaController(this));
        if (getIntent().getData() != null) {
            // Playback starts as soon as the URI is set; without data nothing plays.
            video.setVideoURI(getIntent().getData());
            video.start();
        }
    }
}
