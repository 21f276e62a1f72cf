/*
 * An image view that shows a bitmap only when it differs from the last one shown, either directly
 * or with a fade-in. Both setters share one stored hash, so a bitmap already shown by either
 * setter is skipped by the other as well. A null bitmap is ignored and leaves the current image
 * and stored hash unchanged.
 */
package com.sohu.http.center;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;


public class SohuImageView extends ImageView {

    private static final int TRANSITION_DURATION_MS = 200;
    private static final int NO_HASH = 0;

    /**
     * Hash of the last bitmap set through either setter. Starting at 0 means a first bitmap whose
     * hashCode is 0 would be skipped. Images set through the inherited ImageView setters do not
     * update it.
     */
    private int displayedBitmapHash = NO_HASH;

    public SohuImageView(Context context) {
        super(context);
    }

    public SohuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SohuImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDisplayImage(Bitmap bitmap) {
        if (bitmap != null) {
            final int newHash = bitmap.hashCode();
            // Only the hash is compared, so two different bitmaps with equal hashCode values count
            // as the same and the second is not shown.
            if (displayedBitmapHash != newHash) {
                displayedBitmapHash = newHash;
                setImageBitmap(bitmap);
            }
        }
    }

    public void setDisplayImageInAnimation(Bitmap bitmap) {
        if (bitmap != null) {
            final int newHash = bitmap.hashCode();
            if (displayedBitmapHash != newHash) {
                displayedBitmapHash = newHash;
                // Layers a transparent color under the bitmap so the view fades from empty to the
                // image rather than from the previous picture.
                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(Color.TRANSPARENT),
                        new BitmapDrawable(getResources(), bitmap) });
                setImageDrawable(transitionDrawable);
                // Starts after setImageDrawable so the running transition is the one the view
                // displays; it runs for 200 ms.
                transitionDrawable.startTransition(TRANSITION_DURATION_MS);
            }
        }
    }
}
