/*
 * Image view that can paint an extra drawable over its normal image. When thumbnailEnabled is true
 * and thumbnail is set, onDraw paints the thumbnail after the base image, so it appears on top.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ThumbnailFromSavedScreenshotImageView extends AppCompatImageView {

    /**
     * Changing these fields does not redraw the view by itself; the overlay appears or disappears
     * on the next draw pass.
     */
    boolean thumbnailEnabled = false;
    Drawable thumbnail = null;

    public ThumbnailFromSavedScreenshotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (thumbnailEnabled && thumbnail != null) {
            // Draw the thumbnail in the bottom-right corner at its intrinsic size
            final int left = canvas.getWidth() - thumbnail.getIntrinsicWidth();
            final int top = canvas.getHeight() - thumbnail.getIntrinsicHeight();
            thumbnail.setBounds(left, top,
                    left + thumbnail.getIntrinsicWidth(), top + thumbnail.getIntrinsicHeight());
            thumbnail.draw(canvas);
        }
    }
}
