/*
 * Stand-in for the 360 renderer, which is not rebuilt here: instead of the sphere it draws the
 * viewing state and the number of frames the player was given.
 */
package com.privaria.VrPlayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

class PanoramaRenderer {
    private static final String[] PROJECTIONS = { "sphere", "asteroid", "crystal ball" };
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    void draw(Canvas canvas, int projection, int displayMode, int frames) {
        canvas.drawColor(Color.rgb(20, 40, 60));
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(28);
        String name = projection >= 0 && projection < PROJECTIONS.length ? PROJECTIONS[projection] : "?";
        canvas.drawText(name + " / " + displayMode + " / frames " + frames, 16, canvas.getHeight() / 2f, mPaint);
    }
}
