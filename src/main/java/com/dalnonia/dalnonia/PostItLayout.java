/*
 * Draws a yellow note behind this RelativeLayout's children. The top-right corner is cut off, and
 * a triangle in a darker back colour stands for the folded flap.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PostItLayout extends RelativeLayout {

    public final Path path;
    public final Paint fillPaint;
    public final Paint backPaint;
    public final int foldSize;

    public PostItLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so without this the paper would never be painted.
        setWillNotDraw(false);
        this.path = new Path();
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setColor(context.getResources().getColor(R.color.colorYellowPaperRangeBegin));
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.backPaint.setColor(context.getResources().getColor(R.color.colorYellowPaperBack));
        this.backPaint.setStyle(Paint.Style.FILL);
        this.foldSize = context.getResources().getDimensionPixelSize(R.dimen.dip_yellow_paper);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // onDraw runs before the children are drawn, so they appear on top of the paper.
        super.onDraw(canvas);

        // Paper body with the top right corner cut off.
        path.reset();
        // For a width of 100 and foldSize 10, the body's edge goes from (90,0) to (100,10),
        // cutting a 10 px corner.
        path.moveTo(0, 0);
        path.lineTo(0, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), foldSize);
        path.lineTo(getWidth()-foldSize, 0);
        path.close();
        canvas.drawPath(path, this.fillPaint);

        // Folded-over corner.
        path.reset();
        // The flap is the right triangle (w-f,0), (w-f,f), (w,f), which fills half of the cut-off
        // square.
        path.moveTo(getWidth()-foldSize, 0);
        path.lineTo(getWidth()-foldSize, foldSize);
        path.lineTo(getWidth(), foldSize);
        path.close();
        canvas.drawPath(path, this.backPaint);
    }
}
