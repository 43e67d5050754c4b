/*
 * Base for the text strips: subclasses supply each label and whether it is selected. This class
 * makes the TextViews, colours the selected one amber and routes every click to one listener.
 */
package com.privaria.camera.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A strip of labels (the modes, the filters); the selected one is amber. */
abstract class TextStripAdapter extends RecyclerView.Adapter<TextStripAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    abstract CharSequence label(TextView view, int position);

    abstract boolean isSelected(int position);

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setPadding(28, 8, 28, 8);
        return new Holder(text);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        TextView text = (TextView) holder.itemView;
        text.setText(label(text, position));
        // The view's selected state is set first, so the colour on the next line follows it.
        text.setSelected(isSelected(position));
        text.setTextColor(text.isSelected() ? 0xFFFFC107 : 0xFFFFFFFF);
        // A new click listener is bound on each bind and reads holder.getAdapterPosition() at
        // click time, so the reported position reflects the adapter's current order.
        text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks made before setOnItemClickListener are ignored.
                if (mListener != null) {
                    mListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View v) {
            super(v);
        }
    }
}
