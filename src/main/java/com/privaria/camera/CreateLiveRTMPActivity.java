package com.privaria.camera;

import android.widget.EditText;

import com.jwd.renkforce.R;

/** Starts the camera's stream to an RTMP address and key that the user gives (publish type 2). */
public class CreateLiveRTMPActivity extends CreateLiveStreamActivity {
    private EditText mUrl;
    private EditText mKey;

    @Override
    protected void addFields() {
        mUrl = field(R.string.live_rtmp_url);
        mKey = field(R.string.live_rtmp_key);
    }

    @Override
    protected void onStartClicked() {
        String url = text(mUrl);
        String key = text(mKey);
        String title = text(mTitle);
        if (url.isEmpty() || key.isEmpty() || title.isEmpty()) {
            mMessage.setText(R.string.live_need_fields);
            return;
        }
        startLive(url, key, title, key, url);
    }

    @Override
    protected int publishType() {
        return 2;
    }
}
