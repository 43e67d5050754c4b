package com.privaria.camera.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.privaria.camera.CameraControlView;

/** The mode strip: 0 lapse, 1 photo, 2 video. A choice sets the page's camera mode. */
public class ModeAdapter extends TextStripAdapter {
    private static final int[] MODES = { R.string.mode_lapse, R.string.mode_photo, R.string.mode_video };
    /** A horizontal scroll of this many pixels moves one mode. */
    private static final float SCROLL_STEP = 60;

    private final CameraControlView mCameraView;
    private int mSelected = 1;
    private boolean mShowDot = true;
    private float mScrolled = 0;

    public ModeAdapter(RecyclerView view, CameraControlView cameraView) {
        mCameraView = cameraView;
    }

    public void setSelected(View view, int mode) {
        mSelected = mode;
        mCameraView.setCameraMode(mode);
        notifyDataSetChanged();
    }

    /** The selection marks show only while the strip can be used. */
    public void showDotView(boolean show) {
        mShowDot = show;
        notifyDataSetChanged();
    }

    /** Adds a scroll; returns 0 when it moved the mode, else 1. */
    public int onScroll(float distanceX) {
        mScrolled += distanceX;
        int next = mSelected + (mScrolled > SCROLL_STEP ? 1 : mScrolled < -SCROLL_STEP ? -1 : 0);
        if (next == mSelected || next < 0 || next >= MODES.length) {
            return 1;
        }
        mScrolled = 0;
        setSelected(null, next);
        return 0;
    }

    @Override
    CharSequence label(TextView view, int position) {
        return view.getContext().getString(MODES[position]);
    }

    @Override
    boolean isSelected(int position) {
        return mShowDot && position == mSelected;
    }

    @Override
    public int getItemCount() {
        return MODES.length;
    }
}
