package com.privaria.camera.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final CameraControlView mCameraView;
    private final String[] mNames;
    /** The filters shown, by their index in filter_names. */
    private final List<Integer> mFilters = new ArrayList<Integer>();
    private OnItemClickListener mListener;
    private int mSelected = 0;

    public FilterAdapter(FilterPickView view, CameraControlView cameraView) {
        mCameraView = cameraView;
        mNames = cameraView.getResources().getStringArray(R.array.filter_names);
        for (int i = 0; i < mNames.length; i++) {
            mFilters.add(i);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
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
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setPadding(24, 8, 24, 8);
        return new Holder(text);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        TextView text = (TextView) holder.itemView;
        text.setText(mNames[mFilters.get(position)]);
        text.setSelected(position == mSelected);
        text.setTextColor(position == mSelected ? 0xFFFFC107 : 0xFFFFFFFF);
        text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilters.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View v) {
            super(v);
        }
    }
}
