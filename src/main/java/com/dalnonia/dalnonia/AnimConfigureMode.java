/*
 * Draws three copies of a gear drawable, each tinted from a color array resource. The middle gear
 * sits at the view centre and the other two below it to the left and right. The drawable and
 * colors load on attach. onDraw then redraws every 16 ms, turning by half a degree each frame, or
 * retries every 50 ms while the drawable is missing.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * A view that illustrates a "cogs" icon in 3 different colors
 */
public class AnimConfigureMode extends View {
	public AnimConfigureMode(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public Drawable gearIcon;
	public float angle = 0;
	public final int[] gearColors = new int[3];

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		gearIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_menu_gears);

		// Get the demo gear colors
		final TypedArray gearResources = getContext().getResources().obtainTypedArray(R.array.demoConfigGearsColors);
		gearResources.length();
		for(int i = 0; i < gearResources.length(); i++) {
			// The color array must hold at most three entries, since gearColors has a fixed length
			// of 3. An unresolvable entry falls back to opaque red.
			gearColors[i] = gearResources.getColor(i, 0xffff0000);
		}
		gearResources.recycle();
	}

	@Override public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		final long delay;
		if(gearIcon == null) {
			delay = 50;
		} else {
			final int gearIconSize = Math.min(getWidth(), getHeight()) / 2;
			final float[] offsetsX = new float[]{-gearIconSize / 2f, 0, gearIconSize / 2f};
			final float[] offsetsY = new float[]{gearIconSize / 2f, 0, gearIconSize / 2f};
			final int[] multipliers = new int[]{-1, 1, -1};
			gearIcon.setBounds(0, 0, gearIconSize, gearIconSize);

			for(int i = 0; i < 3; i++) {
				canvas.save();
				gearIcon.setTint(gearColors[i]);
				canvas.translate((getWidth() - gearIconSize) / 2f + offsetsX[i], (getHeight() - gearIconSize) / 2f + offsetsY[i]);
				// The multipliers -1, 1, -1 make the outer gears spin opposite to the middle one.
				// Each gear turns about its own centre.
				canvas.rotate(multipliers[i] * angle, gearIconSize / 2f, gearIconSize / 2f);
				gearIcon.draw(canvas);
				canvas.restore();
			}

			angle += .5f;
			delay = 16;
		}

		postInvalidateDelayed(delay);
	}
}
