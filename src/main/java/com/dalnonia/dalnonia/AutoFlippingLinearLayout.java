/*
 * Lays children out horizontally when the real display is wider than tall, and vertically
 * otherwise. It also resizes the children so they share the main axis. The check runs once after
 * the first layout, through a listener that removes itself, and again on every configuration
 * change.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.overlay.AppUtils;

import androidx.appcompat.widget.LinearLayoutCompat;

/**
 * LinearLayout that automatically flips vertical/horizontal orientation depending on the width/height
 */
public class AutoFlippingLinearLayout extends LinearLayoutCompat {
	public static final String TAG = AutoFlippingLinearLayout.class.getSimpleName();

	public AutoFlippingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
				// Removing itself first makes the listener one-shot. Later layout changes,
				// including those from applyOrientation's requestLayout calls, do not run it
				// again.
				removeOnLayoutChangeListener(this);
				refreshOrientation(AutoFlippingLinearLayout.this);
			}
		});
	}

	public static void refreshOrientation(AutoFlippingLinearLayout layout) {
		layout.applyOrientation();
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		applyOrientation();
		super.onConfigurationChanged(newConfig);
	}

	public final void applyOrientation() {
		final WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		if(wm == null) { return; }

		final Point size = new Point();
		AppUtils.getRealMetrics(wm, size);
		// Decides by the real display size, not this view's size. A square display counts as
		// portrait.
		final boolean isLandscape = size.x > size.y;
		final boolean needsOrientationChange = (isLandscape && getOrientation() != LinearLayout.HORIZONTAL)
				|| (!isLandscape && getOrientation() != LinearLayout.VERTICAL);

		// When the orientation already matches, neither the orientation nor the children are
		// touched.
		if(needsOrientationChange) {
			setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		}

		if(needsOrientationChange) {
			// Alters the child layout params to match the new orientation
			for(int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				// Each child gets size 0 along the new main axis and MATCH_PARENT across it. For
				// example, landscape gives width 0 and height MATCH_PARENT. Every child must
				// already have layout params.
				child.getLayoutParams().width = isLandscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
				child.getLayoutParams().height = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
				child.requestLayout();
			}
		}
	}
}
