/*
 * Image view that sizes itself to a flyer asset's width and height. On every draw it decodes the
 * asset's image from its uri, paints it at the top-left and logs memory use. Without an asset it
 * keeps the normal measured size and draws nothing.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.overlay.AppUtils;
import app.overlay.FlyerAsset;
import app.overlay.ThumbnailRequest;

public class FlyerLazyBitmapLoadingOnDraw extends AppCompatImageView {


    public FlyerAsset flyerAsset = null;

    public void setFlyerBitmapAsset(FlyerAsset flyerBitmapAsset) {

        this.flyerAsset = flyerBitmapAsset;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (flyerAsset == null) { return; }

        long start = SystemClock.elapsedRealtime();

        // The bitmap is not kept between draws, so each draw decodes it again; if decoding returns
        // null, nothing is drawn.
        Bitmap flyerBitmap = ThumbnailRequest.decodeImageUri(getContext(), flyerAsset.uri, 1080, 1920);
        if (flyerBitmap == null) {
            return;
        }

        // super.onDraw is never called, so any drawable set on the image view is not drawn.
        canvas.drawBitmap(flyerBitmap, 0, 0, null);

        long end = SystemClock.elapsedRealtime();

        AppUtils.logMemoryUsage(TAG, "");
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (flyerAsset != null) {
            // Replaces the size chosen by super, whatever the measure specs allow.
            setMeasuredDimension(flyerAsset.width, flyerAsset.height);
        }
    }

    public static final String TAG = FlyerLazyBitmapLoadingOnDraw.class.getSimpleName();

    public FlyerLazyBitmapLoadingOnDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
