/*
 * Draws a short fading ring at a point. For 500 ms after startTime, a stroked circle centred on
 * (centerX, centerY) grows from radius 100 toward 200 while its alpha falls from 255 toward 0.
 * Callers set the three fields and invalidate the view. Each frame then invalidates again until
 * the time runs out.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CameraOverlayIndicator extends View {
    private final Paint paint = new Paint();

    float centerX = 0;
    float centerY = 0;
    long startTime = 0;

    public CameraOverlayIndicator(Context context) {
        super(context);
    }

    public CameraOverlayIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setColor(Color.BLACK);
    }

    public CameraOverlayIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long current = System.currentTimeMillis();
        long duration = 500;
        long delta = current-startTime;
        if(delta < duration){
            // For example, delta 250 gives percent 0.5, alpha 127 and radius 150; once delta
            // reaches 500 nothing is drawn and the redraw loop stops.
            float percent = (float)delta/(float)duration;
            paint.setAlpha((int) (255 - (255 * percent)));
            float growth=1.f+percent;
            canvas.drawCircle(centerX, centerY, 100 * growth, paint);

            invalidate();
        }
    }
}
