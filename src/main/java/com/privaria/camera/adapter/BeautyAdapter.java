/*
 * A plain list adapter for five numbered beauty levels. onSelect records the chosen level and
 * redraws the list, so getView paints that level amber and the rest white.
 */
package com.privaria.camera.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privaria.camera.CameraControlView;

/** The beauty levels 0 to 4 of the beauty filter. */
public class BeautyAdapter extends BaseAdapter {
    private static final int LEVELS = 5;
    private final CameraControlView mCameraView;
    /**
     * Level 0 is marked until onSelect is called; a value outside 0 to 4 marks none.
     */
    private int mSelected = 0;

    public BeautyAdapter(CameraControlView cameraView) {
        mCameraView = cameraView;
    }

    public void onSelect(int level) {
        mSelected = level;
        notifyDataSetChanged();
    }

    public int getCount() {
        return LEVELS;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled TextView when one is given, else makes one from the camera view's
        // context.
        TextView text = convertView == null ? new TextView(mCameraView.getContext()) : (TextView) convertView;
        text.setText(String.valueOf(position));
        text.setTextColor(position == mSelected ? 0xFFFFC107 : 0xFFFFFFFF);
        return text;
    }
}
