/*
 * Animates a web-page-download demo in three parts. The first is a rounded accent tile holding
 * three "W" letters that slide sideways and push each other. The second is a red dot travelling in
 * the gap right of the tile. The third is a phone with a scrolling screen and a revealed frame
 * strip, the same as the long-screenshot demo. onDraw polls every 50 ms until all drawables exist,
 * then advances the letters, progress and scrollOffset each frame and redraws in 16 ms. Letter
 * boxes are laid out on the first draw after each onLayout, which sets needsLayout.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.overlay.AppUtils;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * A view that animates a "Web Page Download" illustration.
 */
public class AnimWebPageDownload extends View {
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
	 * Each box is in tile coordinates. Its left and top are where its "W" is drawn, and it moves
	 * only horizontally.
	 */
	public final RectF[] letterRects = new RectF[3];
	public final RectF buttonBounds = new RectF();
	/**
	 * Per-letter horizontal step per frame. Only letter 0 starts non-zero, and steps are handed
	 * over on contact, so at most one letter moves at a time.
	 */
	public final float[] letterOffsets = new float[3];
	public boolean needsLayout = true;
	public float progress = 0;

	/**
	 * Constructor to be used when inflating this View from XML
	 */
	@SuppressWarnings("SpellCheckingInspection") public AnimWebPageDownload(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		for(int i = 0; i < letterRects.length; i++) {
			letterRects[i] = new RectF();
		}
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

	public final int accentColor = getResources().getColor(R.color.demoWWWColor);
	public final int textColor = getResources().getColor(R.color.demoWWWText);
	public final Typeface typeface = Typeface.create("comfortaa", Typeface.BOLD);
	@Override public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		boolean allFramesValid = true;
		for(final Drawable frame : frames) {
			if(frame == null) { allFramesValid = false; }
		}

		final long delay;
		if(phoneIcon == null || !allFramesValid) {
			delay = 50;
		} else {
			final int phoneSize = Math.min(getWidth(), getHeight()) / 2;
			canvas.save();
			// Centres the tile in the left half of the view horizontally and in the whole view
			// vertically.
			canvas.translate(
					(getWidth() / 2f - phoneSize) / 2,
					(getHeight() - phoneSize) / 2f);

			// Gap to the right of the rounded background:
			canvas.save();
			final int cloudSize = (int)(phoneSize * 0.2f);
			canvas.save();
			// Limits drawing to the gap cloudSize wide right of the tile, so the dot shows only
			// there.
			AppUtils.clipRectCompat(canvas, phoneSize, 0, phoneSize + cloudSize, canvas.getHeight());

			// Moving dot animation
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(phoneSize + progress, phoneSize / 2f, phoneSize / 30f, paint);
			progress += 2;
			// The dot moves 2 px per frame and restarts at 1.5 * cloudSize, so it is hidden past
			// the clip for part of each loop. For a 150 px tile, cloudSize is 30 and progress runs
			// 0 to 44, which is 23 frames.
			if(progress >= cloudSize * 1.5) { progress = 0; }

			canvas.restore();
			canvas.restore();

			// Rounded background
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(accentColor);
			buttonBounds.set(0, 0, phoneSize, phoneSize);
			canvas.drawRoundRect(buttonBounds, phoneSize / 10f, phoneSize / 10f, paint);

			// Text: "WWW"
			paint.setTextSize(phoneSize / 4f);
			paint.setTypeface(typeface);
			paint.setColor(textColor);

			final float letterWidth = paint.measureText("W");
			//noinspection SuspiciousNameCombination
			final float letterHeight = (paint.getTextSize() + phoneSize) / 2f;
			// Laying out only once per layout pass keeps each frame from resetting the letters'
			// positions and steps.
			if(needsLayout) {
				// Measure and lay out all letters in the string
				letterRects[0].set(0, letterHeight, letterWidth, letterHeight + paint.getTextSize());
				// Letter 1 is centred in the tile and letter 2 sits right after it. Letter 0
				// starts at the left edge with step phoneSize / 20, which is 7.5 px for a 150 px
				// tile.
				letterRects[1].set((phoneSize - letterWidth) / 2f, letterHeight, (phoneSize - letterWidth) / 2f + letterWidth,
						letterHeight + paint.getTextSize());
				letterRects[2].set((phoneSize - letterWidth) / 2f + letterWidth, letterHeight,
						(phoneSize - letterWidth) / 2f + 2 * letterWidth, letterHeight + paint.getTextSize());
				letterOffsets[0] = phoneSize / 20f;
				letterOffsets[1] = letterOffsets[2] = 0;
				needsLayout = false;
			}

			// For each letter, either render in place or render "jumping"
			for(int i = 0; i < letterRects.length; i++) {
				canvas.save();
				canvas.translate(letterRects[i].left, letterRects[i].top);
				// drawText treats y as the baseline, so each W sits with its baseline on its box's
				// top edge.
				canvas.drawText("W", 0, 0, paint);
				canvas.restore();

				// Letter jumping direction
				float jumpDir = letterOffsets[i];

				// 1. If the jumpDir is going to make the letter out of bounds (left/right)
				if(letterRects[i].left + jumpDir < buttonBounds.left || letterRects[i].left + jumpDir + letterRects[i].width() > buttonBounds.right) {
					// Jump direction reversed
					letterOffsets[i] = -letterOffsets[i];
				} else {
					// 2. Check intersection of other letters
					for(int j = 0; j < letterRects.length; j++) {
						if(i == j) { continue; }
						// The overlap test uses this letter's box shifted by the step. After a
						// handover jumpDir is 0, so any remaining checks use the unshifted box.
						if(letterRects[j].intersects(letterRects[i].left + jumpDir, letterRects[i].top,
								letterRects[i].right + jumpDir, letterRects[i].bottom)) {
							// Hand the offset over to the overlapped letter and stop this one
							letterOffsets[j] = letterOffsets[i];
							letterOffsets[i] = 0;
							jumpDir = 0;
						}
					}

					// 3. Move 1 unit
					letterRects[i].offset(jumpDir, 0);
				}
			}
			// Drops the tile translation so the phone below is positioned in view coordinates.
			canvas.restore();

			phoneIcon.setBounds(0, 0, phoneSize, phoneSize);
			canvas.save();
			canvas.translate((getWidth() - phoneSize) / 2f, (getHeight() - phoneSize) / 2f);
			phoneIcon.draw(canvas);

			bounds.set(0.3f * phoneSize, 0.2f * phoneSize, 0.7f * phoneSize, 0.7f * phoneSize);
			// The screen clip uses the bounds truncated to whole pixels.
			AppUtils.clipRectCompat(canvas, (int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
			final int frameSize = (int)bounds.width();
			canvas.translate(bounds.left, bounds.top);
			drawFrames(canvas, scrollOffset, frameSize);
			canvas.restore();

			canvas.save();
			// The outlined strip starts at the phone's right edge, is centred vertically and is
			// revealed down to scrollOffset.
			canvas.translate((getWidth() + phoneSize) / 2f, (getHeight() - frames.length * frameSize) / 2f);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(Color.BLACK);
			canvas.drawRect(0, 0, frameSize, frameSize * frames.length, paint);
			AppUtils.clipRectCompat(canvas, 0, 0, frameSize, scrollOffset);
			drawFrames(canvas, 0, frameSize);
			canvas.restore();

			scrollOffset += 2;
			// Wraps once the offset reaches the strip length, for example 240 px with four 60 px
			// frames.
			if(scrollOffset >= frameSize * frames.length) {
				scrollOffset = 0;
			}

			delay = 16;
		}

		postInvalidateDelayed(delay);
	}

	/**
	 * Frame i is drawn at y = i * frameHeight - scrollOffset as a frameHeight square. Frames must
	 * be non-null, which onDraw checks first.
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

	/**
	 * Letter positions depend on the tile size taken from the view size, so they are rebuilt on
	 * the next draw.
	 */
	@Override public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		needsLayout = true;
	}
}
