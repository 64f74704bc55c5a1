/*
 * Draws a pulsing halo: each frame fills and strokes a circle at the view centre, moved down by
 * yShift, whose radius grows by 8 pixels and whose opacity falls as it grows, then restarts from
 * zero. onDraw both advances this state and schedules the next frame, and onLayout gives the fill
 * a radial gradient once.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class TouchHaloIndicatorAnimView extends View{

    public final Paint fillPaint = new Paint();
    public final Paint strokePaint = new Paint();
    /**
     * Radius in pixels, advanced by each onDraw; yShift is a pixel offset set through setYShiftDP.
     */
    public float radius = 0f;
    public float yShift = 0f;

    public TouchHaloIndicatorAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The alpha of this color is replaced by setAlpha on every draw.
        fillPaint.setColor(Integer.MAX_VALUE);

        strokePaint.setColor(Integer.MAX_VALUE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(10f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(0f, yShift);

        final float minimumMaxRadius = 200;
        // Example: a 900 by 1200 view gives max(200, 1200 / 3) = 400, and at radius 200 the alpha
        // is 255 - 127 = 128. The reset below keeps radius under maxRadius, so the alpha stays
        // between 1 and 255.
        final float maxRadius = Math.max(minimumMaxRadius, (Math.max(getWidth(), getHeight()) / 3));
        fillPaint.setAlpha(255 - (int)(radius * 255f / maxRadius));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, fillPaint);
        strokePaint.setAlpha(255 - (int)(radius * 255f / maxRadius));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, strokePaint);

        final float stepSize = 8f;
        // Every draw advances the animation, so extra invalidations make it run faster.
        radius = radius + stepSize;
        if (radius >= maxRadius) {
            radius = 0f;
        }
        canvas.restore();
        // Schedules the next frame about 16 ms later, so the animation keeps running as long as
        // the view is drawn.
        postInvalidateDelayed(16);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The gradient is built only on the first layout. Its radius is the larger side (at least
        // 200), not the third used in onDraw, and it stays fixed if the view is resized later.
        if (fillPaint.getShader() == null) {
            final float minimumMaxRadius = 200;
            final float maxRadius = Math.max(minimumMaxRadius, (Math.max(getWidth(), getHeight())));
            fillPaint.setShader(new RadialGradient(getWidth() / 2f, getHeight() / 2f, maxRadius, new int[]{Color.WHITE, Color.TRANSPARENT}, null, Shader.TileMode.REPEAT));
        }
    }

    public void setYShiftDP(float yShiftDP) {
        // The value is multiplied by density, and onDraw uses yShift as a plain pixel offset.
        yShift = yShiftDP * getResources().getDisplayMetrics().density;
    }

}
