/*
 * ConstraintLayout that shows its touch listener every event before the children see it; when the
 * listener returns true during interception, the layout takes the gesture from its children.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class FTMainWrapperWithSwipeGestureDetector extends ConstraintLayout {

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        return
                (touchListener != null && touchListener.onTouch(this, event))
                || super.onInterceptTouchEvent(event);
    }

    /**
     * Keeps its own reference because View has no public getter for the registered listener.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        super.setOnTouchListener(listener);
        this.touchListener = listener;
    }

    public OnTouchListener touchListener = null;

    public FTMainWrapperWithSwipeGestureDetector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
