/*
 * Dims the whole view except a circular hole centred on its bottom-right corner, then draws a hand
 * drawable pointing from the hole's right edge. onLayout fills bounds with a square around that
 * corner, and onDraw derives the hole's centre and radius and the hand's position from it, so a
 * layout pass must run before drawing produces anything useful. The hole is made by clipping: the
 * circle is cut out, the rest is filled with translucent black, and the clip is undone before the
 * hand is drawn.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

public class FocusOnFTSaveButton extends View
{
    public final Rect bounds = new Rect();
    public final Path circlePath = new Path();
    public final Drawable handDrawable;

    public FocusOnFTSaveButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        handDrawable = AppCompatResources.getDrawable(context, R.drawable.hand);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.save();
        circlePath.reset();
        // bounds is a 2r square, so the radius is 3r; at density 2, r is 100 px, bounds is 200 x
        // 200 and the radius is 300 px.
        final float radius = Math.max(this.bounds.width(), this.bounds.height()) * 1.5f;
        circlePath.addCircle(this.bounds.centerX(), this.bounds.centerY(), radius, Path.Direction.CW);
        // Both branches exclude the circle from the drawable area, so the fill below leaves the
        // hole untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            canvas.clipOutPath(circlePath);
        }
        else
        {
            //noinspection deprecation
            canvas.clipPath(circlePath, Region.Op.DIFFERENCE);
        }
        // The colour is black with alpha 0xCF, about 81% opaque.
        canvas.drawColor(0xCF000000);
        // Restoring drops the clip here, so the hand can overlap the hole.
        canvas.restore();
        // A drawable draws into its bounds, so it is placed at the origin at its natural size and
        // moved with the canvas transform instead.
        handDrawable.setBounds(0, 0, handDrawable.getIntrinsicWidth(), handDrawable.getIntrinsicHeight());
        canvas.save();
        // pivotTopCenter is taken as a fraction of the drawable's size; the translation puts that
        // point at the circle's right edge, one third of the way down bounds.
        final float translateX = (this.bounds.centerX() + radius) -
                CoverExplainHowToConfigAssistantConstraintLayout.pivotTopCenter.x *
                        handDrawable.getIntrinsicWidth();
        final float translateY =
                (this.bounds.top + this.bounds.height() / 3f) -
                        CoverExplainHowToConfigAssistantConstraintLayout.pivotTopCenter.y *
                                handDrawable.getIntrinsicHeight();
        canvas.translate(translateX, translateY);
        // Rotating about the same pivot point keeps it fixed while the hand turns 60 degrees
        // counter-clockwise.
        canvas.rotate(-60f,
                      CoverExplainHowToConfigAssistantConstraintLayout.pivotTopCenter.x *
                              handDrawable.getIntrinsicWidth(),
                      CoverExplainHowToConfigAssistantConstraintLayout.pivotTopCenter.y *
                              handDrawable.getIntrinsicHeight());
        handDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // r is 50 dp in pixels.
        final int r = (int) (50 * getResources().getDisplayMetrics().density);
        // Bounds is a square of side 2r centered on the bottom-right corner of this view, in its
        // own coordinates.
        bounds.set(right - left - r, bottom - top - r, right - left + r, bottom - top + r);
    }
}
