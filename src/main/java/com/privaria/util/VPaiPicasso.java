/*
 * Supplies the shared Picasso instance and a transformation that crops images to a circle.
 */
package com.privaria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/** Picasso for the camera's images. */
public class VPaiPicasso {

    public static Picasso networkPicasso(Context context) {
        return Picasso.with(context);
    }

    /** Crops an image to the circle of its smaller side. */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Example: a 400x300 source gives size 300 and a square cut from x 50, y 0.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(square, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            // The circle of radius size/2 fills the square exactly; CLAMP only repeats edge
            // pixels, which lie outside the circle.
            new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            // createBitmap may return the source itself when the crop covers all of it, so that
            // bitmap is recycled only once. Picasso requires the source to be recycled when a new
            // bitmap is returned.
            if (square != source) {
                square.recycle();
            }
            source.recycle();
            return out;
        }

        @Override
        public String key() {
            // Picasso puts this key into its cache key, so all circle results share the same
            // transformation part.
            return "circle";
        }
    }
}
