/*
 * Draws a full-width bar of fixed height over the image. It sweeps from the bottom of the view to
 * the top every 2 seconds, then jumps back. The start time is taken on the first draw, and each
 * draw schedules the next through invalidate().
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Class that generates a progress animation
 */
public class AnimatedDrawable extends AppCompatImageView {
	public long startTime = -1;

	public final Paint paint;
	public final int barHeight;
	public final Rect rect;

	@SuppressWarnings("WeakerAccess") public AnimatedDrawable(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		rect = new Rect();
		paint.setColor(Integer.MAX_VALUE);
		paint.setStyle(Paint.Style.FILL);
		barHeight = context.getResources().getDimensionPixelSize(R.dimen.connecting_animation_height);
	}

	@Override public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if(startTime == -1) {
			startTime = SystemClock.elapsedRealtime();
		}
		final long now = SystemClock.elapsedRealtime();

		final float timeNormalized = (now - startTime) % 2000L / 2000f;

		rect.left = 0;
		rect.right = getWidth();
		// For example, 500 ms in gives timeNormalized 0.25, so the bar's bottom sits at 75% of the
		// height.
		rect.bottom = (int)((1 - timeNormalized) * getHeight());
		rect.top = rect.bottom - barHeight;
		canvas.drawRect(rect, paint);

		invalidate();
	}
}
