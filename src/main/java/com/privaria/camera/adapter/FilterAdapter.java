package com.privaria.camera.adapter;

import android.widget.TextView;

import com.jwd.renkforce.R;
import com.privaria.camera.CameraControlView;
import com.privaria.camera.FilterPickView;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter strip (res/values/arrays.xml, filter_names); the page hides some with remove. A
 * choice applies the filter, with the beauty level, to the player.
 */
public class FilterAdapter extends TextStripAdapter {
    private final CameraControlView mCameraView;
    private final String[] mNames;
    /** The filters shown, by their index in filter_names. */
    private final List<Integer> mFilters = new ArrayList<Integer>();
    private int mSelected = 0;

    public FilterAdapter(FilterPickView view, CameraControlView cameraView) {
        mCameraView = cameraView;
        mNames = cameraView.getResources().getStringArray(R.array.filter_names);
        for (int i = 0; i < mNames.length; i++) {
            mFilters.add(i);
        }
    }

    public void remove(int position) {
        mFilters.remove(position);
        notifyDataSetChanged();
    }

    /** Marks the filter at position. */
    public void changeView(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    /** Marks the filter and applies it with the beauty level. */
    public void setSelected(int position, int beauty) {
        changeView(position);
        mCameraView.setFilterMode(mFilters.get(position), beauty);
    }

    @Override
    CharSequence label(TextView view, int position) {
        return mNames[mFilters.get(position)];
    }

    @Override
    boolean isSelected(int position) {
        return position == mSelected;
    }

    @Override
    public int getItemCount() {
        return mFilters.size();
    }
}
