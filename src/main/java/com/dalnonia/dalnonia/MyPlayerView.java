/*
 * A PlayerView that releases its player when detached and, once both fixed dimensions are set,
 * measures itself at exactly that pixel size whatever the parent asks.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;

/**
 * The type My player view.
 */
public class MyPlayerView extends PlayerView {
  /**
   * -1 means unset; both must be set for the override to apply.
   */
  public int fixedWidth = -1, fixedHeight = -1;

  /**
   * Instantiates a new My player view.
   *
   * @param context the context
   * @param attrs   the attrs
   */
  public MyPlayerView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (getPlayer() != null) {
      getPlayer().release();
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (this.fixedWidth != -1 &&
      this.fixedHeight != -1) {
      // Example: 640 and 360 force a 640×360 measurement regardless of the incoming specs.
      widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.fixedWidth, View.MeasureSpec.EXACTLY);
      heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.fixedHeight, View.MeasureSpec.EXACTLY);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
