/*
 * Animates a screen-recording demo. On the left is a camera drawable with two circles above it,
 * each carrying a spinning half-arc. On the right is a phone whose screen area shows a small
 * square bouncing off its edges. Drawables load on attach, and onDraw polls every 50 ms until both
 * exist. After that, each draw renders one frame, advances spinAngle, bounceOffset and
 * ballPosition, and schedules the next frame in 16 ms.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * A view that animates a screen recording illustration.
 */
public class AnimScreenRecording extends View {
	// Rotation angle of the arcs
	public float spinAngle = 0;

	public final Paint paint;

	public Drawable phoneIcon;
	public Drawable cameraIcon;

	public PointF ballPosition;
	public final RectF screenBounds;

	public int dirX;
	public int dirY;
	public float bounceOffset;

	public AnimScreenRecording(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ballPosition = new PointF(0, 0);
		screenBounds = new RectF();
		dirX = dirY = 1;
		bounceOffset = 0;
	}

	/**
	 * Field initializers run after super() returns, so getResources() is already usable here.
	 */
	public final int highlightColor = getResources().getColor(R.color.pong_example_color);

	@Override public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		final long delay;
		if(cameraIcon == null || phoneIcon == null) {
			delay = 50;
		} else {
			final int square = Math.min(getWidth(), getHeight()) / 2;
			cameraIcon.setBounds(0, 0, square, square);

			canvas.save();
			canvas.translate(getWidth() / 2f - square, (getHeight() - square) / 2f);
			cameraIcon.draw(canvas);

			// First circle
			paint.setColor(0xff000000);
			canvas.drawCircle(square / 5f, -square / 5f, square / 7f, paint);

			// Inner circle
			paint.setColor(0xff9900ff);
			canvas.drawCircle(square / 5f, -square / 5f, square / 15f, paint);

			// Rotating arc
			canvas.save();
			canvas.translate(square / 5f, -square / 5f);
			paint.setColor(0xff7900cf);
			canvas.rotate(180 - spinAngle, 0, 0);
			canvas.drawArc(-square / 15f, -square / 15f, square / 15f, square / 15f, 0, 180, false, paint);
			canvas.restore();

			// Second, bouncing circle
			paint.setColor(0xff000000);
			// This translation stays in effect for the second circle, its inner circle and its
			// arc. bounceOffset % 5 steps 0, 0.5 … 4.5 px and drops back to 0 every 10 frames.
			canvas.translate(0, bounceOffset % 5);
			bounceOffset += .5f;
			canvas.drawCircle(square * .6f, -square / 5f, square / 5f, paint);

			// Inner circle
			paint.setColor(0xff9fc5e8);
			canvas.drawCircle(square * .6f, -square / 5f, square / 8f, paint);

			// Rotating arc
			canvas.translate(square * .6f, -square / 5f);
			paint.setColor(0xff7fa5f8);
			// Both arcs turn 5 degrees per frame in the same direction. The first one is rotated
			// half a turn ahead.
			canvas.rotate(-spinAngle, 0, 0);
			canvas.drawArc(-square / 8f, -square / 8f, square / 8f, square / 8f, 0, 180, false, paint);
			canvas.restore();

			// Start of the phone drawable
			phoneIcon.setBounds(0, 0, square, square);

			canvas.save();
			canvas.translate((3f / 2f * getWidth() - square) / 2f, (getHeight() - square) / 2f);

			phoneIcon.draw(canvas);

			screenBounds.set(0.3f * square, 0.2f * square, 0.7f * square, 0.7f * square);
			// The ball is a square one sixth of the screen's smaller side. For example, a 60x75
			// screen area gives a 10 px ball.
			final float squareSize = Math.min(screenBounds.width(), screenBounds.height()) / 6f;

			paint.setColor(highlightColor);
			canvas.drawRect(screenBounds.left + ballPosition.x, screenBounds.top + ballPosition.y,
					screenBounds.left + ballPosition.x + squareSize, screenBounds.top + ballPosition.y + squareSize, paint);
			canvas.restore();

			// The angle is in radians, so cos(45.0) ≈ 0.525 and sin(45.0) ≈ 0.851. Each frame
			// therefore moves the ball about 2.6 px across and 4.3 px vertically.
			ballPosition.x += dirX * 5 * Math.cos(45.0);
			ballPosition.y += dirY * 5 * Math.sin(45.0);

			final float maxX = screenBounds.width() - squareSize;
			final float maxY = screenBounds.height() - squareSize;
			// Leaving [0, max) flips the direction, and the clamp below pulls the ball back to at
			// most max - 1. The next step then heads inward instead of flipping again.
			if(ballPosition.x < 0 || ballPosition.x >= maxX) { dirX *= -1; }
			if(ballPosition.y < 0 || ballPosition.y >= maxY) { dirY *= -1; }
			ballPosition.x = Math.max(0, Math.min(ballPosition.x, maxX - 1));
			ballPosition.y = Math.max(0, Math.min(ballPosition.y, maxY - 1));

			spinAngle += 5;
			delay = 16;
		}

		postInvalidateDelayed(delay);
	}

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		cameraIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_camera_cartoon);
		phoneIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_demo_screen_rec_phone);
	}
}
