/*
 * Every change of page, slice, pan or zoom ends in visibleRect. clampVisibleRect keeps visibleRect
 * inside contentBounds, and updateTransform turns it into the bitmapToView and viewToBitmap
 * matrices used for drawing, hit testing and reports to OnRenderListener. Touch events go through
 * onTouch to a GestureDetector and a ScaleGestureDetector, whose listeners call onScrollBy,
 * startFling, onPinch, onTapUp and onLongPressAt. A long press starts a selection stroke,
 * collected in bitmap coordinates and turned into selected text blocks on release. renderLock
 * guards the page, recognized text and selection lists that dispatchDraw reads, and resetTransform
 * waits for onLayout when the view has no size yet.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.overlay.FlingAnimation;
import app.overlay.PreviewCallbacks;
import app.overlay.Preferences;
import app.overlay.RecentItem;
import app.overlay.ScreenLayout;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shows one page (a capture's bitmap or a slice of a RecentItem) that the user can pan, zoom and
 * fling, and on which recognized text can be selected with a long press and a drag.
 *
 * Three coordinate spaces are used: bitmap pixels of the page, content coordinates (bitmap
 * pixels moved by bitmapOffset, the space of contentBounds and visibleRect) and view pixels.
 * visibleRect is the part of the content shown; it always has the view's aspect ratio and fills
 * the whole view.
 */
public class DalnoniaRenderer extends View implements View.OnTouchListener {
    public static final String TAG = DalnoniaRenderer.class.getSimpleName();

    // Zoom limits, relative to the page fitting the view.
    public static final float MAX_SCALE = 8f;
    /**
     * Example for the fling argument: a velocity of 1000 content units per second is passed on as
     * 1000 / (2 × 0.5) = 1000.
     */
    public static final float FLING_DURATION_SEC = 0.5f;
    /**
     * Delay between the end of a pan or pinch and onSettleRequested; a new touch down cancels it.
     */
    public static final long SETTLE_DELAY_MS = 150L;

    /**
     * Receives the single taps on the page, in bitmap coordinates.
     */
    public interface TapListener {
        void onTap(float x, float y);
    }

    /**
     * Follows what the user does with the page. onTap gets bitmap coordinates and returns true
     * when it consumed the tap.
     */
    public interface OnRenderListener {
        boolean onTap(float x, float y);

        void onViewportChanged(int width, int height);

        void onUserTouchChanged(boolean touching);

        void onCenterScaleChanged(RectF visible, Matrix bitmapToView);
    }

    /**
     * Told each time the text selection changes; the text is empty once nothing is selected.
     */
    public interface OnTextActionsListener {
        void onTextSelectionChanged(DalnoniaRenderer renderer, String selectedText);
    }

    /**
     * Changed under renderLock; dispatchDraw reads it once into a local before using it.
     */
    public RecentItem screenshot = null;
    /**
     * Slice of the page being shown, in bitmap pixels; empty when no page is set.
     */
    public final Rect currentBitmapRect = new Rect();
    /**
     * Area that visibleRect may cover, in content coordinates; it equals the slice unless
     * setImageSlice set a larger logical area.
     */
    public final RectF contentBounds = new RectF();
    public final RectF visibleRect = new RectF();
    /**
     * Added to bitmap pixels to get content coordinates; it is nonzero only after setImageSlice
     * centres a slice in a logical area.
     */
    public final PointF bitmapOffset = new PointF();
    // Size of visibleRect when the slice fits the view, i.e. at scale 1.
    public final PointF fitSize = new PointF();
    /**
     * View point that stays fixed on screen while zooming; resetTransform puts it at the centre of
     * the view.
     */
    public final PointF scaleFocus = new PointF();
    /**
     * The zoom shown, relative to the slice fitting the view; read back from visibleRect.
     */
    public float scale = 1f;
    /**
     * The zoom last asked for through applyScale; gestures multiply it.
     */
    public float scaleFactor = 1f;

    /**
     * Rebuilt by updateTransform: content to view, bitmap to view (offset first, then
     * contentToView), and the inverse of bitmapToView.
     */
    public final Matrix contentToView = new Matrix();
    public final Matrix bitmapToView = new Matrix();
    public final Matrix viewToBitmap = new Matrix();
    public final RectF viewRect = new RectF();

    /**
     * When true, setCurrentScreenshot does not register this view with the page's editTracker.
     */
    public boolean embeddedMode = false;
    public boolean touchEnabled = true;
    /**
     * When true, drawing is clipped to the mapped slice, so page pixels outside currentBitmapRect
     * stay hidden.
     */
    public boolean useClipRegion = false;
    /**
     * Set when resetTransform runs with no size or no slice; onLayout then runs it again.
     */
    public boolean transformPending = false;
    public boolean renderStopped = false;

