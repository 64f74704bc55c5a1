/*
 * Sizes itself to the height of the first child of the window's root view, scaled by HEIGHT_RATIO,
 * which is 1. onMeasure forces that height as an exact spec on every pass. onLayout posts a
 * remeasure with the first child's width and height, plus a layout request, whenever the laid-out
 * height still differs.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * ConstraintLayout that takes the height of the first child of its root view.
 */
public class SameHeightAsRootsFirtChildConstraintLayout extends ConstraintLayout {
    public static final float HEIGHT_RATIO = 1.0f;

    public SameHeightAsRootsFirtChildConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Without a View parent there is no root to follow, so the layout stays as measured.
        if (!(getParent() instanceof View)) return;
        View view = ((View) getParent()).getRootView();
        final View firstChild = ((ViewGroup) view).getChildAt(0);
        if (getMeasuredHeight() != Math.round(firstChild.getHeight() * HEIGHT_RATIO)) {
            post(() -> {
                        int parentHeight = Math.round(firstChild.getHeight() * HEIGHT_RATIO);
                        int parentWidth = firstChild.getWidth();
                        measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec
                                        .EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec
                                        .EXACTLY));
                        requestLayout();
                    }
            );
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getParent() instanceof View) {
            // Example: a first child 1800 px tall yields an EXACTLY spec of 1800; the width spec
            // passes through unchanged.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.round(((ViewGroup) ((View) getParent()).getRootView()).getChildAt
                            (0).getMeasuredHeight() * HEIGHT_RATIO), View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
