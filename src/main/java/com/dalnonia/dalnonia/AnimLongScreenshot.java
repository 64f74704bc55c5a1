/*
 * Animates a long-screenshot demo. A phone drawable's screen area scrolls through four frame
 * drawables stacked vertically. Beside it, an outlined strip of the same frames is revealed from
 * the top as the scroll advances. Drawables load on attach, and onDraw polls every 50 ms until all
 * are present. After that, each draw renders both parts, advances scrollOffset by 2 px and
 * schedules the next frame 16 ms later.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.overlay.AppUtils;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * A view that animates a "long screenshot" animation.
 */
public class AnimLongScreenshot extends View {
    public static final int[] FRAME_IDS = new int[]{
            R.drawable.ic_demo_long_screenshot_obj_1,
            R.drawable.ic_demo_long_screenshot_obj_2,
            R.drawable.ic_demo_long_screenshot_obj_3,
            R.drawable.ic_demo_long_screenshot_obj_4
    };
    // An array of drawables corresponding to the long screenshot frames
    public final Drawable[] frames;

    public Drawable phoneIcon;

    public final RectF bounds;
    public final Paint paint;
    public int scrollOffset = 0;

    /**
     * Constructor to be used when inflating this View from XML
     */
    public AnimLongScreenshot(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bounds = new RectF();
        frames = new Drawable[FRAME_IDS.length];
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();

        for(int i = 0; i < FRAME_IDS.length; i++) {
            frames[i] = AppCompatResources.getDrawable(getContext(), FRAME_IDS[i]);
        }

        phoneIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_demo_long_screenshot_phone);
    }

    @Override public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        boolean allFramesValid = true;
        for(Drawable frame : frames) {
            if(frame == null) { allFramesValid = false; }
        }

        final long delay;
        if(phoneIcon == null || !allFramesValid) {
            delay = 50;
        } else {
            // The phone is a square half the view's smaller side. For example, a 400x300 view
            // gives a 150 px phone.
            final int phoneHeight = Math.min(getWidth(), getHeight()) / 2;

            phoneIcon.setBounds(0, 0, phoneHeight, phoneHeight);
            canvas.save();
            canvas.translate((getWidth() - phoneHeight) / 2f, (getHeight() - phoneHeight) / 2f);
            phoneIcon.draw(canvas);

            // The screen area spans 30%–70% across and 20%–70% down the phone. Frames are squares
            // of its width, so a 150 px phone gives 60 px frames.
            bounds.set(0.3f * phoneHeight, 0.2f * phoneHeight, 0.7f * phoneHeight, 0.7f * phoneHeight);
            AppUtils.clipRectCompat(canvas, bounds);
            final int frameHeight = (int)bounds.width();
            canvas.translate(bounds.left, bounds.top);
            // Shifting the stack up by scrollOffset makes the clipped screen show the strip from
            // that offset downward.
            drawFrames(canvas, scrollOffset, frameHeight);
            canvas.restore();

            canvas.save();
            // The strip starts at the phone's right edge and is centred vertically on its full
            // height of frames.length * frameHeight.
            canvas.translate((getWidth() + phoneHeight) / 2f, (getHeight() - frames.length * frameHeight) / 2f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, frameHeight, frameHeight * frames.length, paint);
            // The clip height equals scrollOffset, so the revealed part grows with the scroll.
            // With 60 px frames it grows from 0 to 238 px before wrapping.
            AppUtils.clipRectCompat(canvas, 0, 0, frameHeight, scrollOffset);
            drawFrames(canvas, 0, frameHeight);
            canvas.restore();

            scrollOffset += 2;
            // The offset wraps once it reaches or passes the strip length, so an odd strip length
            // or a shrunken view still restarts the animation.
            if(scrollOffset >= frameHeight * frames.length) {
                scrollOffset = 0;
            }

            delay = 16;
        }

        postInvalidateDelayed(delay);
    }

    /**
     * Frame i is drawn at y = i * frameHeight - scrollOffset as a frameHeight square. Every frame
     * must be non-null, which onDraw checks before calling.
     */
    public final void drawFrames(Canvas canvas, int scrollOffset, int frameHeight) {
        for(int i = 0; i < frames.length; i++) {
            canvas.save();
            Drawable frame = frames[i];
            frame.setBounds(0, 0, frameHeight, frameHeight);
            canvas.translate(0, i * frameHeight - scrollOffset);
            frame.draw(canvas);
            canvas.restore();
        }
    }
}
