package com.dalnonia.dalnonia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * The type My fixed size surface view.
 */
public class MyFixedSizeSurfaceView extends TextureView {
  /**
   * MATCH_PARENT marks a size as not set, so a fixed size must not be -1.
   */
  public int fixedWidth = ViewGroup.LayoutParams.MATCH_PARENT, fixedHeight = ViewGroup.LayoutParams.MATCH_PARENT;

  /**
   * Instantiates a new My fixed size surface view.
   *
   * @param context the context
   * @param attrs   the attrs
   */
  public MyFixedSizeSurfaceView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Both sizes must be set. With only one set, the parent's specs are used unchanged.
    if (this.fixedWidth != ViewGroup.LayoutParams.MATCH_PARENT &&
      this.fixedHeight != ViewGroup.LayoutParams.MATCH_PARENT) {
      widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.fixedWidth, View.MeasureSpec.EXACTLY);
      heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.fixedHeight, View.MeasureSpec.EXACTLY);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
