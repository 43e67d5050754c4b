/*
 * Switches an activity's window into and out of immersive full screen by setting both the window
 * flag and the decor view's system UI flags.
 */
package com.privaria.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class UIUtils {

    /** Hides the status and navigation bars. */
    public static void fullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again without
        // any listener.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void exitFullScreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // VISIBLE clears all three flags that fullScreen set on the decor view.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
