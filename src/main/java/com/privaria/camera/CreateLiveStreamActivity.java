package com.privaria.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.via.vpailib.vpaiinterface.LivePlatformApi;

/**
 * Creates a live broadcast on a platform (extra "type": 0 YouTube, 1 Facebook, 4 Weibo) with the
 * title asked, and starts the camera's stream to it. RESULT_OK carries the broadcast.
 */
public class CreateLiveStreamActivity extends Activity {
    public static VPaiDevice sVPaiDevice;
    public static CameraControlView sCameraControlView;
    private static final int LIVE_WIDTH = 1920;
    private static final int LIVE_HEIGHT = 960;

    protected LinearLayout mForm;
    protected EditText mTitle;
    protected TextView mMessage;
    protected int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getIntExtra("type", 0);
        mForm = new LinearLayout(this);
        mForm.setOrientation(LinearLayout.VERTICAL);
        mForm.setPadding(32, 32, 32, 32);
        addFields();
        mTitle = field(R.string.live_title);
        Button start = new Button(this);
        start.setText(R.string.live_start);
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onStartClicked();
            }
        });
        mForm.addView(start);
        mMessage = new TextView(this);
        mForm.addView(mMessage);
        setContentView(mForm);
    }

    /** The fields in front of the title. */
    protected void addFields() {
    }

    protected EditText field(int hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine();
        mForm.addView(field);
        return field;
    }

    protected static String text(EditText field) {
        return field.getText().toString().trim();
    }

    protected void onStartClicked() {
        String title = text(mTitle);
        if (title.isEmpty()) {
            mMessage.setText(R.string.live_need_fields);
            return;
        }
        LivePlatformApi.Broadcast b = LivePlatformApi.createBroadcast(mType, title);
        startLive(b.streamUrl, b.streamKey, title, b.id, b.watchUrl);
    }

    /** Starts the camera's stream; the screen stays open with its message unless it started. */
    protected void startLive(String url, String key, final String title, final String id, final String watchUrl) {
        final long publishTime = System.currentTimeMillis() / 1000;
        mMessage.setText(R.string.live_starting);
        sCameraControlView.setOnLiveStreamStatusCallback(new CameraControlView.OnLiveStreamStatusCallback() {
            public void onLiveStreamStatusChanged(final int status) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mMessage.setText(getString(R.string.live_status, status));
                    }
                });
            }
        });
        int ret = sCameraControlView.startLiveStream(url, key, LIVE_WIDTH, LIVE_HEIGHT, title, publishTime,
                new DeviceMessage.DeviceMessageCallback() {
                    public void onMessageResult(final String json) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(json);
                                if (result == null || result.ret != 0) {
                                    mMessage.setText(getString(R.string.live_start_failed, result == null ? 404 : result.ret));
                                    return;
                                }
                                setResult(RESULT_OK, new Intent().putExtra("broadcast_publish_type", publishType())
                                        .putExtra("broadcast_id", id).putExtra("broadcast_title", title)
                                        .putExtra("broadcast_publish_time", publishTime)
                                        .putExtra("broadcast_watch_url", watchUrl).putExtra("broadcast_living", true));
                                finish();
                            }
                        });
                    }
                });
        if (ret != 0) {
            mMessage.setText(R.string.error_not_connect_camera);
        }
    }

    protected int publishType() {
        return mType;
    }
}
