/*
 * A text view holding an optional one-shot Runnable that onDraw runs after drawing and then drops;
 * setting a callback again re-arms it for the next draw.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * A TextView that runs a callback once, on the first onDraw after the callback is set.
 */
public class TextViewWithFirstOnDrawCallback extends androidx.appcompat.widget.AppCompatTextView {
    /**
     * Public, so assigning it directly has the same effect as the setter.
     */
    public Runnable onDrawCallback;

    public TextViewWithFirstOnDrawCallback(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawCallback(Runnable callback) {
        this.onDrawCallback = callback;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The text is drawn first, so the callback runs after this frame's content is rendered.
        super.onDraw(canvas);
        // The callback is cleared before it runs, so later draws do not run it again.
        Runnable callback = onDrawCallback;
        if (callback != null) {
            onDrawCallback = null;
            callback.run();
        }
    }
}
