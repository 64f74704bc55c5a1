/*
 * Draws one cropped, rotated region of a recent item inside a card, along with a selection state,
 * a saved-star indicator and a scanning line. bind supplies the item, the crop bounds and the
 * rotation, and onDraw fits the crop into the view. Items with content are rendered off the UI
 * thread by BitmapRenderTask. All instances share a single static render slot guarded by
 * CACHE_LOCK: one view at a time owns the slot, and the finished bitmap is handed to that owner on
 * its next draw. Views that find the slot taken wait in pendingViews and are invalidated one by
 * one as results arrive.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.cardview.widget.CardView;

import app.overlay.BackgroundTask;
import app.overlay.RecentItem;
import app.overlay.TaskRunner;
import app.overlay.ThumbnailRequest;

import androidx.collection.ArraySet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CroppedScreenshotCardView extends CardView {

    public static final String TAG = CroppedScreenshotCardView.class.getSimpleName();

    /**
     * Held weakly so the card does not keep the item alive; once the item is collected, onDraw
     * stops right after drawing the card itself.
     */
    public WeakReference<RecentItem> source = new WeakReference<>(null);

    /**
     * Set by bind; onDraw, getRect and the getters dereference it, so bind must run before the
     * first draw.
     */
    public ThumbnailRequest.CropRect properties;
    public boolean selected = false;
    public boolean indicatorShown = false;

    /**
     * Destination area for the crop inside the view, recomputed on every draw.
     */
    public final Rect cropRect = new Rect();
    /**
     * Rotation-only matrix set by bind, used to turn the view size into the rotated extent the
     * crop must fit.
     */
    public final Matrix matrix = new Matrix();
    /**
     * Scratch pair reused by onDraw so no array is allocated per frame.
     */
    public final float[] points = new float[2];
    /**
     * Once non-null, onDraw draws this bitmap directly and no longer takes part in the shared
     * cache.
     */
    public Bitmap renderedBitmap = null;
    /**
     * Factor applied when drawing renderedBitmap; it is above 1 when the bitmap was rendered at
     * the smaller source size.
     */
    public float renderedScale = 1;

    public boolean scanning = false;
    /**
     * Y position of the scanning line in view pixels, moved 10 px per frame.
     */
    public int scanOffset = 0;
    /**
     * +1 moves the line down and -1 moves it up.
     */
    public int scanDirection = 1;
    public final Paint scanPaint = new Paint();

    public Rect getRect() {
        return properties.bounds;
    }

    /**
     * Shows the star in the enclosing wrapper and starts its rotation animation; the card must sit
     * under the layout_wrapper_thumbnails view.
     */
    public void showSavedIndicator(){

        setSavedIndicatorVisible(true);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.star_rotation_anim);
        ((ViewGroup)getLayoutWrapper()).findViewById(R.id.star_signaling_saved).startAnimation(animation);
    }

    /**
     * Draws the card, then the crop fitted to the view and rotated about the view centre, and
     * finally the unrotated scanning line.
     */
    @Override
    public void onDraw(Canvas canvas){

        super.onDraw(canvas);

        canvas.save();
        // The rotation applies to the crop drawing only and is undone before the scanning line is
        // drawn.
        canvas.rotate(properties.rotation, getWidth()/2f, getHeight()/2f);

        RecentItem source = this.source.get();
        if (source == null){ return; }

        // Rotating the view size tells how much room the crop has along each axis; for example, a
        // 200x100 view rotated by 90 degrees maps to (-100, 200), hence the abs below.
        points[0] = getWidth();
        points[1] = getHeight();
        matrix.mapPoints(points);
        int width;
        int height;

        // The longer side of the crop fills the matching rotated extent and the other side follows
        // the aspect ratio. Example: view 200x100, no rotation, bounds 400x100 gives width 200,
        // height 200*100/400 = 50, margins 0 and 25, and cropRect (0, 25, 200, 75).
        if (properties.bounds.width() > properties.bounds.height()) {
            width = (int)Math.abs(points[0]);
            height = (int) (width * properties.bounds.height() / (float) properties.bounds.width());
        } else {
            height = (int)Math.abs(points[1]);
            width = (int) (height * properties.bounds.width() / (float) properties.bounds.height());
        }

        // Center the crop inside the view
        int leftMargin = (getWidth() - width)/2;
        int topMargin = (getHeight() - height)/2;

        cropRect.set(leftMargin, topMargin, getWidth() - leftMargin, getHeight() - topMargin);

        // Items with content go through the shared background render; the others are drawn
        // synchronously below.
        if (source.hasContent()) {

            Pair<Bitmap, Float> cachedBitmapAndScale = null;
            // Only a view that has not yet received a bitmap asks the shared slot for one.
            if (renderedBitmap == null) {

                Rect srcRect = properties.bounds;
                Rect dstRect = cropRect;

                try {
                    CACHE_LOCK.lock();
                    CroppedScreenshotCardView cacheOwnerView = cacheOwner.get();

                    // The two flags encode the slot state: ready and busy both true mean idle,
                    // ready false means a render is running, and ready true with busy false means
                    // a finished bitmap waits for cacheOwner.
                    if (cacheOwnerView != this) {

                        if (cacheReady[0]) {

                            if (!cacheBusy[0]) {

                                // Release a rendered result that its owner has not taken in time

                                long now = SystemClock.elapsedRealtime();

                                // Once more than 200 ms have passed since the last result, an
                                // unclaimed bitmap is dropped and the slot is marked idle, so an
                                // owner that never draws again cannot hold the slot.
                                boolean busyForFrame = (now - lastRenderTime) <=200;
                                if (!busyForFrame) {
                                    cacheBusy[0] = true;
                                    cacheOwner = emptyRef;
                                }
                            }

                            if (cacheBusy[0]) {

                                // The render task is free: start rendering for this view
                                cacheBusy[0] = false;
                                cacheReady[0] = false;

                                // pendingParams is shared and reused; BitmapRenderTask copies it
                                // in its constructor, so later requests cannot change a render
                                // already started.
                                pendingParams.srcRect.set(srcRect);
                                pendingParams.dstRect.set(dstRect);
                                pendingParams.renderer = source;

                                if (cachedBitmap != null) {
                                    cachedBitmap = null;
                                }

                                // The owner is set before the task starts so the completion
                                // callback can invalidate this view.
                                cacheOwner = selfRef;
                                TaskRunner.executeOnHighPriority(new BitmapRenderTask(pendingParams));

                            } else {

                                // Result still waiting for its owner, retry shortly
                                pendingViews.add(selfRef);
                                // Retries after 20 ms through invalidatePending, which redraws one
                                // waiting view; the lock is taken again because the runnable runs
                                // later on the UI thread.
                                postDelayed(() -> {
                                    try {
                                        CACHE_LOCK.lock();
                                        invalidatePending();
                                    } finally {
                                        CACHE_LOCK.unlock();
                                    }
                                }, 20);
                            }

                        } else {
                            // A render is running; when it finishes, onPostExecute invalidates one
                            // waiting view.
                            pendingViews.add(selfRef);
                        }

                    } else {

                        // Claiming the result returns the slot to idle and moves the bitmap to
                        // this view.
                        if (cacheReady[0] && !cacheBusy[0]) {
                            // This View owns the "render" task
                            cacheOwner = emptyRef;   // nobody owns it
                            cacheBusy[0] = true;
                            // If rendering produced nothing, the pair carries a null bitmap, so
                            // renderedBitmap stays null and the next draw asks for a new render.
                            cachedBitmapAndScale = new Pair<>(cachedBitmap, cachedScale);
                        }
                    }

                } finally {
                    CACHE_LOCK.unlock();
                }
            }

            if (cachedBitmapAndScale != null) {
                renderedBitmap = cachedBitmapAndScale.first;
                renderedScale = cachedBitmapAndScale.second;
            }

            if (renderedBitmap != null) {
                canvas.save();
                canvas.translate(cropRect.left, cropRect.top);
                // The bitmap is drawn from the crop's top-left corner and scaled up when it was
                // rendered smaller than cropRect.
                canvas.scale(renderedScale, renderedScale);
                canvas.drawBitmap(renderedBitmap, 0, 0, null);
                canvas.restore();
            }

        } else {
            // Items without content are drawn straight into this canvas on every frame.
            source.drawSimple(this, canvas, -1, properties.bounds, cropRect, null);
        }

        canvas.restore();

        // The line bounces between top and bottom, and invalidate keeps requesting frames while
        // scanning is on; at height 100 it goes 10, 20 … 100, then reverses down to 0.
        if (scanning) {

            scanOffset += scanDirection * 10;

            canvas.drawLine(0, scanOffset, getWidth(), scanOffset, scanPaint);

            if (scanOffset <= 0 || scanOffset >= getHeight()) {
                scanDirection *= -1;
            }

            invalidate();

        }

    }

    public CroppedScreenshotCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Masking with 0x3fffffff keeps the accent's RGB and limits alpha to at most 0x3f, so the
        // line stays translucent.
        scanPaint.setColor(context.getResources().getColor(R.color.colorAccent) & 0x3fffffff);
        scanPaint.setStrokeWidth(10);
        scanPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Walks up the parents to the view with id layout_wrapper_thumbnails; the card must be nested
     * inside such a view.
     */
    private View getLayoutWrapper(){
        View result = (View)getParent();

        while (result.getId() != R.id.layout_wrapper_thumbnails){
            result = (View)result.getParent();
        }

        return result;
    }


    /**
     * Renders the crop of an item into a new bitmap off the UI thread and publishes the result to
     * the static cache when it completes.
     */
    public static class BitmapRenderTask extends BackgroundTask<Void, Void, Pair<Bitmap, Float>> {

        public final CropSnapshot params;

        public BitmapRenderTask(CropSnapshot params){
            // The copy constructor takes the rect values, so the shared pendingParams can be
            // refilled while this task runs.
            this.params = new CropSnapshot(params);
        }

        @Override
        public Pair<Bitmap, Float> processInBackground(Void... voids) {

            Pair<Bitmap, Float> result = null;

            Rect srcRect = params.srcRect;
            Rect dstRect = params.dstRect;

            // Any empty rect yields a null result, which onPostExecute stores as a null cached
            // bitmap.
            if (dstRect.width() != 0 && dstRect.height() != 0 && srcRect.width() != 0 && srcRect.height() != 0) {

                Rect clippedDstRect = new Rect(0, 0, dstRect.width(), dstRect.height());
                float bitmapToSrcScale = 1;

                // Source smaller than destination: render at source size and scale up when drawing
                if (srcRect.width() * srcRect.height() < dstRect.width() * dstRect.height()){

                    clippedDstRect.set(0, 0, srcRect.width(), srcRect.height());

                    bitmapToSrcScale = dstRect.width() / (float)srcRect.width();
                }

                Bitmap bitmap = Bitmap.createBitmap(clippedDstRect.width(), clippedDstRect.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);

                // Render directly into the canvas
                this.params.renderer.drawSimple(null, canvas, -1, srcRect, clippedDstRect, null);
                result = new Pair<>(bitmap, bitmapToSrcScale);
            }

            return result;
        }

        @Override
        public void onPostExecute(Pair<Bitmap, Float> bitmapAndScaleIfReady){

            // Task completed, save in cache to avoid rendering for other views in the same pass
            super.onPostExecute(bitmapAndScaleIfReady);

            View ownerView = null;

            try {

                CACHE_LOCK.lock();

                // Puts the slot in the waiting-for-owner state: ready true, busy false.
                cacheBusy[0] = false;
                cacheReady[0] = true;

                if (bitmapAndScaleIfReady != null) {

                    cachedBitmap = bitmapAndScaleIfReady.first;
                    cachedScale = bitmapAndScaleIfReady.second;

                } else {
                    cachedBitmap = null;
                }

                // The owner is invalidated so that its next onDraw claims the result.
                WeakReference<CroppedScreenshotCardView> cacheOwnerViewRef = cacheOwner;
                ownerView = cacheOwnerViewRef.get();

                if (ownerView != null) {
                    ownerView.invalidate();
                }

                // Let one waiting view retry
                invalidatePending();

                // Starts the 200 ms window during which the result stays reserved for its owner.
                lastRenderTime = SystemClock.elapsedRealtime();

            } finally {
                CACHE_LOCK.unlock();
            }
        }

    }

    /**
     * One-element arrays serve as mutable static flags; every access to them in this class happens
     * under CACHE_LOCK.
     */
    public static final boolean[] cacheReady = new boolean[1];
    public static final boolean[] cacheBusy = new boolean[1];

    static {
        // Starting with both flags true puts the slot in the idle state.
        cacheReady[0] = true;
        cacheBusy[0] = true;
    }

    public static long lastRenderTime = 0;
    public static Bitmap cachedBitmap = null;
    public static float cachedScale = 1;

    /**
     * Guards every static cache field and pendingViews; the lock is created non-fair.
     */
    public static final Lock CACHE_LOCK = new ReentrantLock(false);
    /**
     * A shared reference to nothing, used to mark the slot as unowned.
     */
    public static final WeakReference<CroppedScreenshotCardView> emptyRef = new WeakReference<>(null);
    public static WeakReference<CroppedScreenshotCardView> cacheOwner = emptyRef;

    public static final CropSnapshot pendingParams = new CropSnapshot();
    /**
     * Views waiting for the slot, held weakly; since each view adds only its own selfRef, repeated
     * waits collapse into one entry.
     */
    public static final Set<WeakReference<CroppedScreenshotCardView>> pendingViews = new ArraySet<>(0);

    /**
     * Source rect, destination rect and item for one render.
     */
    public static class CropSnapshot{

        public final Rect srcRect;
        public final Rect dstRect;
        public RecentItem renderer;

        public CropSnapshot(){
            srcRect = new Rect(); dstRect = new Rect(); renderer = null;
        }
        public CropSnapshot(CropSnapshot rhs){
            this();

            this.srcRect.set(rhs.srcRect);
            this.dstRect.set(rhs.dstRect);
            this.renderer = rhs.renderer;
        }
    }

    /**
     * A single reference per view, so adding it to pendingViews again does not create a duplicate
     * entry.
     */
    public final WeakReference<CroppedScreenshotCardView> selfRef = new WeakReference<>(this);

    /**
     * Removes entries whose views were collected, then invalidates the first live view in
     * iteration order and removes it too, so each call wakes at most one waiting view; every
     * caller in this class holds CACHE_LOCK.
     */
    public static void invalidatePending(){

        ArrayList<WeakReference<CroppedScreenshotCardView>> garbageCollectedViews = new ArrayList<>();

        for (WeakReference<CroppedScreenshotCardView> ref : pendingViews){
            CroppedScreenshotCardView view = ref.get();
            if (view == null) {
                garbageCollectedViews.add(ref);
            }
        }

        for (WeakReference<CroppedScreenshotCardView> ref : pendingViews){

            CroppedScreenshotCardView view = ref.get();
            if (view != null) {
                view.invalidate();
                garbageCollectedViews.add(ref);
                break;
            }
        }

        for (WeakReference<CroppedScreenshotCardView> ref : garbageCollectedViews){
            pendingViews.remove(ref);
        }
    }

    /**
     * Wraps the bounds in a new CropRect carrying the rotation, and sets the matrix to the same
     * rotation for the fitting done in onDraw.
     */
    public void bind(RecentItem source, Rect cropRect, float cropRotation){

        this.source = new WeakReference<RecentItem>(source);

        properties = new ThumbnailRequest.CropRect(cropRect);
        properties.rotation = cropRotation;

        matrix.reset();
        matrix.setRotate(cropRotation);
    }

    /**
     * Re-selecting a selected card first runs deselect, which clears indicatorShown, so the
     * selection animation is then skipped; the parent must be a CardView.
     */
    public void select(){

        if (selected){
            deselect();
        }

        selected = true;

        ((CardView)getParent()).setCardBackgroundColor(getResources().getColor(R.color.cardBackgroundColorSelected));

        if (indicatorShown) {

            ((ViewGroup) getLayoutWrapper()).findViewById(R.id.selected_signal).setVisibility(VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.selected_indicator_animation);
            ((View) getParent()).startAnimation(animation);
        }
    }

    /**
     * Clears the parent's animation, restores the normal card colour and hides the selection
     * signal in the wrapper.
     */
    public void deselect(){

        indicatorShown = false;
        ((View)getParent()).clearAnimation();
        selected = false;

        ((CardView)getParent()).setCardBackgroundColor(getResources().getColor(R.color.cardBackgroundColor));
        ((ViewGroup)getLayoutWrapper()).findViewById(R.id.selected_signal).setVisibility(GONE);
    }

    public boolean isCardSelected(){
        return this.selected;
    }

    public ThumbnailRequest.CropRect getProperties(){
        return this.properties;
    }

    public float getRotationDegrees() {
        return properties.rotation;
    }

    /**
     * GONE hides the star without leaving space for it.
     */
    public void setSavedIndicatorVisible(boolean visible) {
        ((ViewGroup)getLayoutWrapper()).findViewById(R.id.star_signaling_saved).setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Restarts the line at the top moving down; nothing is invalidated here, so the loop starts on
     * the next draw.
     */
    public void setScanningIndicator(boolean scanning) {
        this.scanning = scanning;
        scanOffset = 0;
        scanDirection = 1;
    }

}