    /**
     * A new touch down clears the gesture flags. flinging also stops a release from being handled
     * as the end of a pan.
     */
    public boolean flinging = false;
    public boolean moving = false;
    public boolean scaling = false;
    public boolean selecting = false;
    public boolean userTouching = false;
    /**
     * True while renderToStream is writing the page.
     */
    public boolean processing = false;

    /**
     * Guards the page, the recognized text and the selection lists. Methods call invalidate and
     * the listeners only after they unlock.
     */
    public final Lock renderLock = new ReentrantLock();
    /**
     * Points, in bitmap coordinates, of the selection stroke being drawn; empty when no selection
     * gesture is running.
     */
    public final List<PointF> pendingStrokes = new ArrayList<>();

    public ScreenInfoProto$RecognizedText recognizedText = null;
    /**
     * Holds leaf blocks (blocks without components) only; selectTouched adds each block once.
     */
    public final List<ScreenInfoProto$TextBlock> selectedBlocks = new ArrayList<>();

    public OnRenderListener renderListener = null;
    public TapListener tapListener = null;
    public OnTextActionsListener textActionsListener = null;

    /**
     * Main-thread handler for fling steps and the settle callback; stopRendering removes
     * everything posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both detectors are created on the first touch in onTouch.
     */
    public GestureDetector gestureDetector = null;
    public ScaleGestureDetector scaleDetector = null;
    /**
     * A single instance, so removeCallbacks can find and cancel a pending settle.
     */
    public final Runnable settleRunnable = this::onSettleRequested;

    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch objects reused so drawing and touch handling do not allocate each time. tmpRect and
     * tmpPoint are shared, so their contents are only valid until the next mapping.
     */
    public final Path strokePath = new Path();
    public final Rect drawSrc = new Rect();
    public final RectF drawDst = new RectF();
    public final RectF tmpRect = new RectF();
    public final float[] tmpPoint = new float[2];

