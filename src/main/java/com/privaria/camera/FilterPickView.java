/*
 * A RecyclerView inflated from layout XML that shows the filter strip; it adds no behaviour of its
 * own.
 */
package com.privaria.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** The strip of filters (FilterAdapter). */
public class FilterPickView extends RecyclerView {
    public FilterPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
