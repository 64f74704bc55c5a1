/*
 * Draws a filled rounded-rectangle balloon behind its children, with an optional downward
 * triangular pointer below the bottom edge. The path is rebuilt on every draw from the current
 * size, and setDrawDip only changes the flag read by the next draw.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.overlay.AppUtils;

public class BalloonPressOneSecConstraintLayout extends ConstraintLayout {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Path path = new Path();
    public final float density;
    public final boolean wideScreen = AppUtils.isWideScreen();
    public boolean drawDip = true;

    public BalloonPressOneSecConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so without this the balloon would never be painted.
        setWillNotDraw(false);

        fillPaint.setColor(context.getResources().getColor(R.color.color_ob_press_home_button_ballon));
        fillPaint.setStyle(Paint.Style.FILL);

        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float radius = 25 * density;
        rect.set(0f, 0f, getWidth(), getHeight());

        path.reset();
        path.moveTo (0, 0);
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);

        if (drawDip) {
            // The pointer tip sits at half the width, or at width/2.7 on wide screens; a 540 px
            // view puts it at 270 px or 200 px.
            float dip_point_left_x = getWidth() / (wideScreen ? 2.7f : 2.0f);
            // The pointer goes from tip+radius on the bottom edge, down 30dp to the tip, then back
            // up to tip-radius, so it is 2*radius wide; at density 2 that is 100 px wide and 60 px
            // deep.
            path.moveTo (dip_point_left_x + radius, rect.bottom);
            path.rLineTo(-radius, 30 * density);
            path.rLineTo(-radius, -30 * density);
        }
        path.close();

        canvas.drawPath(path, fillPaint);
    }

    public void setDrawDip(boolean drawDip) {
        this.drawDip = drawDip;
    }
}
