/*
 * Image view that shows the lettering drawable from construction on, with plain AppCompatImageView
 * touch handling.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Displays the lettering drawable needed for the app header
 */
public class AppLetteringImageView extends AppCompatImageView {
  public AppLetteringImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_dalnonia_lettering));
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override public boolean onTouchEvent(final MotionEvent event) {
    return super.onTouchEvent(event);
  }
}
