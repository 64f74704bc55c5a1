/*
 * Shows the FrameShapeAdapter items as one horizontally scrolling row whose height fits a shape
 * preview plus padding and a selection icon. The constructor reads two XML attributes, builds the
 * layout manager and adapter, and reads the padding and icon sizes that onMeasure later uses. The
 * preview size comes from the attribute or, when absent, from Preferences. setOnChangesListener
 * and setPipSize act on the adapter and on the attached item views respectively.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.overlay.Preferences;
import app.overlay.FrameShapeAdapter;

public class FrameShapeListView extends RecyclerView
{
    /**
     * Holds -1 when the shapePreviewSize attribute was not set.
     */
    public final int previewSize;
    public final int itemPadding;
    public final int selectionIconSize;

    /**
     * The listener is stored on the adapter, replacing any earlier one; with no adapter set the
     * call does nothing.
     */
    public void setOnChangesListener(Runnable onChangesListener)
    {
        final FrameShapeAdapter adapter = (FrameShapeAdapter) getAdapter();
        if (adapter != null)
        {
            adapter.onSelectionChanged = onChangesListener;
        }
    }

    public FrameShapeListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        final boolean supportsFreeSelection;
        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FrameShapeListView,
                0, 0);
        try
        {
            // Free selection defaults to true, preview size to -1 meaning unset.
            supportsFreeSelection = array.getBoolean(R.styleable.FrameShapeListView_shapeSupportsFreeSelection, true);
            previewSize = array.getDimensionPixelSize(R.styleable.FrameShapeListView_shapePreviewSize, -1);
        }
        finally
        {
            array.recycle();
        }
        // One span in horizontal orientation gives a single row.
        final StaggeredGridLayoutManager layoutManager =
                new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        // Gap handling is turned off before the layout manager is attached.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        setLayoutManager(layoutManager);
        // The adapter is created here, so setOnChangesListener finds it for the life of the view.
        setAdapter(new FrameShapeAdapter(context, supportsFreeSelection, previewSize));
        itemPadding = getResources().getDimensionPixelSize(R.dimen.video_shape_preview_item_padding);
        selectionIconSize = getResources()
                .getDimensionPixelSize(R.dimen.video_shape_preview_selection_icon_size);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec)
    {
        super.onMeasure(widthSpec, heightSpec);
        final int size;
        // A negative previewSize means the attribute was absent, so the camera size stored in
        // Preferences is used instead.
        if (previewSize < 0)
        {
            size = Preferences.getVidRecCamSize(getContext());
        }
        else
        {
            size = previewSize;
        }
        // Width is kept from the normal measure; with size 120, padding 8 and icon 24, the height
        // is 120 + 16 + 24 = 160.
        setMeasuredDimension(getMeasuredWidth(), size + 2 * itemPadding + selectionIconSize);
    }

    public void setPipSize(final int pipSize)
    {
        // Only children currently attached are resized; item views bound later are not touched by
        // this loop.
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            // Each item view is expected to contain a view with id shape.
            final View preview = child.findViewById(R.id.shape);
            final ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
            layoutParams.width = pipSize;
            layoutParams.height = pipSize;
            preview.setLayoutParams(layoutParams);
        }
    }
}
