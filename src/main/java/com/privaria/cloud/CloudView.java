/*
 * A pager page for the cloud tab that shows only a centred placeholder text filling the page; init
 * does nothing.
 */
package com.privaria.cloud;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.privaria.widget.IPagerView;

/** The cloud tab. */
public class CloudView extends IPagerView {
    public CloudView(Context context) {
        super(context);
    }

    public void initViews() {
        TextView text = new TextView(getContext());
        text.setText(R.string.cloud_empty);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Marks the page as built once the text is in place.
        mInitialized = true;
    }

    public void init(Activity activity) {
    }
}
