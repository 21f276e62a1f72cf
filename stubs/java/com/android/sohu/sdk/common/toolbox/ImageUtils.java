/*
 * Stand-in for the ImageUtils of the common toolbox SDK that this library was written against; no
 * registry serves that SDK. Only the members the library calls, over android.graphics.
 */
package com.android.sohu.sdk.common.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageUtils {

    /** The decoded file, or null if it cannot be decoded. */
    public static Bitmap getBitmapFromFile(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** The decoded bytes, or null if they cannot be decoded. */
    public static Bitmap getBitmapFromByteArray(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Shrinks the bitmap to fit inside width x height, keeping its aspect ratio. A bitmap that
     * already fits is returned as it is.
     */
    public static Bitmap getCenterInBitmap(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(),
                (float) height / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
}
