/*
 * Draws a fading, growing circle at the touch point of a view. onTouch records the point on a down
 * event and clears it on an up event. draw paints a gradient circle and a solid circle, grows the
 * radius by 30 on each call and invalidates the view until the radius reaches maxR. The view is
 * held weakly, and the owning view has to call onTouch from its touch handling and draw from its
 * onDraw.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.dalnonia.dalnonia.R;

import java.lang.ref.WeakReference;

public class TouchRipple {
    /**
     * −1 in both coordinates means there is no active touch, and draw returns early.
     */
    public float touchX = -1;
    public float touchY = -1;
    public float radius = 0;
    public final WeakReference<View> viewRef;
    public final Paint fillPaint = new Paint();
    public final Paint strokePaint = new Paint();

    public void onTouch(MotionEvent motionEvent) {
        View view = viewRef.get();

        if (view == null) {
            return;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = motionEvent.getX();
                touchY = motionEvent.getY();
                // Each down event restarts the ripple at radius 100.
                radius = 100;

                // create the gradient once
                if (fillPaint.getShader() == null) {
                    View view1 = viewRef.get();
                    if (view1 != null) {
                        // The gradient radius is at least 480 px and is centred on the view, using
                        // the view's size at the first touch; later size changes do not rebuild
                        // it.
                        float maxR = Math.max(480, Math.max(view1.getWidth(), view1.getHeight()));

                        fillPaint.setShader(new RadialGradient(view1.getWidth() / 2.f,
                                view1.getHeight() / 2.f,
                                maxR,
                                new int[]{Color.WHITE, Color.TRANSPARENT},
                                null,
                                Shader.TileMode.REPEAT));

                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                // An up event hides the ripple on the next draw, and the animation stops because
                // draw returns before invalidating.
                touchX = -1;
                touchY = -1;
                break;

            default:
                // Other actions, such as moves, are ignored and cause no redraw.
                return;
        }

        view.invalidate();
    }

    public TouchRipple(View view) {
        this.viewRef = new WeakReference<>(view);
        int color = AppUtils.resolveThemeAttribute(view.getContext(), R.attr.colorPrimary);

        // clear high bit
        color = color & 0x7FFFFFFF;

        fillPaint.setColor(color);

        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeWidth(10);
    }

    public void draw(Canvas canvas) {
        if (touchX < 0 && touchY < 0) {
            return;
        }

        View view = viewRef.get();

        if (view == null) {
            return;
        }

        float maxR = Math.max(480, Math.max(canvas.getWidth(), canvas.getHeight()));

        // Alpha falls in a straight line with the radius; with maxR 1920, radius 100 gives 255 −
        // 13 = 242 and radius 1900 gives 3.
        fillPaint.setAlpha(255 - (int) (radius * 255 / maxR));
        canvas.drawCircle(touchX, touchY, radius, fillPaint);

        strokePaint.setAlpha(255 - (int) (radius * 255 / maxR));
        canvas.drawCircle(touchX, touchY, radius, strokePaint);

        // Going from 100 to a maxR of 1920 takes 61 draws, and redraws are requested only while
        // the radius is below maxR.
        radius += 30;

        if (radius < maxR) {
            view.invalidate();
        }
    }
}
