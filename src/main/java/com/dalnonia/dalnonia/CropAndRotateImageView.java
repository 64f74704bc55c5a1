/*
 * Shows an image in the inherited renderer with a crop rectangle that the user resizes by dragging
 * four corner handles. setImageWithRect keeps the request until onLayout supplies a size.
 * applyBitmapAndRect then sizes the image slice, sets the bitmap bounds and rotation matrices, and
 * calls layoutCropRect, which zooms and pans so the selection fills the inset view area and
 * rebuilds the handle areas. Corner drags edit the view-space crop and are converted to bitmap
 * space on release, while other touches are unrotated and passed on. After a pan or zoom ends, the
 * mask stays hidden until settleCropRect runs and refits the selection.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.overlay.RecentItem;

public class CropAndRotateImageView extends DalnoniaRenderer {
    final public static String TAG = CropAndRotateImageView.class.getSimpleName();

    /**
     * Pixel size handed to setImageSlice; emptied when there is no image or no selection.
     */
    public final Rect scaledRect = new Rect();
    /**
     * Current selection in bitmap coordinates; it is also passed into layoutCropRect, which clips
     * it in place.
     */
    public final RectF selectedRect = new RectF();
    /**
     * Selection in view coordinates before the canvas rotation; dispatchDraw draws it and corner
     * drags edit it directly.
     */
    public final RectF cropRect = new RectF();
    /**
     * Area the crop is fitted into: the laid-out size inset by grabDistance on every side and
     * centered in the view.
     */
    public final RectF viewBounds = new RectF();
    public final RectF tempRect = new RectF();
    public final RectF imageRect = new RectF();
    public final Paint fillPaint = new Paint();
    public final Paint cornerPaint = new Paint();
    public final Path path = new Path();
    /**
     * Four (x, y) corner anchors in the order top-left, top-right, bottom-right, bottom-left.
     */
    public final float[] cornerPoints = new float[8];
    /**
     * Per-corner x and y scale factors, in the same order as cornerPoints, that mirror the
     * top-left mark onto the other corners.
     */
    public final float[] cornerFlips = new float[]{ 1f,  1f, -1f, 1f, -1f, -1f, 1f, -1f };
    final public int borderColor;
    final public int cornerThickness;
    final public int cornerSize;
    final public int contourThickness;
    final public int grabDistance;
    /**
     * True from the end of a pan or zoom until settleCropRect runs; while it is set, the dimming
     * mask is not drawn.
     */
    public boolean needsSettle = false;
    public long settleStartTime = 0l;

    /**
     * Touch areas in screen coordinates, ordered top-left, top-right, bottom-left, bottom-right,
     * which is the order that activeHandle uses.
     */
    final public RectF[] cornerHandles = new RectF[4];
    public boolean dragging = false;
    public int activeHandle = 0;
    final public PointF touchDownPoint = new PointF();
    final public RectF cropRectAtTouchDown = new RectF();
    final public RectF bitmapBounds = new RectF();
    public float angleDegrees = 0f;
    /**
     * rotateMatrix turns about the view center to place handles on screen, and its inverse maps
     * touches back. unrotateMatrix undoes the rotation about the origin, so it changes only the
     * direction of a drag delta.
     */
    public final Matrix rotateMatrix = new Matrix();
    public final Matrix inverseRotateMatrix = new Matrix();
    public final Matrix unrotateMatrix = new Matrix();
    public final float[] tmpPoint = new float[2];
    /**
     * Zero until the first onLayout; setImageWithRect defers applying the image while either value
     * is zero.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * Last requested image and selection; onLayout reapplies them on every layout.
     */
    public RecentItem pendingBitmap = null;
    public Rect pendingRect = null;

    public RecentItem originalDalnoniaBitmap;

    /**
     * Reads the border color from the styleable, defaulting to opaque black, and recycles the
     * TypedArray in finally even if reading fails. Corner sizes and the grab distance come from
     * dimension resources in pixels.
     */
    public CropAndRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CropAndRotateImageView, 0, 0);
        typedArray.toString();
        try {
            borderColor = typedArray.getInt(R.styleable.CropAndRotateImageView_cropBorderColor, 0xFF000000);
        } finally {
            typedArray.recycle();
        }

        super.setEmbeddedMode(true);

        cornerThickness = context.getResources().getDimensionPixelSize(R.dimen.crop_and_rotate_corners_tickness);
        cornerSize = context.getResources().getDimensionPixelSize(R.dimen.crop_and_rotate_corner_size);
        contourThickness = context.getResources().getDimensionPixelSize(R.dimen.crop_and_rotate_corner_contour_tickness);
        grabDistance = context.getResources().getDimensionPixelSize(R.dimen.crop_and_rotate_corner_grab_distance);
        for (int i = 0; i < cornerHandles.length; i++)
            cornerHandles[i] = new RectF();

        setUseClipRegionWhenDrawing(true);
    }

    /**
     * Rounds x and clamps it to [0, current bitmap width]; with a width of 100, -3.4 gives 0 and
     * 120.6 gives 100.
     */
    public final int clampX(float x) {
        return Math.min(Math.max(0, Math.round(x)), getCurrentBitmapRect().width());
    }

    public final int clampY(float y) {
        return Math.min(Math.max(0, Math.round(y)), getCurrentBitmapRect().height());
    }

    /**
     * Fits a bitmap-space selection into viewBounds by zooming and then panning, then places the
     * corner touch areas. rect is clipped to bitmapBounds in place, and it is replaced with the
     * whole bitmap when the two do not overlap at all.
     */
    public final void layoutCropRect(final RectF rect) {
        float left, top;
        if (angleDegrees != 0f && angleDegrees != -180f) {
            // Sideways rotation swaps the available width and height
            left = (getWidth() - (float) viewWidth) / 2f + grabDistance;
            top = (getHeight() - viewHeight) / 2f + grabDistance;
            viewBounds.set(top, left, viewHeight - 2 * grabDistance + top, viewWidth - 2 * grabDistance + left);
        } else {
            left = (getWidth() - (float) viewWidth) / 2f + grabDistance;
            top = (getHeight() - viewHeight) / 2f + grabDistance;
            // For a 1080x1920 layout in a view of the same size with grabDistance 48, this gives
            // (48, 48, 1032, 1872).
            viewBounds.set(left, top, viewWidth - 2 * grabDistance + left, viewHeight - 2 * grabDistance + top);
        }

        // RectF.intersect shrinks rect to the overlap, and it returns false without changing rect
        // when there is no overlap.
        if(!rect.intersect(bitmapBounds))
            rect.set(bitmapBounds);
        imageRect.set(rect);
        mapBitmapRectToView(cropRect, imageRect);

        // Zoom multiplier that makes the crop just fit its tighter dimension: a 492x600 crop in a
        // 984x1824 area gives min(2.0, 3.04) = 2.0.
        float ms = Math.min(viewBounds.width() / cropRect.width(), viewBounds.height() / cropRect.height());
        float tmpcx = cropRect.centerX(), tmpcy = cropRect.centerY();

        // The zoom is centered on the crop. onSettleRequested runs settleCropRect, which returns
        // at once unless a settle is pending and clears that flag before calling back here, so
        // this nests at most one level.
        scaleFocus.set(tmpcx, tmpcy);
        applyScale(scaleFactor *= ms);
        onSettleRequested();
        invalidate();

        // Move the crop rect to the center of viewBounds
        tempRect.set(rect);
        mapBitmapRectToView(cropRect, tempRect);
        // rminx and rminy are where the crop's top-left corner must sit to be centered in
        // viewBounds; rdx and rdy are how far off it is, in view pixels.
        float rminx = viewBounds.left + (viewBounds.width() - cropRect.width()) / 2f;
        float rminy = viewBounds.top + (viewBounds.height() - cropRect.height()) / 2f;
        float rdx = cropRect.left - rminx;
        float rdy = cropRect.top - rminy;

        // Converts the view-pixel offset to visibleRect units by the ratio of visible width to
        // view width: 100 px in a 1080 px view showing 540 units becomes 50.
        rdx = rdx / getWidth() * visibleRect.width();
        rdy = rdy / getHeight() * visibleRect.height();
        float dx, dy;
        // The pan is limited so that visibleRect stays inside contentBounds; if only 30 units
        // remain on the right, a requested 50 becomes 30.
        dx = Math.max(Math.min(rdx, contentBounds.right - visibleRect.right), -(visibleRect.left - contentBounds.left));
        dy = Math.max(Math.min(rdy, contentBounds.bottom - visibleRect.bottom), -(visibleRect.top - contentBounds.top));
        visibleRect.offset(dx, dy);
        applyScale(scaleFactor);
        invalidate();

        tempRect.set(rect);
        mapBitmapRectToView(cropRect, tempRect);
        // Each handle reaches cornerSize outside its corner and twice grabDistance inside it.
        float handleTouchSize = 2 * grabDistance;
        cornerHandles[0].set(
                cropRect.left - cornerSize, cropRect.top - cornerSize,
                cropRect.left + handleTouchSize, cropRect.top + handleTouchSize);
        cornerHandles[1].set(
                cropRect.right - handleTouchSize, cropRect.top - cornerSize,
                cropRect.right + cornerSize, cropRect.top + handleTouchSize);
        cornerHandles[2].set(
                cropRect.left - cornerSize, cropRect.bottom - handleTouchSize,
                cropRect.left + handleTouchSize, cropRect.bottom + cornerSize);
        cornerHandles[3].set(
                cropRect.right - handleTouchSize, cropRect.bottom - handleTouchSize,
                cropRect.right + cornerSize, cropRect.bottom + cornerSize);
        // Handles are rotated into screen space because onTouch tests raw touch coordinates
        // against them.
        for (RectF cornerHandle : cornerHandles)
            rotateMatrix.mapRect(cornerHandle);
        invalidate();
    }

    /**
     * A null bitmap clears the screenshot and the selection; a null rect with a bitmap means the
     * whole bitmap. An empty selection empties scaledRect and selectedRect instead of laying
     * anything out.
     */
    public final void applyBitmapAndRect(final RecentItem bitmap, final Rect rect) {
        if (bitmap == null) {
            super.setCurrentScreenshot(null);
        } else {
            // compareboth is true when the bitmap is narrower than the view. In that case width is
            // widened to the view's aspect at the bitmap's height; otherwise height is extended at
            // the bitmap's width.
            boolean compareboth = (float) bitmap.width / (float) bitmap.height < (float) getWidth() / (float) getHeight();
            float width = compareboth ? (int) ((float) bitmap.height / (float) getHeight() * (float) getWidth()) : bitmap.width;
            float height = !compareboth ? (int) ((float) bitmap.width * (float) getHeight() / (float) getWidth()) : bitmap.height;

            float w1 = compareboth ? (float) getHeight() * (float) bitmap.width / (float) bitmap.height : (float) getWidth();
            float h1 = !compareboth ? (float) getWidth() * (float) bitmap.height / (float) bitmap.width : (float) getHeight();
            // w1 x h1 is the bitmap fitted into the view, so one of maxscale and minscale is 1,
            // and the chosen one is the leftover ratio on the free axis.
            float maxscale = (float) getWidth() / w1;
            float minscale = (float) getHeight() / h1;
            float mScaleFactor = (compareboth ? maxscale : minscale) * 2f;

            // Trace: a 1000x2000 bitmap in a 1080x1920 layout gives compareboth true, width 1125,
            // height 2000, w1 960, maxscale 1.125 and factor 2.25. Times 1920/1080 that is 4.0, so
            // scaledRect is 4500x8000.
            mScaleFactor *= (float) Math.max(viewWidth, viewHeight) / (float) Math.min(viewWidth, viewHeight);
            width *= mScaleFactor;
            height *= mScaleFactor;
            scaledRect.set(0, 0, Math.round(width), Math.round(height));
            setImageSlice(bitmap, scaledRect, null);
            String logStr = "setImageSlice mRect = " + scaledRect + " w = " + getWidth() + " h = " + getHeight() + " width = " + width
                    + " height = " + height
                    + " bm.w = " + bitmap.width + " bm.h = " + bitmap.height;
        }
        Rect localRect = rect == null && bitmap != null ? new Rect(0, 0, bitmap.width, bitmap.height) : rect;
        if (localRect != null && bitmap != null && !localRect.isEmpty()) {
            selectedRect.set(localRect);
            bitmapBounds.set(0, 0, bitmap.width, bitmap.height);

            // The matrices are rebuilt here because they depend on the view size and the current
            // angle.
            rotateMatrix.reset();
            rotateMatrix.setRotate(angleDegrees, getWidth() / 2f, getHeight() / 2f);
            rotateMatrix.invert(inverseRotateMatrix);
            unrotateMatrix.reset();
            unrotateMatrix.setRotate(angleDegrees, 0f, 0f);
            unrotateMatrix.invert(unrotateMatrix);

            layoutCropRect(selectedRect);
        } else {
            scaledRect.setEmpty();
            selectedRect.setEmpty();
        }
    }

    /**
     * Draws over the renderer's output in the rotated frame: the dimming mask, the crop border and
     * four corner marks.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.save();
        canvas.rotate(angleDegrees, getWidth() / 2f, getHeight() / 2f);

        if( !needsSettle ) {
            int COver = 191; // Mask fades in to about 75% opacity
            long now = System.currentTimeMillis();
            // The mask fades in over 300 ms after a settle, invalidating each frame until then;
            // 150 ms in, alpha is 191 * 150 / 300 = 95.
            if( now - settleStartTime < 300 ) {
                COver = (int) ((float) COver * (now - settleStartTime) / 300f);
                invalidate();
            }

            fillPaint.setColor(0x00FFFFFF | (COver << 24));
            fillPaint.setStyle(Paint.Style.FILL);
            path.reset();
            path.moveTo(0, 0);
            path.lineTo(getWidth(), 0);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
            path.close();
            path.moveTo(cropRect.left, cropRect.top);
            path.lineTo(cropRect.right, cropRect.top);
            path.lineTo(cropRect.right, cropRect.bottom);
            path.lineTo(cropRect.left, cropRect.bottom);
            path.close();
            // Even-odd filling of the view rect together with the crop rect shades only the area
            // outside the crop.
            path.setFillType(Path.FillType.EVEN_ODD);
            canvas.drawPath(path, fillPaint);
        }

        fillPaint.setColor(borderColor);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(contourThickness);

        canvas.drawRect(cropRect, fillPaint);
        fillPaint.setStyle(Paint.Style.FILL);

        cornerPaint.setColor(0x7FFFFFFF);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(contourThickness);

        // Anchors sit cornerThickness outside the crop, so the marks frame the border rather than
        // covering it.
        cornerPoints[0] = cornerPoints[6] = cropRect.left - cornerThickness;
        cornerPoints[2] = cornerPoints[4] = cropRect.right + cornerThickness;
        cornerPoints[1] = cornerPoints[3] = cropRect.top - cornerThickness;
        cornerPoints[5] = cornerPoints[7] = cropRect.bottom + cornerThickness;
        for (int i = 0; i < cornerPoints.length / 2; i++) {
            // Traces an L for the top-left corner, with arms cornerSize long and cornerThickness
            // wide and a beveled inner corner; the relative moves sum to zero, so it closes on its
            // start. Each mark is filled with the border color and outlined in translucent white.
            path.reset();
            path.moveTo(cornerPoints[2 * i], cornerPoints[2 * i + 1]);
            path.rLineTo(0, cornerSize);
            path.rLineTo(cornerThickness, 0f);
            path.rLineTo(0, -(cornerSize - 2 * cornerThickness));
            path.rLineTo(cornerThickness, -cornerThickness);
            path.rLineTo(cornerSize - 2 * cornerThickness, 0);
            path.rLineTo(0, -cornerThickness);
            path.rLineTo(-cornerSize, 0);
            path.close();
            canvas.save();
            // Mirror the top-left corner shape onto each corner
            canvas.scale(cornerFlips[2 * i], cornerFlips[2 * i + 1], cornerPoints[2 * i], cornerPoints[2 * i + 1]);
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, cornerPaint);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Does nothing unless a settle is pending. It restarts the mask fade, and if the bitmap-space
     * crop extends past the bitmap it pans by each overflow, so a left edge at -20 gives panBy(20,
     * 0). Otherwise it takes the clipped crop as the selection, and in both cases it lays the
     * selection out again.
     */
    public final void settleCropRect() {
        if( !needsSettle ) return;
        needsSettle = false;
        settleStartTime = System.currentTimeMillis();
        mapViewRectToBitmap(imageRect, cropRect);
        tempRect.set(imageRect);
        tempRect.intersect(bitmapBounds);
        if( !bitmapBounds.contains(imageRect)) {
            if( imageRect.left < bitmapBounds.left )
                panBy(-imageRect.left, 0);
            if( imageRect.top < bitmapBounds.top )
                panBy(0, -imageRect.top);
            if( imageRect.right > bitmapBounds.right )
                panBy(bitmapBounds.right - imageRect.right, 0);
            if( imageRect.bottom > bitmapBounds.bottom )
                panBy(0, bitmapBounds.bottom - imageRect.bottom);
            mapViewRectToBitmap(selectedRect, cropRect);
        } else {
            selectedRect.set(tempRect);
        }
        layoutCropRect(selectedRect);
        invalidate();
    }

    /**
     * Resets the rotation to zero and keeps the request, so every later layout reapplies it.
     */
    public void setImageWithRect(RecentItem bitmap, Rect rect) {
        angleDegrees = 0f;
        rotateMatrix.reset();
        unrotateMatrix.reset();
        pendingBitmap = bitmap;
        pendingRect = rect;
        // Applied later from onLayout when not laid out yet
        if( viewWidth != 0 && viewHeight != 0) {
            applyBitmapAndRect(bitmap, rect);
        }
    }

    @Override
    public boolean isCropEnabled() {
        return false;
    }

    /**
     * Each layout records the new size and reapplies the last requested image, refitting the crop
     * to it.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = right - left;
        viewHeight = bottom - top;
        applyBitmapAndRect(pendingBitmap, pendingRect);
    }

    /**
     * Corner drags are handled and consumed here. Every other event has its coordinates mapped
     * through inverseRotateMatrix in place and goes to the renderer; pointer-down and pointer-up
     * actions match no case and take that path too.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Handles are tested in index order, so where they overlap on a small crop the lowest
            // index wins.
            for (int i = 0; i < cornerHandles.length; i++) {
                if( cornerHandles[i].contains(event.getX(), event.getY()) ) {
                    dragging = true;
                    touchDownPoint.set(event.getX(), event.getY());
                    cropRectAtTouchDown.set(cropRect);
                    activeHandle = i;
                    return true;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging)
                break;
            // The delta is measured from the touch-down point and applied to the snapshot, so each
            // move recomputes the edges from where the drag began.
            tmpPoint[0] = event.getX() - touchDownPoint.x;
            tmpPoint[1] = event.getY() - touchDownPoint.y;
            // Bring the drag delta into the unrotated crop space
            unrotateMatrix.mapPoints(tmpPoint);

            float left = cropRectAtTouchDown.left, top = cropRectAtTouchDown.top,
                    right = cropRectAtTouchDown.right, bottom = cropRectAtTouchDown.bottom;
            switch (activeHandle) {
            case 0:
                top += tmpPoint[1];
                left += tmpPoint[0];
                break;
            case 1:
                right += tmpPoint[0];
                top += tmpPoint[1];
                break;
            case 2:
                left += tmpPoint[0];
                bottom += tmpPoint[1];
                break;
            case 3:
                right += tmpPoint[0];
                bottom += tmpPoint[1];
                break;
            }
            // An edge is accepted only if it keeps the crop size positive against the current
            // opposite edge and stays inside viewBounds. Otherwise it keeps its last value rather
            // than clamping, so a fast drag past a limit can stop short of it.
            if (cropRect.right - left > 0 && left >= viewBounds.left)
                    cropRect.left = left;
            if (cropRect.bottom - top > 0 && top >= viewBounds.top)
                    cropRect.top = top;
            if (right - cropRect.left > 0 && right <= viewBounds.right)
                    cropRect.right = right;
            if (bottom - cropRect.top > 0 && bottom <= viewBounds.bottom)
                    cropRect.bottom = bottom;
            invalidate();
            return true;
        // On release, the edited crop becomes the bitmap-space selection and is laid out again,
        // which zooms to fit it.
        case MotionEvent.ACTION_UP:
            if (dragging) {
                mapViewRectToBitmap(selectedRect, cropRect);
                layoutCropRect(selectedRect);
                dragging = false;
                return true;
            }
            break;
        // Cancel ends the drag without converting the edited crop or laying it out again.
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                dragging = false;
                return true;
            }
        }
        // Events not consumed above reach this point, including moves made without a drag.
        tmpPoint[0] = event.getX();
        tmpPoint[1] = event.getY();
        inverseRotateMatrix.mapPoints(tmpPoint);
        event.setLocation(tmpPoint[0], tmpPoint[1]);

        return super.onTouch(v, event);
    }

    /**
     * Refreshes selectedRect from the view crop, then returns a new integer rect rounded and
     * clamped to the current bitmap rect.
     */
    public Rect getSelectedRect() {
        mapViewRectToBitmap(selectedRect, cropRect);
        return new Rect(clampX(selectedRect.left), clampY(selectedRect.top),
                clampX(selectedRect.right), clampY(selectedRect.bottom));
    }

    /**
     * Returns the selectedRect field itself, so later calls overwrite it and any change the caller
     * makes alters the view's selection.
     */
    public RectF getSelectedRectF() {
        mapViewRectToBitmap(selectedRect, cropRect);
        return selectedRect;
    }

    public float getAngleDegrees() {
        return angleDegrees;
    }

    public RecentItem getOriginalDalnoniaBitmap() {
        return originalDalnoniaBitmap;
    }

    public void setOriginalDalnoniaBitmap(RecentItem bitmap) {
        originalDalnoniaBitmap = bitmap;
    }

    /**
     * Both end callbacks only mark a settle as pending and redraw; the settle itself runs from
     * onUpdateCrop or onSettleRequested.
     */
    @Override
    public void onGestureEnded() {
        needsSettle = true;
        invalidate();
    }

    @Override
    public void onUpdateCrop() {
        settleCropRect();
    }

    @Override
    public void onSettleRequested() {
        settleCropRect();
    }

    @Override
    public void onTransformEnded() {
        needsSettle = true;
        invalidate();
    }

}