    public DalnoniaRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectionPaint.setColor(0x5533B5E5);
        selectionPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(0x8833B5E5);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // 12 dp converted to pixels. applySelectionStroke also uses this width to derive its hit
        // tolerance.
        strokePaint.setStrokeWidth(12 * context.getResources().getDisplayMetrics().density);
        // The view is its own touch listener, so onTouch receives every event before onTouchEvent
        // does.
        setOnTouchListener(this);
    }

    public static Handler animationHandler(DalnoniaRenderer renderer) {
        return renderer.handler;
    }

    /**
     * Takes effect on the next setCurrentScreenshot; a page that is already registered stays
     * registered.
     */
    public void setEmbeddedMode(boolean embedded) {
        this.embeddedMode = embedded;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setUseClipRegionWhenDrawing(boolean useClipRegion) {
        this.useClipRegion = useClipRegion;
    }

    public void setOnRenderListener(OnRenderListener listener) {
        this.renderListener = listener;
    }

    public void setOnTapListener(TapListener listener) {
        this.tapListener = listener;
    }

    public void setOnTextActionsListener(OnTextActionsListener listener) {
        this.textActionsListener = listener;
    }

    public RecentItem getCurrentScreenshot() {
        return screenshot;
    }

    /**
     * Shows the whole page; a renderer outside embedded mode is also redrawn by the page's editor.
     */
    public void setCurrentScreenshot(RecentItem page) {
        // The old tracker is detached regardless of embeddedMode, so a page that was registered
        // before the mode changed is still removed.
        renderLock.lock();
        try {
            if (screenshot != null && screenshot.editTracker != null) {
                screenshot.editTracker.removeRenderView(this);
            }
            screenshot = page;
            if (page == null) {
                currentBitmapRect.setEmpty();
            } else {
                // The slice starts as the whole page, from 0,0 to width by height.
                currentBitmapRect.set(0, 0, page.width, page.height);
                if (!embeddedMode && page.editTracker != null) {
                    page.editTracker.addRenderView(this);
                }
            }
            // Offset, bounds and selection belong to the old page and are reset with it;
            // recognizedText is kept.
            bitmapOffset.set(0f, 0f);
            contentBounds.set(currentBitmapRect);
            selectedBlocks.clear();
            pendingStrokes.clear();
        } finally {
            renderLock.unlock();
        }
        // Called outside the lock; resetTransform defers itself when the view has no size yet.
        resetTransform();
        invalidate();
    }

    public Rect getCurrentBitmapRect() {
        return currentBitmapRect;
    }

    /**
     * Limits the page to a slice; a null rect is the whole page. The transform is kept until
     * resetTransform.
     */
    public void setCurrentBitmapRect(Rect rect) {
        if (rect == null) {
            if (screenshot == null) {
                currentBitmapRect.setEmpty();
            } else {
                currentBitmapRect.set(0, 0, screenshot.width, screenshot.height);
            }
        } else {
            currentBitmapRect.set(rect);
        }
        // Any logical area set by setImageSlice is dropped, so the content again equals the slice.
        bitmapOffset.set(0f, 0f);
        contentBounds.set(currentBitmapRect);
        invalidate();
    }

    /**
     * Shows slice (the whole page when null) of page inside a content area of logical's size, the
     * slice centred in it, so the page can be panned beyond its edges as far as that area reaches.
     */
    public void setImageSlice(RecentItem page, Rect logical, Rect slice) {
        // Resets everything first and then narrows the slice; with a null page the view is left
        // empty.
        setCurrentScreenshot(page);
        if (page == null) {
            return;
        }
        if (slice != null) {
            currentBitmapRect.set(slice);
        }
        if (logical != null && !logical.isEmpty()) {
            contentBounds.set(logical);
            // Example: logical 0,0,1000,2000 and slice 100,100,500,500 give an offset of (500 −
            // 300, 1000 − 300) = (200, 700), which puts the slice's centre on the logical area's
            // centre.
            bitmapOffset.set(logical.exactCenterX() - currentBitmapRect.exactCenterX(),
                    logical.exactCenterY() - currentBitmapRect.exactCenterY());
        } else {
            contentBounds.set(currentBitmapRect);
        }
        resetTransform();
        invalidate();
    }

    /**
     * A null bitmap clears the page. A bitmap of the same size as the one shown keeps the zoom.
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            setCurrentScreenshot(null);
            return;
        }
        RecentItem previous = screenshot;
        // An empty visibleRect has no zoom to keep, so before the first layout every bitmap takes
        // the full reset path.
        boolean sameSize = previous != null && previous.width == bitmap.getWidth()
                && previous.height == bitmap.getHeight() && !visibleRect.isEmpty();
        if (!sameSize) {
            setCurrentScreenshot(new RecentItem(getContext(), bitmap));
            return;
        }
        // setCurrentScreenshot resets both the visible area and scaleFactor, so they are saved
        // first and written back afterwards.
        RectF keptVisible = new RectF(visibleRect);
        float keptScaleFactor = scaleFactor;
        setCurrentScreenshot(new RecentItem(getContext(), bitmap));
        visibleRect.set(keptVisible);
        scaleFactor = keptScaleFactor;
        updateTransform();
        invalidate();
    }

    public String getVideoPath() {
        RecentItem page = screenshot;
        return page == null ? null : page.pageId;
    }

    public boolean isEditable() {
        // Editable only when a page is shown and its pageId, which getVideoPath returns, is null.
        return screenshot != null && getVideoPath() == null;
    }

    public boolean hasEdits() {
        RecentItem page = screenshot;
        return page != null && page.editTracker != null && !page.editTracker.items.isEmpty();
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Whether only the current bitmap rect is drawn and exported; when false the whole page is.
     */
    public boolean isCropEnabled() {
        return true;
    }

    // Hooks for subclasses: a pan or pinch ended without a fling, a fling or reset ended, the view
    // has been still for a moment after a gesture, and the crop should follow a new transform.
    public void onGestureEnded() {
    }

    public void onTransformEnded() {
    }

    public void onSettleRequested() {
    }

    public void onUpdateCrop() {
    }

    /**
     * Calls the same two hooks, in the same order, as the end of resetZoom.
     */
    public void onFlingFinished() {
        onTransformEnded();
        onUpdateCrop();
    }

    /**
     * Fits the slice in the view at scale 1; before the first layout this waits for onLayout.
     */
    public void resetTransform() {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0 || currentBitmapRect.isEmpty()) {
            transformPending = true;
            return;
        }
        transformPending = false;
        tmpRect.set(currentBitmapRect);
        // visibleRect lives in content space, so the slice is first moved by bitmapOffset.
        tmpRect.offset(bitmapOffset.x, bitmapOffset.y);
        float viewAspect = (float) w / (float) h;
        // Example: a 1000x3000 slice in a 500x1000 view. The view aspect is 0.5 and the slice
        // ratio 0.333 is not wider, so fitSize = (3000 × 0.5, 3000) = (1500, 3000), a margin of
        // 250 on each side.
        if (tmpRect.width() / tmpRect.height() > viewAspect) {
            fitSize.set(tmpRect.width(), tmpRect.width() / viewAspect);
        } else {
            fitSize.set(tmpRect.height() * viewAspect, tmpRect.height());
        }
        visibleRect.set(tmpRect.centerX() - fitSize.x / 2f, tmpRect.centerY() - fitSize.y / 2f,
                tmpRect.centerX() + fitSize.x / 2f, tmpRect.centerY() + fitSize.y / 2f);
        scaleFactor = 1f;
        scaleFocus.set(w / 2f, h / 2f);
        clampVisibleRect();
        updateTransform();
    }

    /**
     * Stops a fling and shows the slice fitting the view again.
     */
    public void resetZoom() {
        flinging = false;
        moving = false;
        resetTransform();
        invalidate();
        onTransformEnded();
        onUpdateCrop();
    }

    /**
     * Zooms to factor times the fit scale, keeping the content under scaleFocus (view
     * coordinates) in place.
     */
    public void applyScale(float factor) {
        int w = getWidth();
        int h = getHeight();
        // Stored even when nothing can be shown yet; a later resetTransform sets it back to 1.
        scaleFactor = factor;
        if (w == 0 || h == 0 || visibleRect.isEmpty() || factor <= 0f) {
            return;
        }
        // Example: with the focus at the view centre (fx = fy = 0.5), fitSize 1500x3000 and factor
        // 2, the new visible area is 750x1500, centred on the same content point.
        float fx = scaleFocus.x / w;
        float fy = scaleFocus.y / h;
        float focusX = visibleRect.left + fx * visibleRect.width();
        float focusY = visibleRect.top + fy * visibleRect.height();
        float width = fitSize.x / factor;
        float height = fitSize.y / factor;
        visibleRect.set(focusX - fx * width, focusY - fy * height,
                focusX - fx * width + width, focusY - fy * height + height);
        // Clamping can shift the focus point when the zoomed area would leave contentBounds.
        clampVisibleRect();
        updateTransform();
        invalidate();
    }

    /**
     * Moves the content by dx, dy content units (positive shows content further right or down).
     */
    public void panBy(float dx, float dy) {
        // Clamped immediately, so a pan past the content edge stops at the edge.
        visibleRect.offset(dx, dy);
        clampVisibleRect();
        updateTransform();
        invalidate();
    }

    /**
     * Puts the top left of the visible area at x, y (content units). Returns false when the
     * content bounds moved it elsewhere.
     */
    public boolean moveTo(float x, float y) {
        visibleRect.offsetTo(x, y);
        boolean inside = clampVisibleRect();
        updateTransform();
        invalidate();
        return inside;
    }

    /**
     * Keeps visibleRect inside contentBounds, centred on an axis the content does not fill.
     * Returns true when nothing had to move.
     */
    public final boolean clampVisibleRect() {
        float dx = 0f;
        float dy = 0f;
        // When the visible area is at least as wide as the content, it is centred instead of
        // pinned to an edge. Example: content 1000 wide, visible 1500 wide at left −100 gives dx =
        // 500 − 650 = −150, so left becomes −250.
        if (visibleRect.width() >= contentBounds.width()) {
            dx = contentBounds.centerX() - visibleRect.centerX();
        } else if (visibleRect.left < contentBounds.left) {
            dx = contentBounds.left - visibleRect.left;
        } else if (visibleRect.right > contentBounds.right) {
            dx = contentBounds.right - visibleRect.right;
        }
        if (visibleRect.height() >= contentBounds.height()) {
            dy = contentBounds.centerY() - visibleRect.centerY();
        } else if (visibleRect.top < contentBounds.top) {
            dy = contentBounds.top - visibleRect.top;
        } else if (visibleRect.bottom > contentBounds.bottom) {
            dy = contentBounds.bottom - visibleRect.bottom;
        }
        visibleRect.offset(dx, dy);
        // The half-unit tolerance keeps float rounding from being reported as a move.
        return Math.abs(dx) < 0.5f && Math.abs(dy) < 0.5f;
    }

    public final void updateTransform() {
        // Until resetTransform has produced a visible area there is nothing to map.
        if (visibleRect.isEmpty()) {
            return;
        }
        viewRect.set(0f, 0f, getWidth(), getHeight());
        // FILL scales each axis on its own, but visibleRect already has the view's aspect ratio,
        // so both axes get the same scale.
        contentToView.setRectToRect(visibleRect, viewRect, Matrix.ScaleToFit.FILL);
        // Bitmap pixels are first moved by bitmapOffset into content coordinates and then mapped
        // by contentToView; postConcat keeps that order.
        bitmapToView.setTranslate(bitmapOffset.x, bitmapOffset.y);
        bitmapToView.postConcat(contentToView);
        bitmapToView.invert(viewToBitmap);
        // Example: fitSize.x of 1500 and a visible width of 750 give a scale of 2.
        scale = fitSize.x / visibleRect.width();
        if (renderListener != null) {
            renderListener.onCenterScaleChanged(visibleRect, bitmapToView);
        }
    }

    /**
     * The smallest zoom: 1, or less when the content bounds reach beyond the slice.
     */
    public final float minScale() {
        if (contentBounds.isEmpty()) {
            return 1f;
        }
        // Example: fitSize 1500x3000 and a logical area of 3000x3000 give min(1, 0.5, 1) = 0.5, so
        // the user can zoom out until the whole area fits.
        return Math.min(1f, Math.min(fitSize.x / contentBounds.width(), fitSize.y / contentBounds.height()));
    }

    public void mapBitmapRectToView(RectF dst, RectF src) {
        bitmapToView.mapRect(dst, src);
    }

    public void mapViewRectToBitmap(RectF dst, RectF src) {
        viewToBitmap.mapRect(dst, src);
    }

    /**
     * The result is left in tmpPoint, and callers read it before the next mapping.
     */
    public final void mapViewPointToBitmap(float x, float y) {
        tmpPoint[0] = x;
        tmpPoint[1] = y;
        viewToBitmap.mapPoints(tmpPoint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Also runs when an earlier resetTransform was deferred for lack of size, even if the
        // bounds did not change.
        if (changed || transformPending) {
            resetTransform();
            if (renderListener != null) {
                renderListener.onViewportChanged(right - left, bottom - top);
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The page is drawn after the children, on top of them.
        super.dispatchDraw(canvas);
        RecentItem page = screenshot;
        if (page == null || renderStopped || visibleRect.isEmpty()) {
            return;
        }
        // Held while drawing, so setters that take the same lock cannot change the page or the
        // selection in the middle of a frame.
        renderLock.lock();
        try {
            if (isCropEnabled()) {
                drawSrc.set(currentBitmapRect);
            } else {
                drawSrc.set(0, 0, page.width, page.height);
            }
            tmpRect.set(drawSrc);
            mapBitmapRectToView(drawDst, tmpRect);
            canvas.save();
            if (useClipRegion) {
                canvas.clipRect(drawDst);
            }
            // The page may change drawDst; it is only a scratch rect here.
            page.drawWithMatrix(this, canvas, Color.WHITE, drawSrc, drawDst, bitmapPaint, false, null, null, null);
            canvas.restore();
            // Drawn after restore, outside the clip, so highlights are not cut off at the slice
            // edge.
            drawSelection(canvas);
        } finally {
            renderLock.unlock();
        }
    }

    /**
     * Called from dispatchDraw with renderLock held; each block's rect, in bitmap pixels, is
     * mapped to the view.
     */
    public final void drawSelection(Canvas canvas) {
        for (ScreenInfoProto$TextBlock block : selectedBlocks) {
            ScreenInfoProto$Rect r = block.getRect();
            tmpRect.set(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
            bitmapToView.mapRect(tmpRect);
            canvas.drawRect(tmpRect, selectionPaint);
        }
        if (pendingStrokes.size() > 0) {
            // The path is rebuilt from the points on every frame because the transform may have
            // changed since the points were added.
            strokePath.reset();
            for (int i = 0; i < pendingStrokes.size(); i++) {
                PointF p = pendingStrokes.get(i);
                tmpPoint[0] = p.x;
                tmpPoint[1] = p.y;
                bitmapToView.mapPoints(tmpPoint);
                if (i == 0) {
                    strokePath.moveTo(tmpPoint[0], tmpPoint[1]);
                } else {
                    strokePath.lineTo(tmpPoint[0], tmpPoint[1]);
                }
            }
            canvas.drawPath(strokePath, strokePaint);
        }
    }

    /**
     * Stops the fling and drawing; invalidateRender draws again.
     */
    public void stopRendering() {
        renderStopped = true;
        flinging = false;
        // Removes posted fling steps and any pending settle callback, since both go through this
        // handler.
        handler.removeCallbacksAndMessages(null);
    }

    public void invalidateRender() {
        renderStopped = false;
        invalidate();
    }

    /**
     * Drops the page, its text and the listeners, so a removed page keeps nothing alive.
     */
    public void releaseResources() {
        renderLock.lock();
        try {
            if (screenshot != null && screenshot.editTracker != null) {
                screenshot.editTracker.removeRenderView(this);
            }
            screenshot = null;
            recognizedText = null;
            selectedBlocks.clear();
            pendingStrokes.clear();
        } finally {
            renderLock.unlock();
        }
        // Cleared outside the lock; touch and drawing code checks each listener for null before
        // using it.
        renderListener = null;
        tapListener = null;
        textActionsListener = null;
    }

    public void setRecognizedText(ScreenInfoProto$RecognizedText text) {
        renderLock.lock();
        try {
            recognizedText = text;
            // A new text drops the old selection, because the old blocks belong to the old text.
            selectedBlocks.clear();
        } finally {
            renderLock.unlock();
        }
        invalidate();
    }

    /**
     * The selected words in reading order: words of one line joined by spaces, lines by new
     * lines. Empty when nothing is selected.
     */
    public String getSelectedText() {
        StringBuilder text = new StringBuilder();
        renderLock.lock();
        try {
            if (recognizedText != null && !selectedBlocks.isEmpty()) {
                // A one-element array serves as a holder that the recursive helpers share and
                // update.
                appendSelected(recognizedText.getTextBlockList(), text, new Object[] { null });
            }
        } finally {
            renderLock.unlock();
        }
        return text.toString();
    }

    // lastParent[0] is the parent of the last word appended, to choose between a space and a new
    // line.
    public final void appendSelected(List<ScreenInfoProto$TextBlock> blocks, StringBuilder text, Object[] lastParent) {
        for (ScreenInfoProto$TextBlock block : blocks) {
            // Blocks with components are walked recursively; only leaf blocks are words that can
            // be selected.
            if (block.getComponentCount() > 0) {
                appendSelectedLine(block, text, lastParent);
            } else if (selectedBlocks.contains(block)) {
                // At the top level the parent is the list itself, so two selected top-level words
                // are joined by a space.
                appendWord(block, blocks, text, lastParent);
            }
        }
    }

    public final void appendSelectedLine(ScreenInfoProto$TextBlock parent, StringBuilder text, Object[] lastParent) {
        for (ScreenInfoProto$TextBlock block : parent.getComponentList()) {
            if (block.getComponentCount() > 0) {
                appendSelectedLine(block, text, lastParent);
            } else if (selectedBlocks.contains(block)) {
                appendWord(block, parent, text, lastParent);
            }
        }
    }

    public final void appendWord(ScreenInfoProto$TextBlock word, Object parent, StringBuilder text, Object[] lastParent) {
        if (text.length() > 0) {
            // Compared by identity. Example: selecting "a" and "b" in one line and "c" in the next
            // gives "a b", then a new line, then "c".
            text.append(parent == lastParent[0] ? " " : "\n");
        }
        text.append(word.getText());
        lastParent[0] = parent;
    }

    public void clearTextSelection() {
        renderLock.lock();
        try {
            selectedBlocks.clear();
            pendingStrokes.clear();
        } finally {
            renderLock.unlock();
        }
        if (textActionsListener != null) {
            textActionsListener.onTextSelectionChanged(this, "");
        }
    }

    public void invalidateSelection() {
        invalidate();
    }

    public final void addStrokePoint(float x, float y) {
        // Mapped before locking; the shared tmpPoint is then copied into a new PointF.
        mapViewPointToBitmap(x, y);
        renderLock.lock();
        try {
            pendingStrokes.add(new PointF(tmpPoint[0], tmpPoint[1]));
        } finally {
            renderLock.unlock();
        }
        invalidate();
    }

    /**
     * Adds every word the stroke passed over to the selection, then drops the stroke.
     */
    public final void applySelectionStroke() {
        renderLock.lock();
        try {
            if (recognizedText != null) {
                // Half the stroke width, in bitmap units, so a word the stroke grazes counts.
                float tolerance = strokePaint.getStrokeWidth() / 2f * visibleRect.width() / Math.max(getWidth(), 1);
                selectTouched(recognizedText.getTextBlockList(), tolerance);
            }
            pendingStrokes.clear();
        } finally {
            renderLock.unlock();
        }
        invalidate();
        if (textActionsListener != null) {
            // getSelectedText takes renderLock again; the listener is called after the lock is
            // released.
            textActionsListener.onTextSelectionChanged(this, getSelectedText());
        }
    }

    /**
     * Called with renderLock held. Blocks are only ever added here, so words selected by earlier
     * strokes stay selected.
     */
    public final void selectTouched(List<ScreenInfoProto$TextBlock> blocks, float tolerance) {
        for (ScreenInfoProto$TextBlock block : blocks) {
            if (block.getComponentCount() > 0) {
                selectTouched(block.getComponentList(), tolerance);
                continue;
            }
            ScreenInfoProto$Rect r = block.getRect();
            tmpRect.set(r.getLeft() - tolerance, r.getTop() - tolerance, r.getRight() + tolerance, r.getBottom() + tolerance);
            for (PointF p : pendingStrokes) {
                if (tmpRect.contains(p.x, p.y)) {
                    if (!selectedBlocks.contains(block)) {
                        selectedBlocks.add(block);
                    }
                    // One point inside the widened rect is enough; the rest of the stroke is not
                    // checked for this block.
                    break;
                }
            }
        }
    }

    /**
     * Writes the page to stream on a background task, as a PDF when it is very tall. crop is in
     * bitmap coordinates; null exports the current bitmap rect (the whole page when crop is
     * disabled). processing stays true until the callback is told the task ended.
     */
    public AsyncTask renderToStream(OutputStream stream, RectF crop, float factorToScale, PreviewCallbacks callback) {
        RecentItem page = screenshot;
        if (page == null) {
            return null;
        }
        Rect clip = new Rect();
        if (crop != null) {
            // Each edge is rounded to the nearest whole pixel.
            crop.round(clip);
        } else if (isCropEnabled() && !currentBitmapRect.isEmpty()) {
            clip.set(currentBitmapRect);
        } else {
            clip.set(0, 0, page.width, page.height);
        }
        ScreenLayout layout = null;
        if (recognizedText != null) {
            layout = new ScreenLayout();
            // The recognized blocks go with the export as a ScreenLayout; without recognized text
            // the layout stays null.
            layout.textBlocks = new Vector<>(recognizedText.getTextBlockList());
        }
        processing = true;
        return RecentItem.renderAsync(page, clip, factorToScale, Preferences.getJpgQuality(getContext()), stream, true,
                layout, new RenderCallbacks(this, callback));
    }

    /**
     * Clears the renderer's processing flag when the export ends, stopped or finished, and passes
     * everything on.
     */
    public static final class RenderCallbacks implements PreviewCallbacks {
        public final DalnoniaRenderer renderer;
        public final PreviewCallbacks delegate;

        public RenderCallbacks(DalnoniaRenderer renderer, PreviewCallbacks delegate) {
            this.renderer = renderer;
            this.delegate = delegate;
        }

        @Override
        public boolean isReady() {
            // Without a delegate the export is not ready; the other callbacks skip a null
            // delegate.
            return delegate != null && delegate.isReady();
        }

        @Override
        public void onStart() {
            renderer.processing = false;
            if (delegate != null) {
                delegate.onStart();
            }
        }

        @Override
        public void onFinish() {
            renderer.processing = false;
            if (delegate != null) {
                delegate.onFinish();
            }
        }

        @Override
        public void onProgress(int progress) {
            if (delegate != null) {
                delegate.onProgress(progress);
            }
        }
    }

    /**
     * Only changes are reported, so repeated calls with the same state notify nothing.
     */
    public final void setUserTouching(boolean touching) {
        if (userTouching == touching) {
            return;
        }
        userTouching = touching;
        if (renderListener != null) {
            renderListener.onUserTouchChanged(touching);
        }
    }

    /**
     * Pans, pinches, flings and text selection. The user-touch state is reported only when the
     * page keeps the gesture (zoomed in, two fingers or selecting), so a pager around an unzoomed
     * page can still be swiped.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the event go elsewhere when touch is off or no page is shown.
        if (!touchEnabled || screenshot == null) {
            return false;
        }
        if (gestureDetector == null) {
            // Created on first touch, on the UI thread, as the detectors need a looper.
            gestureDetector = new GestureDetector(getContext(), new GestureListener(this));
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener(this));
        }
        int action = event.getActionMasked();
        // A new touch stops a running fling through the flags and cancels any pending settle
        // callback.
        if (action == MotionEvent.ACTION_DOWN) {
            flinging = false;
            moving = false;
            scaling = false;
            selecting = false;
            handler.removeCallbacks(settleRunnable);
            if (scale > 1.01f) {
                setUserTouching(true);
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            setUserTouching(true);
        }
        // While selecting, moves only extend the stroke and skip both detectors, so the page does
        // not pan.
        if (selecting && action == MotionEvent.ACTION_MOVE) {
            addStrokePoint(event.getX(), event.getY());
            return true;
        }
        // The scale detector runs first, so scaling is already set when the gesture detector's
        // scroll callback checks it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A cancelled selection throws the stroke away instead of selecting words.
            if (selecting) {
                selecting = false;
                if (action == MotionEvent.ACTION_UP) {
                    applySelectionStroke();
                } else {
                    pendingStrokes.clear();
                    invalidate();
                }
            } else if (!flinging && (moving || scaling)) {
                moving = false;
                onGestureEnded();
                handler.postDelayed(settleRunnable, SETTLE_DELAY_MS);
            }
            // Cleared on release, so the next single-finger scroll is not blocked.
            scaling = false;
            setUserTouching(false);
        }
        // The event is always consumed once handling starts here.
        return true;
    }

    public final void onTapUp(float x, float y) {
        mapViewPointToBitmap(x, y);
        float bx = tmpPoint[0];
        float by = tmpPoint[1];
        // The render listener has first claim on a tap. Otherwise the tap listener takes it, and
        // only when neither exists does a tap clear the selection.
        if (renderListener != null && renderListener.onTap(bx, by)) {
            return;
        }
        if (tapListener != null) {
            tapListener.onTap(bx, by);
        } else if (!selectedBlocks.isEmpty()) {
            clearTextSelection();
            // clearTextSelection does not redraw, so the redraw is asked for here.
            invalidateSelection();
        }
    }

    public final void onLongPressAt(float x, float y) {
        // Ignored when there is no recognized text or while a pinch is running.
        if (recognizedText == null || recognizedText.getTextBlockCount() == 0 || scaling) {
            return;
        }
        selecting = true;
        renderLock.lock();
        try {
            pendingStrokes.clear();
        } finally {
            renderLock.unlock();
        }
        // Claims the gesture so that a surrounding pager does not take the drag.
        setUserTouching(true);
        addStrokePoint(x, y);
    }

    public final void onScrollBy(float distanceX, float distanceY) {
        if (selecting || scaling || getWidth() == 0) {
            return;
        }
        // k converts view pixels to content units. Example: visible width 1500 in a 500 px view
        // gives k = 3, so a 10 px drag pans 30 units.
        float k = visibleRect.width() / getWidth();
        moving = true;
        panBy(distanceX * k, distanceY * k);
    }

    /**
     * Flings along the faster axis only; the motion slows down evenly to a stop after
     * FLING_DURATION_SEC.
     */
    public final boolean startFling(float velocityX, float velocityY) {
        if (selecting || scaling || getWidth() == 0) {
            return false;
        }
        float k = visibleRect.width() / getWidth();
        float vx = velocityX * k;
        float vy = velocityY * k;
        // Example: velocities of (800, −300) keep only x, at 800.
        if (Math.abs(vx) >= Math.abs(vy)) {
            vy = 0f;
        } else {
            vx = 0f;
        }
        float v = vx != 0f ? vx : vy;
        if (v == 0f) {
            return false;
        }
        flinging = true;
        moving = true;
        handler.post(new FlingAnimation(this, visibleRect.left, visibleRect.top, SystemClock.elapsedRealtime(),
                vx, vy, FLING_DURATION_SEC, v / (2f * FLING_DURATION_SEC)));
        return true;
    }

    public final void onPinch(float focusX, float focusY, float factor) {
        scaling = true;
        moving = true;
        scaleFocus.set(focusX, focusY);
        // Example: scaleFactor 2 and a pinch factor of 1.1 ask for 2.2. The result is held between
        // minScale and MAX_SCALE, so a request for 9 becomes 8.
        applyScale(Math.max(minScale(), Math.min(MAX_SCALE, scaleFactor * factor)));
    }

    public static final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public final DalnoniaRenderer renderer;

        public GestureListener(DalnoniaRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only confirmed single taps arrive here, so the first tap of a double tap is not
            // delivered.
            renderer.onTapUp(e.getX(), e.getY());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            renderer.onLongPressAt(e.getX(), e.getY());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Moves with more than one finger are left to the scale detector.
            if (e2.getPointerCount() > 1) {
                return false;
            }
            renderer.onScrollBy(distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return renderer.startFling(velocityX, velocityY);
        }
    }

    public static final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public final DalnoniaRenderer renderer;

        public ScaleListener(DalnoniaRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is relative to the previous event, so onPinch multiplies it into
            // scaleFactor.
            renderer.onPinch(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            return true;
        }
    }
}
