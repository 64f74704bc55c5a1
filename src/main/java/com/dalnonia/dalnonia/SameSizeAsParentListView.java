/*
 * Fills the height offered by its parent instead of wrapping its rows.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SameSizeAsParentListView extends ListView {
    public static final String TAG = SameSizeAsParentListView.class.getSimpleName();

    public SameSizeAsParentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the low 16 bits of the spec as the size and sets EXACTLY, so AT_MOST 1200 becomes
        // EXACTLY 1200.
        heightMeasureSpec = (heightMeasureSpec & 0xffff)
                | MeasureSpec.EXACTLY;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
