/*
 * Replacement for the camera maker's library (com.via.vpailib), which no registry serves: what the
 * player tells its owner of the user's gestures.
 */
package com.via.vpailib.vpaiinterface;

import android.view.MotionEvent;

public interface IGestureListener {
    /** The player changed the projection itself (0 sphere, 1 asteroid, 2 crystal ball). */
    void onProjectModeChange(int mode);

    /** A tap on the player. */
    void onClick(MotionEvent event);
}
