package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Container that scales its content so that the first child fills the container's width
 */
public class AdsLandscapeContainer extends ConstraintLayout {
	public float scale = 1;
	public float pivotX = 0;
	public float pivotY = 0;

	public AdsLandscapeContainer(Context c, AttributeSet attr) {
		super(c, attr);
	}

	/**
	 * Scaling happens at draw time only, so children keep their measured layout and touch
	 * coordinates are not scaled.
	 */
	@Override public void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.scale(scale, scale, pivotX, pivotY);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Find out the width that may be expanded: this is the width of the first child
		if(getChildCount() == 0) { return; }
		final int adWidth = getChildAt(0).getMeasuredWidth();
		final int adHeight = getChildAt(0).getMeasuredHeight();
		// A zero-width child would make the scale infinite, so the previous scale is kept.
		if(adWidth == 0) { return; }

		final int selfWidth = r - l;

		// Example: a 1080 px wide container holding a 720 px wide child gives scale 1.5.
		scale = (float)selfWidth / (float)adWidth;
		pivotX = selfWidth / 2f;
		// Integer division here drops the half pixel of an odd child height.
		pivotY = adHeight / 2;
	}
}
