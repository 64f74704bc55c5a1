/*
 * Runs an editor that builds one shareable image from the selected items laid out in a grid, with
 * four text blocks, a logo, a background image or colour and a border colour, and renders it on a
 * background loop. Edits change views inside the preview through FlyerPreview.consume. They then
 * bump requestedVersion through requestRefresh, or first queue a runnable through enqueueRefresh.
 * PreviewRenderTask waits on stateLock for a version newer than renderedVersion, runs the queue,
 * re-measures, renders, hands the bitmap to the main thread and then records the version.
 * ThumbnailLoadTask reads image sizes for the grid off the UI thread, and renderBitmapSync reuses
 * the same pieces to render with no screen. Settings are stored in onPause and read back by
 * restorePreviousValues, and saveFlyer exports when readyVersion has passed lastSavedVersion.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.overlay.Analytics;
import app.overlay.Preferences;
import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.ColorPickerDialog;
import app.overlay.CrashLogger;
import app.overlay.EditorTextListener;
import app.overlay.FlyerAsset;
import app.overlay.FlyerBackgroundCallback;
import app.overlay.FlyerPreview;
import app.overlay.FlyerTouchHandler;
import app.overlay.BackgroundTask;
import app.overlay.ThumbnailRequest;
import app.overlay.ScrollToViewListener;
import app.overlay.ShareController;
import app.overlay.TaskRunner;
import app.overlay.ThumbnailCursor;
import app.overlay.ShapedImageLoader;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalnonia.dalnonia.DataContentProvider.BasicThumbnailProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the edit state that the UI thread and its worker threads share; each shared counter is a
 * one-element array so the static task classes can read and write the same cell the activity does.
 */
public class FlyerGeneratorActivity extends BaseScreenActivity
{
    public static final String TAG = FlyerGeneratorActivity.class.getSimpleName();

    /**
     * Order matters: collectParameters and restorePreviousValues both map entry i of the stored
     * titles, colours, backings and sizes to TITLE_IDS[i], and defaultParameters writes one entry
     * per id.
     */
    public static final int[] TITLE_IDS = {R.id.title1, R.id.title2, R.id.title3, R.id.footnotes};

    /**
     * Null until onStart and again after onDestroy; click handlers check it, so callbacks that
     * arrive late do nothing.
     */
    public FlyerPreview previewControl = null;
    /**
     * Kept in a field because ThumbnailLoadTask holds its completion callback only through a
     * WeakReference; without this strong reference the callback could be collected before the load
     * ends, and no render would follow.
     */
    public Runnable invalidateCallback = null;
    /**
     * Main-thread handler created in onStart; the share flow posts its final step to it and the
     * render task receives it to post bitmaps.
     */
    public Handler uiHandler = null;
    /**
     * Render loop started in onStart and cancelled in onStop.
     */
    public PreviewRenderTask previewTask = null;
    /**
     * Guards pendingRunnables and the three version cells. Queued runnables run while the render
     * loop holds this lock, so a runnable can call requestRefresh only because the lock is
     * reentrant.
     */
    public final ReentrantLock stateLock = new ReentrantLock();

    /**
     * Updates queued by enqueueRefresh; the render loop runs them in order on its own thread and
     * clears the list before it renders.
     */
    public final ArrayList<Runnable> pendingRunnables = new ArrayList<>();
    /**
     * Raised by one on each requestRefresh; set to 0 in onCreate.
     */
    public final long[] requestedVersion = new long[1];
    /**
     * Last version the UI thread has shown; set to -1 in onCreate so the first loop pass renders
     * without waiting for a request.
     */
    public final long[] renderedVersion = new long[1];
    /**
     * Counts the queued updates the render loop has run, not the renders; saveFlyer compares it
     * with lastSavedVersion.
     */
    public final long[] readyVersion = new long[1];
    /**
     * Signalled by requestRefresh to wake the render loop.
     */
    public final Condition versionChangedCondition = stateLock.newCondition();
    /**
     * Signalled by the render loop once renderedVersion moves; RefreshWaiterThread waits on it.
     */
    public final Condition renderedCondition = stateLock.newCondition();

    /**
     * readyVersion at the last export. refreshPreview resets it to 0 when the selection matches
     * the one stored at the last save, else to -1, so with no edits saveFlyer skips the export
     * only in the first case.
     */
    public long lastSavedVersion = -1;
    /**
     * Latest thumbnail load; cancelled in onDestroy.
     */
    public ThumbnailLoadTask thumbnailTask = null;

    /**
     * Set under cancelLock by onDestroy and cleared by refreshPreview; ThumbnailLoadTask reads it
     * before each item, so a running load stops early once the activity is destroyed.
     */
    public final boolean[] cancelFlag = new boolean[1];
    public final Lock cancelLock = new ReentrantLock();
    /**
     * One-shot listener on the grid wrapper; refreshPreview arms one only while this is null, and
     * the listener sets it back to null after firing once.
     */
    public View.OnLayoutChangeListener layoutListener = null;

    /**
     * Key of the intent bundle; inside it EXTRA_LIST_OF_ASSETS holds the long[] of row ids that
     * launchFlyerEditor writes and loadSelectedThumbnails reads.
     */
    public static final String EXTRA_BUNDLE = "ib";
    public static final String EXTRA_LIST_OF_ASSETS = "listToShare";

    /**
     * Default logo edge as a fraction of the grid wrapper width; prepareForMeasurement turns 0.2
     * of a 1000 px wrapper into a 200 x 200 px logo.
     */
    public static final float DEFAULT_LOGO_SIZE = 0.2f;

    /**
     * Settles the column count: a stored count of zero or less becomes 5, and the count is then
     * capped by the number of thumbnails and written to both the preview and columnCount[0]. For 3
     * thumbnails and a stored 0 the result is min(3, 5) = 3; for 12 thumbnails and a stored 4 it
     * stays 4.
     */
    public static void computeColumns(
            int[] columnCount, FlyerAsset[] thumbnails,
            FlyerPreview preview, View ignoredView, Bitmap ignoredBitmap)
    {
        final int c = preview.columns <= 0 ? 5 : preview.columns;
        columnCount[0] = Math.min(thumbnails.length, c);
        // Writing the capped value back means later plus and minus steps start from what the grid
        // really shows.
        preview.columns = columnCount[0];
    }

    /**
     * Sets up the grid for the loaded assets and does nothing when recyclerView is null. The
     * column count is read out of the preview into a one-element array, since the lambda can only
     * write to an effectively final local, and becomes the span count of a vertical staggered
     * grid.
     */
    public static void setupRecycler(
            FlyerPreview previewControl,
            RecyclerView recyclerView,
            FlyerAsset[] thumbnails,
            List<BasicThumbnailProperties> thumbnailsProperties)
    {
        if (recyclerView != null)
        {
            final int columns[] = new int[1];

            previewControl.consume((preview, flyerView, bitmap) -> {
                computeColumns(columns, thumbnails, preview, flyerView, bitmap);
            });

            recyclerView.setLayoutManager(
                    new StaggeredGridLayoutManager(columns[0], StaggeredGridLayoutManager.VERTICAL));
            // With no item animator, replacing the adapter shows the new cards at once instead of
            // running change animations.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(
                    new GridAdapter(previewControl, thumbnails, thumbnailsProperties));
        }
    }

    /**
     * Background loop that turns version requests into displayed bitmaps. It shares the activity's
     * lock, conditions, queue and version cells by reference, and keeps the context and renderer
     * only weakly, so the blocked loop does not hold a finished activity's views.
     */
    public static class PreviewRenderTask extends BackgroundTask<Void, Void, Void>
    {
        public final WeakReference<Context> contextRef;
        public final Handler handler;
        /**
         * Weak, so the loop does not keep the renderer view alive; drawRenderedBitmap skips
         * drawing once it has been collected.
         */
        public final WeakReference<DalnoniaRenderer> rendererRef;
        public final FlyerPreview previewControl;
        public final ReentrantLock stateLock;
        public final Condition requestCondition;
        public final Condition renderedCondition;
        public final ArrayList<Runnable> pendingQueue;
        /**
         * Cell raised once per queued runnable run; the activity passes its readyVersion here.
         */
        public final long[] renderedCounts;
        public final long[] requestedVersions;
        public final long[] renderedVersions;
        /**
         * Highest version the UI thread has shown; read and written only under notifyLock.
         */
        public long lastNotified = 0;
        /**
         * Ties each render to its UI-thread draw so the loop can wait until its bitmap is on
         * screen.
         */
        public final ReentrantLock notifyLock = new ReentrantLock();
        public final Condition notifiedCondition = notifyLock.newCondition();

        /**
         * The activity passes readyVersion as renderedCounts, requestedVersion as
         * requestedVersions and renderedVersion as renderedVersions; the three long[] arguments
         * have the same type, so swapping them compiles but crosses the counters.
         */
        public PreviewRenderTask(
                Context context,
                Handler handler,
                DalnoniaRenderer renderer,
                FlyerPreview previewControl,
                ReentrantLock stateLock,
                Condition requestCondition,
                Condition renderedCondition,
                ArrayList<Runnable> pendingQueue,
                long[] renderedCounts,
                long[] requestedVersions,
                long[] renderedVersions)
        {
            // Only the application context is kept, and it is used just as a liveness check before
            // each render.
            contextRef = new WeakReference<>(context.getApplicationContext());
            this.handler = handler;
            rendererRef = new WeakReference<>(renderer);
            this.previewControl = previewControl;
            this.stateLock = stateLock;
            this.requestCondition = requestCondition;
            this.renderedCondition = renderedCondition;
            this.pendingQueue = pendingQueue;
            this.renderedCounts = renderedCounts;
            this.requestedVersions = requestedVersions;
            this.renderedVersions = renderedVersions;
        }

        /**
         * Each pass waits for a newer request, runs the queued updates, re-measures and renders
         * the preview, posts the bitmap to the main thread, waits until it has been shown and then
         * publishes the version. An InterruptedException at either wait ends the loop, as does
         * isCancelled or a cleared context.
         */
        @Override
        public Void processInBackground(Void[] nothing)
        {
            // With no preview nothing can be rendered, so the task ends at once.
            if (previewControl == null)
            {
                return null;
            }
            while (true)
            {
                // A fresh one-element array each pass, because the lambda posted to the main
                // thread must read the version this pass rendered and needs an effectively final
                // holder.
                final long[] requested = new long[1];

                try
                {
                    stateLock.lock();
                    // Wait until a newer version than the rendered one is requested
                    while (true)
                    {
                        // Re-read after every wake-up, so a request that lands while waiting is
                        // seen here. With requested 0 and rendered -1 from onCreate, the first
                        // pass skips the wait.
                        requested[0] = requestedVersions[0];
                        if (requested[0] <= renderedVersions[0])
                        {
                            try
                            {
                                requestCondition.await();
                            }
                            catch (InterruptedException e)
                            {
                                return null;
                            }
                        }
                        else {
                            break;
                        }
                    }

                    // Run the queued updates
                    for (Runnable runnable : pendingQueue)
                    {
                        // Runs on this background thread while stateLock is held, so
                        // enqueueRefresh blocks until the batch is done; each run adds one to
                        // readyVersion, which is what saveFlyer counts as an edit.
                        runnable.run();
                        renderedCounts[0] = renderedCounts[0] + 1;
                    }
                    // Cleared in the same locked section, so no queued update runs twice or is
                    // dropped.
                    pendingQueue.clear();
                }
                finally
                {
                    stateLock.unlock();
                }

                // Checked after the lock is released, so a cancelled task stops before any layout
                // work.
                if (isCancelled())
                {
                    return null;
                }

                // A cleared context reference ends the loop.
                if (contextRef.get() == null)
                {
                    return null;
                }

                // Layout is redone before every render so title sizes, logo size and the
                // background follow the current grid wrapper width.
                previewControl.consume(FlyerGeneratorActivity::prepareForMeasurement);

                // Wait up to a second for the preview to be ready
                previewControl.awaitReady(1, TimeUnit.SECONDS);

                try
                {
                    // Rendering and the main-thread draw both take notifyLock, so the two never
                    // overlap.
                    notifyLock.lock();
                    previewControl.consume((preview, ignoredView, ignoredBitmap) -> preview.render());
                }
                finally
                {
                    notifyLock.unlock();
                }

                // The bitmap reaches the renderer on the main thread; the finally block publishes
                // lastNotified and signals even if drawing throws, so the wait below can still
                // end.
                handler.post(() -> {
                    try {
                        notifyLock.lock();
                        previewControl.consume(this::drawRenderedBitmap);
                    }
                    finally {
                        lastNotified = requested[0];
                        notifiedCondition.signal();
                        notifyLock.unlock();
                    }
                });

                // A task cancelled here ends without waiting for the posted draw.
                if (isCancelled())
                {
                    return null;
                }
                try
                {
                    // Blocks until the main thread reports this version, so at most one rendered
                    // frame is waiting for the main thread at a time.
                    notifyLock.lock();
                    // Wait for the UI thread to display this version
                    while (lastNotified < requested[0])
                    {
                        try
                        {
                            notifiedCondition.await();
                        }
                        catch (InterruptedException e)
                        {
                            return null;
                        }
                    }
                }
                finally
                {
                    notifyLock.unlock();
                }

                try
                {
                    stateLock.lock();
                    // Published only after the bitmap is on screen, so RefreshWaiterThread
                    // callbacks such as sharing see the frame the user sees. A request made during
                    // this pass leaves requestedVersions ahead, for example rendered 4 and
                    // requested 5, and the next pass renders again.
                    renderedVersions[0] = requested[0];
                    renderedCondition.signal();
                }
                finally
                {
                    stateLock.unlock();
                }

                if (isCancelled())
                {
                    return null;
                }
            }
        }

        /**
         * Frees the preview's cached bitmaps when the loop is cancelled, as onStop does.
         */
        @Override
        public void onCancelled()
        {
            super.onCancelled();
            if (previewControl != null)
            {
                previewControl.clearBitmapCache();
            }
        }

        /**
         * Has the consume callback shape; only the bitmap is used, and nothing is drawn once the
         * renderer has been collected.
         */
        public void drawRenderedBitmap(FlyerPreview ignoredPreview, View ignoredView, Bitmap bitmap)
        {
            DalnoniaRenderer renderer;
            if ((renderer = rendererRef.get()) == null)
            {
                return;
            }
            renderer.setImageBitmap(bitmap);
        }
    }

    /**
     * One-shot thread that blocks until renderedVersion catches up with requestedVersion and then
     * posts callback to uiHandler. The requested value is re-read on each wake, so requests made
     * while waiting are waited for too.
     */
    public static class RefreshWaiterThread extends Thread
    {
        public final ReentrantLock stateLock;
        public final long[] renderedVersions;
        public final long[] requestedVersions;
        public final Condition condition;
        public final Handler uiHandler;
        public final Runnable callback;

        @Override
        public void run()
        {
            super.run();

            try
            {
                stateLock.lock();
                // Interrupts are swallowed and the wait resumes, so the thread ends only once the
                // versions meet.
                while (renderedVersions[0] < requestedVersions[0])
                {
                    try
                    {
                        condition.await();
                    }
                    catch (InterruptedException e)
                    {
                        // Do nothing
                    }
                }
            }
            finally
            {
                stateLock.unlock();
            }

            // Posted after the lock is released; the callback runs on the main thread, not on this
            // one.
            uiHandler.post(callback);
        }

        public RefreshWaiterThread(
                ReentrantLock stateLock,
                long[] renderedVersions,
                long[] requestedVersions,
                Condition condition,
                Handler uiHandler,
                Runnable callback)
        {
            this.stateLock = stateLock;
            this.renderedVersions = renderedVersions;
            this.requestedVersions = requestedVersions;
            this.condition = condition;
            this.uiHandler = uiHandler;
            this.callback = callback;
        }
    }

    /**
     * Lays out the flyer view in three passes so text, logo and background are sized from the grid
     * wrapper's natural width. Pass one measures with the titles, footnotes and background gone,
     * so only the grid sets the wrapper width. Pass two re-lays out with the width-based sizes
     * applied. Pass three pins the root to the wrapper's final size with the background filling
     * it.
     */
    public static void prepareForMeasurement(
            FlyerPreview ignoredPreview, View flyerView, Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        ConstraintLayout titlesContainer =
                flyerView.findViewById(R.id.titles_block);
        if (titlesContainer != null)
        {
            titlesContainer.setVisibility(View.GONE);
        }
        ConstraintLayout noteContainer =
                flyerView.findViewById(R.id.footnotes_block);
        if (noteContainer != null)
        {
            noteContainer.setVisibility(View.GONE);
        }
        ImageView backgroundView =
                flyerView.findViewById(R.id.flyer_background);
        if (backgroundView != null)
        {
            backgroundView.setVisibility(View.GONE);
        }

        // 0 is the UNSPECIFIED measure spec, so each view takes its natural size.
        measureAndLayout(flyerView, 0, 0);

        View wrapper = flyerView.findViewById(R.id.flyer_wrapper_for_measurement);
        if (wrapper != null)
        {
            // The grid's natural width; the title and footnote blocks are capped to it so they do
            // not widen the wrapper once shown.
            int wrapperWidth = wrapper.getWidth();

            if (titlesContainer != null)
            {
                titlesContainer.setMaxWidth(wrapperWidth);
                titlesContainer.setVisibility(View.VISIBLE);
            }
            if (noteContainer != null)
            {
                noteContainer.setMaxWidth(wrapperWidth);
                noteContainer.setVisibility(View.VISIBLE);
            }

            // Setup title size
            for (int tid : TITLE_IDS)
            {
                // Each id in TITLE_IDS must exist in the flyer layout, since the view is used
                // without a null check.
                AppCompatTextView text =
                        flyerView.findViewById(tid);
                // The tag, set by restorePreviousValues, holds the size as a fraction of the
                // wrapper width; 0.05 is the default.
                float k = 0.05f;
                if (text.getTag(R.id.tag_size_width_ratio) != null)
                {
                    k = (float) text.getTag(R.id.tag_size_width_ratio);
                }
                // Text size proportional to the wrapper width
                float textSize = wrapperWidth * k;
                // Clamped to 20..300 px: a 1000 px wrapper with ratio 0.05 gives 50 px, while a
                // 200 px wrapper gives 10 px and is raised to 20.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        Math.min(300, Math.max(20, textSize)));
            }

            // Setup logo size
            ImageView logoImage =
                    flyerView.findViewById(R.id.flyer_logo);
            if (logoImage != null)
            {
                float logoRatio = DEFAULT_LOGO_SIZE;

                if (logoImage.getTag(R.id.tag_size_width_ratio) != null)
                {
                    logoRatio = (float) logoImage.getTag(R.id.tag_size_width_ratio);
                    // Ratios below 0.01 are raised to it so the logo cannot shrink to nothing.
                    if (logoRatio < 0.01f)
                    {
                        logoRatio = 0.01f;
                    }
                }
                // A 1000 px wrapper and ratio 0.2 give a 200 x 200 px logo; the params are changed
                // in place and take effect at the next measure.
                int logoSize = (int)(wrapperWidth * logoRatio);

                ConstraintLayout.LayoutParams logoParams =
                        (ConstraintLayout.LayoutParams) logoImage.getLayoutParams();
                logoParams.width = logoSize;
                logoParams.height = logoSize;
            }

            // The raw measured sizes carry no mode bits, so this pass is again an UNSPECIFIED
            // measure, now with the new text and logo sizes.
            measureAndLayout(flyerView, flyerView.getMeasuredWidth(), flyerView.getMeasuredHeight());

            wrapperWidth = wrapper.getWidth();
            // Height is at least 1, so the background and the exact measure below never get a zero
            // height.
            int wrapperHeight = Math.max(1, wrapper.getHeight());

            if (backgroundView != null)
            {
                backgroundView.setVisibility(View.VISIBLE);
                backgroundView.getLayoutParams().width = wrapperWidth;
                backgroundView.getLayoutParams().height = wrapperHeight;
            }

            // OR-ing EXACTLY into the size builds an exact measure spec, valid while the size fits
            // in the spec's size bits, and pins the root to the wrapper's size.
            measureAndLayout(flyerView, View.MeasureSpec.EXACTLY | wrapperWidth,
                    View.MeasureSpec.EXACTLY | wrapperHeight);
        }
    }

    /**
     * Opens the menu for whatever was tapped, testing text blocks first, then the logo, then the
     * background, so overlapping regions go to the earlier target. x and y are compared with
     * global visible rects, so they must be in the same window coordinates.
     */
    public void selectTouchedTarget(
            float x,
            float y,
            FlyerPreview ignoredPreview,
            View flyerView,
            Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }

        for (Map.Entry<Integer, Integer> id : EDIT_TO_TEXT_IDS.entrySet())
        {
            // The map runs from editor id to flyer text view id: the value is hit-tested and the
            // key is the editor that gets scrolled into view.
            View titleView = flyerView.findViewById(id.getValue());

            if (titleView == null)
            {
                return;
            }
            // tmpRect is shared scratch space; this runs on the UI thread and keeps nothing
            // between taps.
            titleView.getGlobalVisibleRect(tmpRect);

            if (tmpRect.contains((int) x, (int) y))
            {
                // Show the text edit menu
                toggleMenu(R.id.flyer_text_menu);

                // Scroll the matching text editor into view once laid out
                ScrollView wrapper = findViewById(R.id.text_menu_wrapper);
                if (wrapper != null)
                {
                    wrapper.addOnLayoutChangeListener(
                            new ScrollToViewListener(this, wrapper, id.getKey()));
                }
                return;
            }
        }

        View logoView = flyerView.findViewById(R.id.flyer_logo);
        if (logoView != null)
        {
            logoView.getGlobalVisibleRect(tmpRect);
            if (tmpRect.contains((int) x, (int) y))
            {
                toggleMenu(R.id.flyer_logo_menu);
                return;
            }
        }

        View backgroundView = flyerView.findViewById(R.id.flyer_background);
        if (backgroundView == null)
        {
            return;
        }
        backgroundView.getGlobalVisibleRect(tmpRect);
        if (tmpRect.contains((int) x, (int) y))
        {
            toggleMenu(R.id.flyer_background_menu);
        }
    }

    /**
     * Plain holder for the inflated card view.
     */
    public static class GridViewHolder extends RecyclerView.ViewHolder
    {
        public final View itemView;

        public GridViewHolder(View itemView)
        {
            super(itemView);
            this.itemView = itemView;
        }
    }

    /**
     * Binds one card per thumbnail. thumbnails and properties are read at the same position, so
     * properties needs at least as many entries as thumbnails.
     */
    public static class GridAdapter extends RecyclerView.Adapter
    {
        public final FlyerPreview previewControl;
        public final FlyerAsset[] thumbnails;
        public final List<BasicThumbnailProperties> properties;

        public GridAdapter(FlyerPreview previewControl,
                    FlyerAsset[] thumbnails,
                    List<BasicThumbnailProperties> asCursor)
        {
            this.previewControl = previewControl;
            this.thumbnails = thumbnails;
            properties = asCursor;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated without attaching to parent; RecyclerView attaches the view itself.
            View holder = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.flyer_card_view, parent, false);
            return new GridViewHolder(holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            GridViewHolder holder = (GridViewHolder) viewHolder;
            FlyerAsset thumbnail = thumbnails[position];
            FlyerLazyBitmapLoadingOnDraw imageView;
            if ((imageView = holder.itemView.findViewById(R.id.image_in_card)) != null)
            {
                // Only the asset is handed over here; no bitmap is decoded during the bind.
                imageView.setFlyerBitmapAsset(thumbnail);
            }
            // With no preview the colour stays 0; the border colour becomes the card's shadow
            // colour.
            int color = 0;
            if (previewControl != null)
            {
                color = previewControl.getBorderColor();
            }

            final ConstraintLayoutWithShadowBorder viewWrapper =
                    holder.itemView.findViewById(R.id.flyer_card_view_wrapper);
            viewWrapper.setShadowColor(color);
            final BasicThumbnailProperties p = properties.get(position);

            ScreenInfoProto$NotesTitle title = null;
            Pair<ScreenInfoProto$NotesTitle, String> notesAndTitle = null;
            // A missing or empty serialized title leaves the card's text views as they are.
            if (p.noteTitle != null && p.noteTitle.length != 0)
            {
                // A title that fails to parse is dropped, and the card's text views are left
                // unchanged.
                try {
                    title = ScreenInfoProto$NotesTitle.parseFrom(p.noteTitle);
                }
                catch (Exception e)
                {
                    // It's ok simply do not show up a title
                }
                if (title != null)
                {
                    notesAndTitle = new Pair<>(title, null);
                    // Load the note text as well
                    if (title.getHasNotes())
                    {
                        // Reads the title and note text from the content provider during the bind;
                        // a null result leaves the card's text views as they were.
                        notesAndTitle = DataContentProvider.getNoteTitleAndText(
                                holder.itemView.getContext().getContentResolver(),
                                p.rowSelId);
                    }
                    if (notesAndTitle != null)
                    {
                        TextView titleView = holder.itemView.findViewById(R.id.title1);
                        // An empty top or bottom title hides its view rather than leaving a blank
                        // line; the notes text is shown only when it is not empty.
                        if (notesAndTitle.first.getTopTitle().isEmpty())
                        {
                            titleView.setVisibility(View.GONE);
                        }
                        else
                        {
                            titleView.setVisibility(View.VISIBLE);
                            titleView.setText(notesAndTitle.first.getTopTitle());
                        }
                        titleView = holder.itemView.findViewById(R.id.subtitle);
                        if (notesAndTitle.first.getBottomTitle().isEmpty())
                        {
                            titleView.setVisibility(View.GONE);
                        }
                        else
                        {
                            titleView.setVisibility(View.VISIBLE);
                            titleView.setText(notesAndTitle.first.getBottomTitle());
                        }

                        TextView textView =
                                holder.itemView.findViewById(R.id.text_notes);
                        if (notesAndTitle.second != null && !notesAndTitle.second.isEmpty())
                        {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(notesAndTitle.second);
                        }
                        else
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // A null array gives an empty grid.
            return thumbnails == null ? 0 : thumbnails.length;
        }
    }

    /**
     * Measures once with the given specs, then repeats layout passes while any view's size still
     * changes, up to 100 passes, so a layout that keeps resizing cannot loop forever. With count
     * at 100 the loop stops after the pass that brings --count to 0, which is the 100th.
     */
    public static void measureAndLayout(View view, int width, int height)
    {
        view.measure(width, height);
        int count = 100;
        while (layoutRecursively(view) && --count > 0);
    }

    /**
     * Lays out shown children before parents at each view's measured size and returns true if any
     * size changed, meaning another pass is needed.
     */
    public static boolean layoutRecursively(View v)
    {
        boolean layoutNeeded = false;

        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
            {
                View child = ((ViewGroup)v).getChildAt(i);
                // A hidden child keeps its pending layout request, which its parent needs to
                // measure it once it is shown again.
                if (child.getVisibility() == View.GONE)
                {
                    continue;
                }

                int childPreviousWidth = child.getWidth();
                int childPreviousHeight = child.getHeight();

                // The child's own result is not used; what counts is whether its size changed once
                // its subtree was laid out.
                layoutRecursively(child);
                layoutNeeded |= childPreviousWidth != child.getWidth() ||
                        childPreviousHeight != child.getHeight();
            }
        }

        int oldWidth = v.getWidth();
        int oldHeight = v.getHeight();

        // Bounds are set at the origin with the measured size; only the size changes matter to the
        // caller's loop.
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        layoutNeeded |= oldWidth != v.getWidth() || oldHeight != v.getHeight();

        return layoutNeeded;
    }

    /**
     * Lowers the column count by one but not below 1; callers re-measure afterwards.
     */
    public static void decrementColumns(
            FlyerPreview preview,
            View ignoredView,
            Bitmap ignoredBitmap)
    {
        if (preview.columns > 1)
        {
            preview.columns--;
        }
    }

    /**
     * Raises the column count by one up to the smaller of 5 and the adapter's item count, so with
     * 3 items it stops at 3. A missing view, grid or adapter leaves the count unchanged.
     */
    public static void incrementColumns(
            FlyerPreview preview,
            View flyerView,
            Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        RecyclerView recyclerView = flyerView.findViewById(R.id.flyer_recycler_view);
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            return;
        }

        if (preview.columns < Math.min(5, adapter.getItemCount()))
        {
            preview.columns++;
        }
    }

    /**
     * Sets the text and asks for a render; it bumps requestedVersion but queues nothing, so
     * readyVersion and the save check do not advance.
     */
    public static void applyEditedText(FlyerGeneratorActivity activity,
                                       AppCompatTextView textView,
                                       String text)
    {
        textView.setText(text);
        activity.requestRefresh();
    }

    /**
     * Reads each selected image's pixel size off the UI thread and builds the FlyerAsset array for
     * the grid, reporting percent progress to weakly held progress bars. On completion it installs
     * the grid in the preview and runs the weakly held callback, whether or not loading succeeded.
     */
    public static class ThumbnailLoadTask
            extends BackgroundTask<Void, Integer, FlyerAsset[]>
    {
        public final WeakReference<Context> contextRef;
        /**
         * Weak, so a running task does not keep a destroyed activity's views alive.
         */
        public final ArrayList<WeakReference<ProgressBar>> progressBarRefs = new ArrayList<>();
        public final List<BasicThumbnailProperties> properties;
        public final WeakReference<FlyerPreview> previewRef;
        /**
         * Written in list order during processInBackground.
         */
        public FlyerAsset[] thumbnails = null;
        public final WeakReference<Runnable> callbackRef;
        /**
         * Shared cancel cell and its lock; either may be null, and then only isCancelled can stop
         * the loop.
         */
        public final boolean[] cancelFlagArray;
        public final Lock cancelLock;

        public ThumbnailLoadTask(Context context,
                                 FlyerPreview previewControl,
                                 ProgressBar[] progressBars,
                                 List<BasicThumbnailProperties> properties,
                                 WeakReference<Runnable> callback,
                                 Lock cancelLock, boolean[] flags)
        {
            contextRef = new WeakReference<>(context.getApplicationContext());
            this.cancelLock = cancelLock;
            cancelFlagArray = flags;
            previewRef = new WeakReference<>(previewControl);
            for (final ProgressBar pb : progressBars)
            {
                progressBarRefs.add(new WeakReference<>(pb));
            }
            this.properties = properties;
            callbackRef = callback;
        }

        @Override
        public FlyerAsset[] processInBackground(Void[] voids)
        {
            final Context context;
            if ((context = contextRef.get()) == null)
            {
                return null;
            }

            // 0 percent is published first so the bars restart before any file is read.
            publishProgress(0);

            thumbnails = new FlyerAsset[properties.size()];

            FlyerPreview previewControl = previewRef.get();
            if (previewControl == null)
            {
                return null;
            }

            final int[] columns = new int[1];

            previewControl.consume((preview, flyerView, bitmap) -> readColumnCount(columns, preview, flyerView, bitmap));
            // A column count of 0 is treated as 1 so the row count below does not divide by zero.
            if (columns[0] == 0)
            {
                columns[0] = 1;
            }

            // Rows are ceil(items / columns): 7 items in 3 columns give 3 rows. The result is 0
            // only for an empty list, which returns null.
            int numberOfRows = (int)Math.ceil((float)properties.size() / (float)columns[0]);

            if (numberOfRows != 0) {
                int gcCount = 0;
                int done = 0;
                for (int i = 0; i < properties.size(); i++)
                {
                    BasicThumbnailProperties p = properties.get(i);
                    gcCount++;
                    // Every tenth item requests a garbage collection and a finalization run.
                    if (gcCount % 10 == 0)
                    {
                        System.gc();
                        System.runFinalization();
                        gcCount = 0;
                    }
                    try
                    {
                        // The flag is read under cancelLock, the same lock onDestroy and
                        // refreshPreview take to write it.
                        if (cancelLock != null)
                        {
                            cancelLock.lock();
                            if (cancelFlagArray != null && cancelFlagArray[0])
                            {
                                return null;
                            }
                        }
                        if (isCancelled())
                        {
                            return null;
                        }
                    } finally {
                        if (cancelLock != null)
                        {
                            cancelLock.unlock();
                        }
                    }

                    Uri uri = DataContentProvider.getShareUriForProperties(p);

                    // The whole file is read into memory; one unreadable item ends the load with
                    // null instead of leaving a gap in the array.
                    byte[] bytes = AppUtils.readUriBytes(context, uri, 0, -1);
                    if (bytes == null)
                    {
                        return null;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decode: no pixels are allocated, only outWidth and outHeight are
                    // filled in.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                    int w = options.outWidth;
                    int h = options.outHeight;

                    // Fit thumbnail width to 300
                    if (w < 300)
                    {
                        h = Math.round((w * h) / (float)w);
                        w = 300;
                        h = Math.min(900, h);
                    }

                    // The asset keeps just the size and the URI.
                    thumbnails[i] = new FlyerAsset(w, h,
                            uri);

                    // Percent done after each item, truncated: item 3 of 8 gives (3 / 8) * 100 =
                    // 37.5, published as 37.
                    publishProgress((int) (((float)(++done) / properties.size()) * 100));
                }

                publishProgress(100);
                return thumbnails;
            }

            // An empty selection yields no assets, and completion then only runs the callback.
            return null;
        }

        /**
         * Copies the stored column count out of the preview.
         */
        public static void readColumnCount(int[] columns, FlyerPreview preview, View ignoredView, Bitmap ignoredBitmap)
        {
            columns[0] = preview.columns;
        }

        @Override
        public void onPostExecute(FlyerAsset[] thumbnails)
        {
            super.onPostExecute(thumbnails);

            // A null result, from an early return, an unreadable file or an empty list, skips the
            // grid and only runs the callback, so renderBitmapSync still wakes up.
            if (thumbnails == null)
            {
                Runnable callback = callbackRef.get();
                if (callback == null)
                {
                    return;
                }
                callback.run();
                return;
            }

            try
            {
                // Load the thumbnails into the preview
                FlyerPreview previewControl = previewRef.get();
                if (previewControl == null)
                {
                    return;
                }
                previewControl.consume(
                        (preview, flyerView, bitmap) -> {
                            applyThumbnails(thumbnails, previewControl, preview, flyerView, bitmap);
                        });
            }
            finally
            {
                // Runs even if installing the grid throws, so whoever waits on the callback is
                // released; in refreshPreview the callback is requestRefresh.
                Runnable callback = callbackRef.get();
                if (callback != null)
                {
                    callback.run();
                }
            }
        }

        /**
         * Installs the loaded assets: invalidates the preview, rebuilds the grid adapter and its
         * column layout, then re-measures so text and logo sizes follow the new grid width.
         * Nothing happens without a flyer view or a grid wrapper.
         */
        public void applyThumbnails(
                FlyerAsset[] thumbnails,
                FlyerPreview previewControl,
                FlyerPreview preview,
                View flyerView,
                Bitmap ignoredBitmap)
        {
            if (flyerView == null)
            {
                return;
            }
            preview.invalidate();

            final View gridViewWrapper = flyerView.findViewById(R.id.grid_flyer_wrapper);
            if (gridViewWrapper != null)
            {
                final RecyclerView recyclerView =
                        gridViewWrapper.findViewById(R.id.flyer_recycler_view);
                setupRecycler(preview, recyclerView, thumbnails, properties);
                previewControl.consume(FlyerGeneratorActivity::prepareForMeasurement);
            }
        }

        @Override
        public void onProgressUpdate(Integer[] integers)
        {
            super.onProgressUpdate(integers);

            // Each bar still alive gets the value, and 100 hides it.
            for (final WeakReference<ProgressBar> pbRef : progressBarRefs)
            {
                final ProgressBar pb = pbRef.get();

                if (pb != null)
                {
                    pb.setProgress(integers[0]);
                    if (integers[0] == 100)
                    {
                        pb.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Renders the stored flyer for the given items with no screen and returns the bitmap, or null
     * if interrupted. It builds a fresh preview from the application context, restores the stored
     * settings, runs a ThumbnailLoadTask and blocks until that task's completion callback sets
     * doneWaiting, so the calling thread must not be the one that callback runs on. The preview's
     * bitmap cache is cleared before returning.
     */
    public static Bitmap renderBitmapSync(final Context context,
                                             final List<BasicThumbnailProperties> properties,
                                             final Point screenSize,
                                             final ProgressBar progressBar,
                                             final Lock cancelLock,
                                             final boolean[] cancelFlag)
    {
        // The task reads and writes only index 0, so the cell must have exactly one element.
        if (cancelFlag.length != 1)
        {
            throw new IllegalArgumentException("cancelFlag has to be of length 1");
        }

        Context appContext = context.getApplicationContext();

        final FlyerPreview previewControl = new FlyerPreview(appContext, screenSize, null);

            // Restore background, logo, text,Colors, etc.
            previewControl.consume((preview, flyerView, bitmap) -> {
                restorePreviousValues(appContext, previewControl, preview, flyerView, bitmap);
            });

        final ReentrantLock waitLock = new ReentrantLock();
        final Condition doneCondition = waitLock.newCondition();
        final boolean[] doneWaiting = new boolean[1];
        // Signals the waiting thread once the thumbnails are loaded
        Runnable waitTask = () -> {
            try
            {
                waitLock.lock();
                doneWaiting[0] = true;
                doneCondition.signal();
            }
            finally
            {
                waitLock.unlock();
            }
        };

        final ProgressBar[] progressBars = { progressBar };
        // The callback is passed weakly; the waitTask local keeps it reachable while this method
        // waits.
        ThumbnailLoadTask task = new ThumbnailLoadTask(appContext,
                previewControl, progressBars,
                properties,
                new WeakReference<>(waitTask), cancelLock, cancelFlag);

        TaskRunner.executeOnHighPriority(task);

        try
        {
            waitLock.lock();
            boolean waitSuccess = doneWaiting[0];

            // Wait for the task to finish
            while (!doneWaiting[0])
            {
                try
                {
                    doneCondition.await();
                }
                catch (InterruptedException e)
                {
                    // On interrupt the load is cancelled and no bitmap is made.
                    task.cancel(true);
                    return null;
                }
            }
        }
        finally
        {
            waitLock.unlock();
        }

        waitTask.run();

        // Renders on the calling thread, after the task's completion has installed the grid.
        Bitmap bitmap = previewControl.render();

        // Clear caches
        previewControl.clearBitmapCache();

        return bitmap;
    }

    /**
     * Settings used when nothing valid is stored: for each of the four TITLE_IDS the default
     * string, black text, a white backing and a 0.05 size ratio, then a white background, 3
     * columns and a 0.2 logo ratio. The version field is left at 0.
     */
    public static ScreenInfoProto$FlyerParameters defaultParameters(Context context)
    {
        ScreenInfoProto$FlyerParameters.Builder builder =
                ScreenInfoProto$FlyerParameters.newBuilder();

        for (int i = 0; i < TITLE_IDS.length; i++)
        {
            builder.addTitles(context.getString(R.string.flyer_default_text)).addColors(Color.BLACK).
                    addBackgroundColors(Color.WHITE).addTextSizes(0.05f);
        }
        builder.setBackgroundColor(Color.WHITE).setNumberOfColumns(3).
                setLogoRatioToWidth(DEFAULT_LOGO_SIZE);

        return builder.build();
    }

    /**
     * Applies the settings stored by onPause to the flyer views and preview, then loads the cached
     * logo and background images. Empty decoded bytes, a parse error or version 0, which onPause
     * does not write since it sets 1, all fall back to defaultParameters. With no stored string
     * only the cached images are loaded.
     */
    public static void restorePreviousValues(
            Context context,
            FlyerPreview previewControl,
            FlyerPreview preview,
            View flyerView,
            Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }

        String levelInfo = Preferences.getPref(context, "flyer_params");
        if (levelInfo != null)
        {
            // Decoded with URL_SAFE to match the flags onPause encodes with.
            final byte[] levelInfoBytes = Base64.decode(levelInfo, Base64.URL_SAFE);
            ScreenInfoProto$FlyerParameters parameters;
            try
            {
                parameters = levelInfoBytes == null || levelInfoBytes.length == 0 ?
                        defaultParameters(context) :
                        ScreenInfoProto$FlyerParameters.parseFrom(levelInfoBytes);
            }
            catch (InvalidProtocolBufferException e)
            {
                // Show default values
                parameters = defaultParameters(context);
            }

            if (parameters.getVersion() == 0)
            {
                parameters = defaultParameters(context);
            }

            // Setup colors etc.
            for (int i = 0; i < TITLE_IDS.length && i < parameters.getTitlesCount(); i++)
            {
                // Entries pair with TITLE_IDS by index; a stored list shorter than four leaves the
                // remaining views as laid out.
                final AppCompatTextView tv = flyerView.findViewById(TITLE_IDS[i]);
                if (tv != null)
                {
                    tv.setText(parameters.getTitles(i));

                    // Alpha is forced to opaque: a stored 0x00336699 shows as 0xFF336699.
                    int textColor = 0xFF000000 | parameters.getColors(i);
                    tv.setTextColor(textColor);

                    // A transparent stored backing (0) becomes white; any other value is used as
                    // stored, alpha included.
                    int backgroundColor = Color.WHITE;
                    if (parameters.getBackgroundColors(i) != Color.TRANSPARENT)
                    {
                        backgroundColor = parameters.getBackgroundColors(i);
                    }
                    tv.setBackgroundColor(backgroundColor);

                    // Sizes are applied only when there is one per title; the stored ratio also
                    // goes into the tag, where prepareForMeasurement turns it into pixels from the
                    // wrapper width.
                    if (parameters.getTextSizesCount() == parameters.getTitlesCount())
                    {
                        float size = parameters.getTextSizes(i);
                        size = Math.min(300, Math.max(20, parameters.getTextSizes(i)));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

                        tv.setTag(R.id.tag_size_width_ratio, parameters.getTextSizes(i));
                    }
                }
            }
            preview.setBackgroundColor(parameters.getBackgroundColor());
            ImageView backgroundView = flyerView.findViewById(R.id.flyer_background);
            if (backgroundView != null)
            {
                // Transparent means no colour was chosen and shows as white; any other colour gets
                // full alpha.
                if (parameters.getBackgroundColor() == Color.TRANSPARENT)
                {
                    backgroundView.setBackgroundColor(Color.WHITE);
                }
                else
                {
                    // Force an opaque color
                    backgroundView.setBackgroundColor(
                            0xFF000000 | parameters.getBackgroundColor());
                }
            }
            preview.setBorderColor(parameters.getBorderColor());

            // A stored 0 columns means unset and becomes 3.
            preview.columns = parameters.getNumberOfColumns() == 0 ? 3 :
                    parameters.getNumberOfColumns();

            ImageView logo = flyerView.findViewById(R.id.flyer_logo);
            if (logo != null)
            {
                // Tags carry the logo ratio, shape and corner so collectParameters can read them
                // back in onPause.
                logo.setTag(R.id.tag_size_width_ratio, parameters.getLogoRatioToWidth());

                // Set the logo shape tag
                final int shape = parameters.getLogoShape();
                preview.consume((currentPreview, currentView, currentBitmap) -> {
                    setLogoShapeTag(shape, currentPreview, currentView, currentBitmap);
                });

                loadLogo(context, preview);

                // Placeholder 64 x 64 params; setLogoPosition copies this size into its new
                // params, and prepareForMeasurement later resizes them from the ratio tag.
                logo.setLayoutParams(new ConstraintLayout.LayoutParams(64, 64));

                // Set the logo position
                final int corner = parameters.getLogoPosAngle();
                previewControl.consume(
                        (currentPreview, currentView, currentBitmap) -> {
                            setLogoPosition(corner, currentPreview, currentView, currentBitmap);
                        });
            }
        }

        // Runs whether or not settings were stored, so a cached logo still appears when the
        // defaults are used.
        loadLogo(context, previewControl);

        // Load the cached background image
        loadCachedImage(context,
                "flyer_background.jpg", 1,
                (bitmap) -> previewControl.consume(
                        (currentPreview, currentView, currentBitmap) ->
                        {
                            if (currentView == null)
                            {
                                return;
                            }
                            ImageView backgroundView =
                                    currentView.findViewById(R.id.flyer_background);
                            if (backgroundView != null)
                            {
                                backgroundView.setBackgroundColor(currentPreview.getBackgroundColor());
                                backgroundView.setImageBitmap(bitmap);
                            }
                        }));

    }

    /**
     * Stores the shape in the logo tag and reloads the cached logo with it. Refreshing is left to
     * the caller, because loadLogo requests a render only for an activity context and onStart
     * passes the application context.
     */
    public static void setLogoShape(final int shape,
                                       final Context context,
                                       FlyerPreview previewControl)
    {
        previewControl.consume(
                (preview, flyerView, bitmap) ->
                {
                    setLogoShapeTag(shape, preview, flyerView, bitmap);
                });
        loadLogo(context, previewControl);
    }

    /**
     * Records the shape on the logo view, where readLogoShape and collectParameters read it.
     */
    public static void setLogoShapeTag(int shape, FlyerPreview ignoredPreview,
                                        View flyerView, Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        ImageView logo = flyerView.findViewById(R.id.flyer_logo);
        if (logo != null)
        {
            logo.setTag(R.id.tag_logo_shape, shape);
        }
    }

    /**
     * Moves the logo, re-measures so the new constraints take effect, and queues an edit so the
     * change counts towards saving.
     */
    public final void setLogoCorner(int corner, FlyerPreview previewControl)
    {
        previewControl.consume(
                (preview, flyerView, bitmap) ->
                {
                    setLogoPosition(corner, preview, flyerView, bitmap);
                });
        previewControl.consume(FlyerGeneratorActivity::prepareForMeasurement);
        requestEditRefresh();
    }

    /**
     * Replaces the logo's layout params with new ones of the same size, anchored by corner angle:
     * 0 top-left and 90 top-right, centred on the titles block; 180 bottom-right and 270
     * bottom-left, centred on the footnotes block. Constraint 0 is ConstraintLayout's parent id.
     * Any other angle leaves the logo without constraints but still stores it in the tag.
     */
    public static void setLogoPosition(
            final int corner, FlyerPreview ignoredPreview, View flyerView, Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        ImageView logo = flyerView.findViewById(R.id.flyer_logo);
        if (logo == null)
        {
            return;
        }

        ConstraintLayout.LayoutParams logoParams =
                (ConstraintLayout.LayoutParams) logo.getLayoutParams();
        ConstraintLayout.LayoutParams newParams =
                new ConstraintLayout.LayoutParams(
                        logoParams.width, logoParams.height);
        // New params carry none of the old anchors, so moving to another corner cannot leave
        // conflicting constraints.
        switch (corner)
        {
            case 0:
                newParams.leftToLeft = 0;
                newParams.topToTop = R.id.titles_block;
                newParams.bottomToBottom = R.id.titles_block;
                newParams.leftMargin = flyerView.getContext().getResources().getDimensionPixelSize(
                        R.dimen.flyer_logo_default_margin);
                break;
            case 90:
                newParams.rightToRight = 0;
                newParams.topToTop = R.id.titles_block;
                newParams.bottomToBottom = R.id.titles_block;
                newParams.rightMargin = flyerView.getContext().getResources().getDimensionPixelSize(
                        R.dimen.flyer_logo_default_margin);
                break;
            case 180:
                newParams.rightToRight = 0;
                newParams.topToTop = R.id.footnotes_block;
                newParams.bottomToBottom = R.id.footnotes_block;
                newParams.rightMargin = flyerView.getContext().getResources().getDimensionPixelSize(
                        R.dimen.flyer_logo_default_margin);
                break;
            case 270:
                newParams.leftToLeft = 0;
                newParams.topToTop = R.id.footnotes_block;
                newParams.bottomToBottom = R.id.footnotes_block;
                newParams.leftMargin = flyerView.getContext().getResources().getDimensionPixelSize(
                        R.dimen.flyer_logo_default_margin);
                break;
        }

        logo.setLayoutParams(newParams);
        logo.setTag(R.id.tag_logo_position, corner);
    }

    /**
     * Reads the current shape tag, 0 when absent, and loads the cached logo file with it without
     * blocking; when the bitmap arrives it is set on the logo view. Nothing happens if no logo
     * file is cached.
     */
    public static void loadLogo(final Context context,
                                  FlyerPreview previewControl)
    {
        final int[] shape = new int[] { 0 };
        previewControl.consume(
                (preview, flyerView, bitmap) ->
                {
                    readLogoShape(shape, preview, flyerView, bitmap);
                });
        loadCachedImage(context,
                "flyer_logo.jpg",
                shape[0],
                (bitmap) ->
                {
                    previewControl.consume(
                            (currentPreview, currentView, currentBitmap) ->
                            {
                                applyLogoBitmap(bitmap, currentPreview, currentView, currentBitmap);
                            });
                    // The logo arrives after the render that was asked for, so the editor renders again.
                    if (context instanceof FlyerGeneratorActivity)
                    {
                        ((FlyerGeneratorActivity) context).requestRefresh();
                    }
                });
    }

    /**
     * Leaves shape[0] untouched when the logo or its tag is missing, so the caller's default
     * stands.
     */
    public static void readLogoShape(int[] shape,
                                       FlyerPreview ignoredPreview, View flyerView, Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        ImageView logo = flyerView.findViewById(R.id.flyer_logo);
        if (logo == null)
        {
            return;
        }
        Integer shapeObj = (Integer) logo.getTag(R.id.tag_logo_shape);
        if (shapeObj != null)
        {
            shape[0] = shapeObj.intValue();
        }
    }

    /**
     * Sets the loaded bitmap on the logo view if the layout has one.
     */
    public static void applyLogoBitmap(Bitmap bitmap,
                                         FlyerPreview ignoredPreview, View flyerView, Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        ImageView logo =
                flyerView.findViewById(R.id.flyer_logo);
        if (logo != null)
        {
            logo.setImageBitmap(bitmap);
        }
    }

    /**
     * Resets the background to white and deletes the cached image so later restores do not bring
     * it back, then clears the image view from the render loop through the queue. The queued
     * runnable runs while the loop holds stateLock and calls requestRefresh, which re-enters the
     * reentrant lock and forces one more render after the current one.
     */
    public void onBackgroundClearClick(View ignore)
    {
        if (previewControl == null)
        {
            return;
        }
        previewControl.setBackgroundColor(Color.WHITE);
        deleteCacheFile("flyer_background.jpg");
        enqueueRefresh(() -> {
            previewControl.consume(FlyerGeneratorActivity::clearBackgroundImage);
            requestRefresh();
        });
    }

    /**
     * Drops the background bitmap and paints the view white.
     */
    public static void clearBackgroundImage(
            FlyerPreview ignoredPreview, View flyerView, Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        ImageView imageView = flyerView.findViewById(R.id.flyer_background);
        if (imageView == null)
        {
            return;
        }
        imageView.setImageBitmap(null);
        imageView.setBackgroundColor(Color.WHITE);
    }

    /**
     * Removes a file from the app cache dir; a missing file or any error is ignored.
     */
    public final void deleteCacheFile(String file)
    {
        try
        {
            File cacheFile = new File(getCacheDir(), file);
            if (cacheFile.exists())
            {
                cacheFile.delete();
            }
        }
        catch (Exception es)
        {
            // Do nothing
        }
    }

    /**
     * Deletes the cached logo first so later loadLogo calls find nothing, then clears the view and
     * queues an edit. With no preview only the file is removed.
     */
    public void onLogoClearClick(View view)
    {
        deleteCacheFile("flyer_logo.jpg");

        if (previewControl != null)
        {
            previewControl.consume(
                    (ignoredPreview, flyerView, ignoredBitmap) ->
                    {
                        if (flyerView == null)
                        {
                            return;
                        }
                        ImageView imageView =
                                flyerView.findViewById(R.id.flyer_logo);
                        if (imageView != null)
                        {
                            imageView.setImageBitmap(null);
                        }
                    });
            requestEditRefresh();
        }
    }

    public void onPickBackgroundClick(View view)
    {
        Intent getIntent = new Intent(Intent.ACTION_PICK);
        getIntent.setType("image/*");
        // Request code 2 sends the picked image to the background branch of onActivityResult.
        startActivityForResult(getIntent, 2);
    }

    /**
     * Closes an open menu, asks for a fresh render, and on a new thread waits until that render is
     * on screen before sharing the preview bitmap and saving. The shared bitmap thus includes
     * every edit made before the click.
     */
    public void onShareClick(View shareView)
    {
        hideOpenMenu();
        requestRefresh();
        if (previewControl != null)
        {
            // Share once the latest requested version has been rendered
            new RefreshWaiterThread(stateLock, renderedVersion, requestedVersion, renderedCondition, uiHandler, () ->
            {
                previewControl.consume(
                        (ignoredPreview, ignoredView, previewBitmap) ->
                        {
                            if (previewBitmap == null)
                            {
                                return;
                            }
                            // The crop covers the whole bitmap.
                            ThumbnailRequest.CropRect crop = new ThumbnailRequest.CropRect(
                                    new Rect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight()));
                            Uri uri = null;

                            if (previewControl != null)
                            {
                                uri = ShareController.shareBitmap(getApplicationContext(),
                                        previewBitmap, crop);
                                shareImage(uri);

                                // Saved after the share chooser starts; saveFlyer exports only if
                                // edits have run since the last save.
                                saveFlyer();
                            }
                        }
                );
            }).start();
        }
    }

    /**
     * Exports the current preview bitmap when readyVersion, the count of queued edits run so far,
     * is above lastSavedVersion, then stores the selected row ids under lastListProcessed in
     * flyerPrefs for refreshPreview to compare. A fresh editor on an already saved selection has
     * readyVersion 0 and lastSavedVersion 0, so nothing is exported; after one queued edit
     * readyVersion is 1 and the export runs. The toast shows whenever a preview exists.
     */
    public final void saveFlyer()
    {
        if (previewControl == null)
        {
            return;
        }

        long version;
        try
        {
            // Read under stateLock because the render thread writes readyVersion.
            stateLock.lock();
            version = readyVersion[0];
        }
        finally
        {
            stateLock.unlock();
        }

        if (version > lastSavedVersion)
        {
            ThumbnailRequest processor = new ThumbnailRequest(getApplicationContext(),
                    screenSize.x, screenSize.y);
            previewControl.consume((ignoredPreview, ignoredView, bitmap) -> {
                if (bitmap != null)
                {
                    processor.processBitmap(bitmap,
                            System.currentTimeMillis(), true, false);
                }
            });
            processor.exportCropDefault(null, false);
            // Recorded after the export; running later edits pushes readyVersion past it again.
            lastSavedVersion = version;

            // Save the properties we used to render the thumbnail
            // So we can check if the preview contents have changed
            final List<BasicThumbnailProperties> thumbnails = loadSelectedThumbnails();
            if (thumbnails != null)
            {
                final SharedPreferences preferences = getSharedPreferences(
                        "flyerPrefs", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferences.edit();

                // Row ids are stored as strings because SharedPreferences holds string sets.
                ArraySet<String> rowIds = new ArraySet<>(0);
                for (BasicThumbnailProperties thumbnailProperty : thumbnails)
                {
                    rowIds.add(String.valueOf(thumbnailProperty.rowSelId));
                }
                editor.putStringSet("lastListProcessed", rowIds);
                editor.apply();
            }
        }
        AppUtils.showToast(FlyerGeneratorActivity.this,
                R.string.toast_the_flyer_was_saved, Toast.LENGTH_SHORT);
    }

    /**
     * Opens a share chooser for the image URI with read permission granted; a null URI does
     * nothing, and a failure to start the chooser is logged rather than thrown.
     */
    public final void shareImage(Uri imageUri)
    {
        if (imageUri == null)
        {
            return;
        }

        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(this);
        builder.addStream(imageUri);
        final Intent intent = builder.getIntent();
        intent.setData(imageUri);
        intent.setType("image/*");

        try {
            Intent chooser = Intent.createChooser(intent, getString(R.string.share_text_image));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(chooser);
        }
        catch (Exception caught)
        {
            CrashLogger.logException(caught, TAG, "Flyer caught", null);
        }
    }

    /**
     * Lowers the column count, re-measures, reloads the grid through refreshPreview and queues an
     * edit so the change can be saved.
     */
    public final void onColumnsMinusClick()
    {
        if (previewControl == null)
        {
            return;
        }
        previewControl.consume(FlyerGeneratorActivity::decrementColumns);
        previewControl.consume(FlyerGeneratorActivity::prepareForMeasurement);
        refreshPreview();
        requestEditRefresh();
    }

    /**
     * Same steps as onColumnsMinusClick, with the upper limit from incrementColumns.
     */
    public final void onColumnsPlusClick()
    {
        if (previewControl == null)
        {
            return;
        }
        previewControl.consume(FlyerGeneratorActivity::incrementColumns);
        previewControl.consume(FlyerGeneratorActivity::prepareForMeasurement);
        refreshPreview();
        requestEditRefresh();
    }

    /**
     * Grows the logo ratio tag by 0.01 and keeps it only if the result stays within 0.01..0.3, so
     * 0.20 becomes 0.21 while 0.30 stays. The new ratio becomes pixels at the next
     * prepareForMeasurement.
     */
    public void onLogoClickPlus(View ignore)
    {
        if (previewControl == null)
        {
            return;
        }
        previewControl.consume(
                (ignoredPreview, flyerView, ignoredBitmap) ->
                {
                    if (flyerView == null)
                    {
                        return;
                    }
                    ImageView logo = flyerView.findViewById(R.id.flyer_logo);
                    if (logo != null)
                    {
                        float logoSizeRatio = DEFAULT_LOGO_SIZE;
                        if (logo.getTag(R.id.tag_size_width_ratio) != null)
                        {
                            logoSizeRatio = (float)logo.getTag(R.id.tag_size_width_ratio);
                        }
                        logoSizeRatio += 0.01f;

                        if (logoSizeRatio >= 0.01f && logoSizeRatio <= 0.3f)
                        {
                            logo.setTag(R.id.tag_size_width_ratio, logoSizeRatio);
                        }
                    }
                });
        requestEditRefresh();
    }

    /**
     * Shrinks the ratio by 0.01 under the same range check; at 0.01 the step would reach 0, so the
     * ratio stays 0.01.
     */
    public void onLogoClickMinus(View ignore)
    {
        if (previewControl == null)
        {
            return;
        }
        previewControl.consume(
                (ignoredPreview, flyerView, ignoredBitmap) ->
                {
                    if (flyerView == null)
                    {
                        return;
                    }
                    ImageView logo = flyerView.findViewById(R.id.flyer_logo);
                    if (logo != null)
                    {
                        float logoSizeRatio = DEFAULT_LOGO_SIZE;
                        if (logo.getTag(R.id.tag_size_width_ratio) != null)
                        {
                            logoSizeRatio = (float)logo.getTag(R.id.tag_size_width_ratio);
                        }
                        logoSizeRatio -= 0.01f;

                        if (logoSizeRatio >= 0.01f && logoSizeRatio <= 0.3f)
                        {
                            logo.setTag(R.id.tag_size_width_ratio, logoSizeRatio);
                        }
                    }
                });
        requestEditRefresh();
    }

    public void onLogoClickEdit(View ignore)
    {
        Intent getIntent = new Intent(Intent.ACTION_PICK);
        getIntent.setType("image/*");
        // Request code 1 sends the picked image to the logo branch of onActivityResult.
        startActivityForResult(getIntent, 1);
    }

    /**
     * Handles picked images: code 1 stores a logo and code 2 a background. A cancelled pick,
     * missing data or a destroyed preview is ignored, and a URI that cannot be opened is skipped
     * before decoding.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK || data == null || previewControl == null)
        {
            return;
        }
        Uri selectedImage = data.getData();

        switch (requestCode)
        {
            case 1:
            {
                // Logo
                final int maxAssetSize = this.getResources().getDimensionPixelSize(
                        R.dimen.flyer_max_logo_size);
                if (canReadUri(selectedImage))
                {
                    // Decoded within flyer_max_logo_size on both axes, then cached as PNG under
                    // the logo file name.
                    Bitmap bitmap =
                            ThumbnailRequest.decodeImageUri(this, selectedImage,
                                    maxAssetSize, maxAssetSize);
                    if (bitmap != null)
                    {
                        saveBitmapToCache(bitmap, "flyer_logo.jpg");
                        // onStart has already loaded the cached logo, so the new one is loaded now.
                        loadLogo(this, previewControl);
                        requestEditRefresh();
                    }
                }
                break;
            }
            case 2:
            {
                // Background
                if (canReadUri(selectedImage))
                {
                    // Target size is the size of the current preview bitmap, or 1 x 1 if nothing
                    // has rendered yet.
                    int[] desiredBackgroundSize = new int[] { 1, 1 };
                    previewControl.consume(
                            (ignoredPreview, ignoredView, bitmap) ->
                            {
                                if (bitmap == null)
                                {
                                    return;
                                }
                                desiredBackgroundSize[0] = bitmap.getWidth();
                                desiredBackgroundSize[1] = bitmap.getHeight();
                            });
                    // Decoded within the larger screen dimension on both axes.
                    final int assetSize = Math.max(screenSize.x, screenSize.y);
                    // Capture bitmap thumbnail at screen size resolution
                    Bitmap bitmap =
                            ThumbnailRequest.decodeImageUri(this, selectedImage,
                                    assetSize, assetSize);
                    if (bitmap != null)
                    {
                        // Create a freshly allocated bitmap, with adequate size
                        Bitmap previewBitmap = Bitmap.createBitmap(
                                Math.max(1, desiredBackgroundSize[0]),
                                Math.max(1, desiredBackgroundSize[1]),
                                Bitmap.Config.ARGB_8888);
                        Canvas previewCanvas = new Canvas();
                        previewCanvas.setBitmap(previewBitmap);

                        Rect areaToRender = new Rect();

                        // Crop the center square of the source
                        if (bitmap.getHeight() > bitmap.getWidth())
                        {
                            // A 1000 x 1600 portrait image gives an offset of (1600 - 1000) / 2 =
                            // 300 and the source rect (0, 300, 1000, 1300); a landscape image is
                            // trimmed left and right instead.
                            areaToRender.set(0, (bitmap.getHeight() - bitmap.getWidth()) / 2,
                                    bitmap.getWidth(), bitmap.getHeight() -
                                            ((bitmap.getHeight() - bitmap.getWidth()) / 2));
                        }
                        else
                        {
                            areaToRender.set((bitmap.getWidth() - bitmap.getHeight()) / 2, 0,
                                    bitmap.getWidth() -
                                            ((bitmap.getWidth() - bitmap.getHeight()) / 2),
                                    bitmap.getHeight());
                        }
                        // The square is scaled to fill the whole target bitmap, so a non-square
                        // target stretches it.
                        Rect destinationRectangle = new Rect(0, 0,
                                previewCanvas.getWidth(), previewCanvas.getHeight());

                        try
                        {
                            // A drawing error is logged, and the blank or partly drawn bitmap is
                            // still cached and applied.
                            previewCanvas.drawBitmap(bitmap, areaToRender,
                                    destinationRectangle, null);
                        }
                        catch (Exception exception)
                        {
                            CrashLogger.logException(exception, TAG, "Flyer", null);
                        }

                        saveBitmapToCache(previewBitmap, "flyer_background.jpg");

                        previewControl.consume(
                                (currentPreview, currentView, currentBitmap) ->
                                {
                                    applyBackgroundBitmap(previewBitmap,
                                            currentPreview, currentView, currentBitmap);
                                });
                        requestEditRefresh();
                    }
                }
                break;
            }
        } // End of Switch
    }

    /**
     * Shows the image and sets the preview's background colour to white; nothing changes when the
     * layout has no background view.
     */
    public static void applyBackgroundBitmap(Bitmap previewBitmap,
                                               FlyerPreview preview, View flyerView, Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        ImageView imageView =
                flyerView.findViewById(R.id.flyer_background);
        if (imageView == null)
        {
            return;
        }

        preview.setBackgroundColor(Color.WHITE);
        imageView.setImageBitmap(previewBitmap);
    }

    /**
     * Writes the bitmap as PNG into the app cache dir under the given name, whatever its
     * extension; the quality value is ignored for lossless PNG. A failed write is ignored.
     */
    public final void saveBitmapToCache(Bitmap previewBitmap, String file)
    {
        if (previewBitmap == null)
        {
            return;
        }
        File imageFile = new File(getCacheDir(), file);
        try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile))
        {
            previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        }
        catch (Exception exception)
        {
            // Do nothing - just don't save
        }
    }

    /**
     * True only if the content resolver can open the URI; the stream is closed without being read.
     */
    public final boolean canReadUri(Uri uri)
    {
        if (uri == null)
        {
            return false;
        }
        try (InputStream stream = getContentResolver().openInputStream(uri))
        {
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * Closes every other menu in MENU_IDS and flips the chosen one, so opening a menu closes the
     * rest. An id not found in the layout does nothing.
     */
    public final void toggleMenu(@IdRes int id)
    {
        final View container = findViewById(id);
        if (container == null)
        {
            return;
        }
        for (int i : MENU_IDS)
        {
            if (i != id)
            {
                AppUtils.setWindowChildVisibility(getWindow(), i,
                        View.GONE);
            }
        }
        container.setVisibility(container.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the first visible menu in MENU_IDS order and reports whether one was open;
     * onBackPressed uses the result to consume the back press.
     */
    public final boolean hideOpenMenu()
    {
        for (int i : MENU_IDS)
        {
            final View menu;
            if ((menu = findViewById(i)) != null)
            {
                if (menu.getVisibility() == View.VISIBLE)
                {
                    menu.setVisibility(View.GONE);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Static route for queueing an update on a given activity.
     */
    public static void forwardRefresh(FlyerGeneratorActivity activity, Runnable task)
    {
        activity.enqueueRefresh(task);
    }

    /**
     * Adds an update for the render loop to run on its own thread before the next render, then
     * requests that render. The task runs while stateLock is held, so it must not wait on another
     * thread that needs that lock.
     */
    public final void enqueueRefresh(Runnable task)
    {
        try
        {
            stateLock.lock();
            pendingRunnables.add(task);
        }
        finally
        {
            stateLock.unlock();
        }
        requestRefresh();
    }

    /**
     * An edit that queues no update of its own queues an empty one, so the render loop counts it
     * in readyVersion as it counts text and colour edits, and saveFlyer exports it.
     */
    public final void requestEditRefresh()
    {
        enqueueRefresh(() -> { });
    }

    /**
     * Bumps requestedVersion and wakes the render loop; several calls made before the loop wakes
     * collapse into one render of the newest version, since the loop reads the latest value.
     */
    public final void requestRefresh()
    {
        try
        {
            stateLock.lock();
            requestedVersion[0] = requestedVersion[0] + 1;
            versionChangedCondition.signal();
        }
        finally
        {
            stateLock.unlock();
        }
    }

    /**
     * Shows a full-width colour picker; clearing the not-focusable flags lets its window take
     * focus and use the soft keyboard.
     */
    public final void showColorDialog(int initialColor, ColorSelectedCallback callback)
    {
        ColorPickerDialog colorPickerDialog =
                new ColorPickerDialog(FlyerGeneratorActivity.this,
                        callback::onColorSelected, initialColor);
        AppUtils.showDialogSafe(colorPickerDialog, null);
        Window window = colorPickerDialog.getWindow();
        if (window != null)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public String getScreenName()
    {
        return "Flyer";
    }

    /**
     * Callback whose onColorSelected receives the picked colour; run does nothing.
     */
    public static abstract class ColorSelectedCallback implements Runnable
    {
        public abstract void onColorSelected(int color);

        @Override
        public void run()
        {

        }
    }

    /**
     * Starts the editor with the selected row ids in a bundle under EXTRA_BUNDLE;
     * loadSelectedThumbnails later keeps at most ten of them.
     */
    public static void launchFlyerEditor(Activity context,
                                         List<DataContentProvider.BasicThumbnailProperties> thumbnailsProperties)
    {
        final Intent intent = new Intent(context, FlyerGeneratorActivity.class);
        final Bundle bundle = new Bundle();
        long[] batchIds = new long[thumbnailsProperties.size()];
        for (int i = 0; i < Math.min(thumbnailsProperties.size(), 5000); i++)
            batchIds[i] = thumbnailsProperties.get(i).rowSelId;
        bundle.putLongArray(EXTRA_LIST_OF_ASSETS, batchIds);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Menus handled as a group by toggleMenu and hideOpenMenu; the order sets which menu
     * hideOpenMenu closes first.
     */
    public static final int[] MENU_IDS = new int[] {
      R.id.flyer_text_menu,
      R.id.flyer_logo_menu,
      R.id.flyer_background_menu,
        R.id.flyer_columns_menu
    };

    /**
     * Maps each editor view id to the flyer text view it edits; onStart binds editors through it
     * and selectTouchedTarget hit-tests its values.
     */
    public static final Map<Integer, Integer> EDIT_TO_TEXT_IDS = new ArrayMap<>();

    static {
        EDIT_TO_TEXT_IDS.put(R.id.edit_title1, R.id.title1);
        EDIT_TO_TEXT_IDS.put(R.id.edit_title2, R.id.title2);
        EDIT_TO_TEXT_IDS.put(R.id.edit_title3, R.id.title3);
        EDIT_TO_TEXT_IDS.put(R.id.edit_footnotes, R.id.footnotes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppUtils.logMemoryUsage(TAG, "onResume");
        // Asks for a render each time the screen comes back.
        requestRefresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets the version cells so the first render runs without a request, and fills screenSize
        // from the real display metrics before onStart uses it.
        super.onCreate(savedInstanceState);
        requestedVersion[0] = 0;
        renderedVersion[0] = -1;
        setContentView(R.layout.flyer_editor);
        AppUtils.getRealMetrics(getWindowManager(), screenSize);
    }

    /**
     * Stores the current settings as URL-safe, unwrapped Base64 of a FlyerParameters message under
     * flyer_params. Version 1 marks the record as written, since restorePreviousValues treats
     * version 0 as absent. With no preview only the version is stored.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        ScreenInfoProto$FlyerParameters.Builder builder =
                ScreenInfoProto$FlyerParameters.newBuilder();
        builder.setVersion(1);
        if (previewControl != null)
        {
            previewControl.consume(
                    (preview, flyerView, bitmap) ->
                    {
                        collectParameters(builder, preview, flyerView, bitmap);
                    });
        }
        String levelInfo =
                Base64.encodeToString(builder.build().toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);

        Preferences.setSharedPrefValue(this, "flyer_params", levelInfo, false, false);
    }

    /**
     * Reads the settings back from the views in TITLE_IDS order: text, current text colour,
     * backing colour (0 unless it is a ColorDrawable) and the size ratio tag (0.05 if absent),
     * then the preview colours and columns and the logo ratio, corner and shape tags. Nothing is
     * added without a flyer view.
     */
    public static void collectParameters(ScreenInfoProto$FlyerParameters.Builder builder,
                                          FlyerPreview preview, View flyerView, Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        for (int id : TITLE_IDS)
        {
            AppCompatTextView textView = flyerView.findViewById(id);
            if (textView == null)
            {
                continue;
            }

            builder.addTitles(textView.getText().toString());
            builder.addColors(textView.getCurrentTextColor());

            Drawable backDrawable = textView.getBackground();
            int backgroundColor = 0;
            if (backDrawable instanceof ColorDrawable)
            {
                backgroundColor = ((ColorDrawable) backDrawable).getColor();
            }

            builder.addBackgroundColors(backgroundColor);
            float textSizeRatio = 0.05f;
            if (textView.getTag(R.id.tag_size_width_ratio) != null)
            {
                textSizeRatio = (float)textView.getTag(R.id.tag_size_width_ratio);
            }
            builder.addTextSizes(textSizeRatio);
        }
        builder.setBackgroundColor(preview.getBackgroundColor())
                .setBorderColor(preview.getBorderColor())
                .setNumberOfColumns(preview.columns);

        // Save the logo parameters
        ImageView logo = flyerView.findViewById(R.id.flyer_logo);
        if (logo != null)
        {
            float logoSizeWidthRatio = DEFAULT_LOGO_SIZE;
            if (logo.getTag(R.id.tag_size_width_ratio) != null)
            {
                logoSizeWidthRatio = (float)logo.getTag(R.id.tag_size_width_ratio);
            }
            builder.setLogoRatioToWidth(logoSizeWidthRatio);
            Integer angle = (Integer) logo.getTag(R.id.tag_logo_position);
            if (angle != null)
            {
                builder.setLogoPosAngle(angle);
            }
            Integer shape = (Integer) logo.getTag(R.id.tag_logo_shape);
            if (shape != null)
            {
                builder.setLogoShape(shape);
            }
        }
    }

    /**
     * Builds the preview and wires the screen. The preview is created and restored first so the
     * editors can read its text views; refreshPreview then starts loading the grid, and uiHandler
     * exists before the render task that receives it starts. The overflow callback shows or hides
     * the too-long warning on the main thread.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        previewControl = new FlyerPreview(this,
                screenSize, (overflow) ->
                runOnUiThread(() -> {
                    findViewById(R.id.warning_image_too_long)
                            .setVisibility(overflow ? View.VISIBLE : View.GONE);
                })
        );

        // Runs the first measure and restores stored settings into the new preview's views.
        previewControl.consume(FlyerGeneratorActivity::initPreview);

        findViewById(R.id.background_select_color_button).
                setOnClickListener((view) -> {
                    if (previewControl == null)
                    {
                        return;
                    }
                    showColorDialog(previewControl.getBackgroundColor(),
                            new FlyerBackgroundCallback(this));
                });
        findViewById(R.id.border_clear).
                setOnClickListener((view) ->
                {
                    if (previewControl != null)
                    {
                        previewControl.consume((preview, ignoredView, ignoredBitmap) -> {
                            preview.setBorderColor(Color.TRANSPARENT);
                        });
                    }
                    refreshPreview();
                    requestEditRefresh();
                });
        for (Map.Entry<Integer, Integer> textProperties :
                EDIT_TO_TEXT_IDS.entrySet())
        {
            // Each editor is filled from its flyer text view and given a listener that writes back
            // to it; editors missing from the layout are skipped.
            int editId = textProperties.getKey();
            int textId = textProperties.getValue();

            EditorTextProperties editTextPropertiesView =
                    findViewById(editId);
            if (editTextPropertiesView == null)
            {
                continue;
            }

            // Local copy read once, since onDestroy can null the field.
            FlyerPreview previewControl = this.previewControl;
            if (previewControl == null)
            {
                continue;
            }
            previewControl.consume(
                    (preview, flyerView, bitmap) ->
                    {
                        bindTextEditor(textId, editTextPropertiesView, preview, flyerView, bitmap);
                    });
            // One render request per bound editor.
            requestRefresh();
        }

        findViewById(R.id.logo_edit_button).
                setOnClickListener(this::onLogoClickEdit);
        findViewById(R.id.logo_plus_button).
                setOnClickListener(this::onLogoClickPlus);
        findViewById(R.id.logo_minus_button).
                setOnClickListener(this::onLogoClickMinus);
        findViewById(R.id.logo_on_top_left_corner).
                setOnClickListener((ignore) -> setLogoCorner(0, previewControl));

        findViewById(R.id.logo_on_top_right_corner).
                setOnClickListener((ignore) -> setLogoCorner(90, previewControl));
        findViewById(R.id.logo_on_bottom_right_corner).
                setOnClickListener((ignore) -> setLogoCorner(180, previewControl));
        findViewById(R.id.logo_on_bottom_left_corner).
                setOnClickListener((ignore) -> setLogoCorner(270, previewControl));

        findViewById(R.id.logo_shape_circle).
                setOnClickListener((ignore) -> {
                    // Shape 0 comes from the circle button and 1 from the square button; with the
                    // application context loadLogo requests no render itself, so
                    // requestEditRefresh does.
                    setLogoShape(0, getApplicationContext(), previewControl);
                    requestEditRefresh();
                    refreshPreview();
                });
        findViewById(R.id.logo_shape_square).
                setOnClickListener((ignore) -> {
                    setLogoShape(1, getApplicationContext(), previewControl);
                    requestEditRefresh();
                    refreshPreview();
                });
        findViewById(R.id.logo_clear).setOnClickListener(this::onLogoClearClick);
        findViewById(R.id.background_clear).setOnClickListener(this::onBackgroundClearClick);
        findViewById(R.id.background_select_image_button).setOnClickListener(this::onPickBackgroundClick);
        findViewById(R.id.image_border_select_color_button).setOnClickListener((ignored) ->
        {
            showBorderColorDialog();
        });

        findViewById(R.id.buttom_share_flyer).setOnClickListener(this::onShareClick);

        findViewById(R.id.save_flyer).setOnClickListener((view) -> saveFlyer());

        findViewById(R.id.flyer_text_controls)
                .setOnClickListener((unused) -> {
                    toggleMenu(R.id.flyer_text_menu);
                });
        findViewById(R.id.flyer_logo_controls)
                .setOnClickListener((unused) -> {
                    toggleMenu(R.id.flyer_logo_menu);
                });
        findViewById(R.id.flyer_background_controls)
                .setOnClickListener((unused) -> {
                    toggleMenu(R.id.flyer_background_menu);
                });
        findViewById(R.id.flyer_column_controls)
                .setOnClickListener((unused) -> {
                    toggleMenu(R.id.flyer_columns_menu);
                });
        findViewById(R.id.columns_plus_button).setOnClickListener((unused) -> {
            onColumnsPlusClick();
        });
        findViewById(R.id.columns_minus_button).setOnClickListener((unused) -> {
            onColumnsMinusClick();
        });
        findViewById(R.id.flyer_container).setOnClickListener((unused) -> {
            Analytics.logAnalyticsClick(getApplicationContext(), "vfst_flyer_btn");
        });

        // Starts the thumbnail load; its completion requests a render.
        refreshPreview();

        uiHandler = new Handler(Looper.getMainLooper());

        DalnoniaRenderer renderer =
                findViewById(R.id.flyer_preview);
        renderer.setOnTapListener(new FlyerTouchHandler(this));

        // The task shares this activity's lock, conditions, queue and counter cells by reference.
        previewTask = new PreviewRenderTask(this, uiHandler, renderer,
                previewControl, stateLock, versionChangedCondition, renderedCondition, pendingRunnables,
                readyVersion, requestedVersion, renderedVersion);
        TaskRunner.executeOnHighPriority(previewTask);
    }

    /**
     * Same dialog setup as showColorDialog, starting from the current border colour and applying
     * the pick through setBorderColor.
     */
    public final void showBorderColorDialog()
    {
        if (previewControl == null)
        {
            return;
        }
        ColorPickerDialog colorPickerDialog =
                new ColorPickerDialog(FlyerGeneratorActivity.this, this::setBorderColor, previewControl.getBorderColor());
        AppUtils.showDialogSafe(colorPickerDialog, null);
        Window window = colorPickerDialog.getWindow();
        if (window != null)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Applies the border colour, reloads the grid so the cards pick up the new shadow colour, and
     * queues an edit.
     */
    private void setBorderColor(int color)
    {
        if (previewControl == null)
        {
            return;
        }
        previewControl.setBorderColor(color);
        refreshPreview();
        requestEditRefresh();
    }

    /**
     * Copies text, colour and backing colour (0 unless the background is a ColorDrawable) from a
     * flyer text view into its editor, then attaches a listener that edits that text view.
     */
    public void bindTextEditor(int textId,
                                EditorTextProperties editTextPropertiesView,
                                FlyerPreview ignoredPreview, View flyerView, Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        final AppCompatTextView textView = flyerView.findViewById(textId);

        if (textView == null)
        {
            return;
        }
        editTextPropertiesView.setText(textView.getText());
        editTextPropertiesView.setTextColor(textView.getCurrentTextColor());

        final Drawable backDrawable = textView.getBackground();
        final int textViewBackgroundColor;
        if (backDrawable instanceof ColorDrawable)
        {
            textViewBackgroundColor = ((ColorDrawable) backDrawable).getColor();
        }
        else
        {
            textViewBackgroundColor = 0;
        }
        editTextPropertiesView.setCurrentBackgroundColor(textViewBackgroundColor);
        editTextPropertiesView.setEditorTextPropertiesListener(new EditorTextListener(this, textView));
    }

    /**
     * Back first closes an open menu, then resets a zoom outside 0.9..1.1, and only then leaves
     * the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (hideOpenMenu())
        {
            return;
        }

        DalnoniaRenderer renderer = findViewById(R.id.flyer_preview);
        if (renderer != null &&
                (renderer.getScaleFactor() < 0.9 || renderer.getScaleFactor() > 1.1))
        {
            renderer.resetZoom();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cancels the render loop; the next onStart starts a new one.
        if (previewTask != null)
        {
            previewTask.cancel(true);
            previewTask = null;
        }
        if (layoutListener == null && previewControl != null)
        {
            previewControl.consume(
                    (ignoredPreview, flyerView, ignoredBitmap) ->
                    {
                        if (flyerView == null)
                        {
                            return;
                        }
                        View wrapper = flyerView.findViewById(R.id.grid_flyer_wrapper);
                        if (wrapper != null)
                        {
                            wrapper.removeOnLayoutChangeListener(layoutListener);
                        }
                    });
        }
    }

    /**
     * Sets the shared cancel flag under cancelLock so a running thumbnail load stops at its next
     * item, cancels the task, detaches the shown bitmap and drops the preview so late callbacks
     * find null.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            cancelLock.lock();
            cancelFlag[0] = true;
        }
        finally
        {
            cancelLock.unlock();
        }

        if (thumbnailTask != null)
        {
            // If not complete do not allow it to call the callback
            thumbnailTask.cancel(true);
            thumbnailTask = null;
        }

        DalnoniaRenderer renderer = findViewById(R.id.flyer_preview);
        if (renderer != null)
        {
            renderer.setImageBitmap(null);
        }

        previewControl = null;

        System.gc();
    }

    /**
     * Low-memory notice handled by requesting a garbage collection.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        long lowMemCount = Runtime.getRuntime().totalMemory() / 1048576L;
        System.gc();
    }

    /**
     * Trim requests at any level are also handled by requesting a garbage collection.
     */
    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        long lowMemCount = Runtime.getRuntime().totalMemory() / 1048576L;
        System.gc();
    }

    /**
     * First-time setup of a preview's view: measure it, then restore stored settings and cached
     * images. Nothing happens without a view.
     */
    public static void initPreview(FlyerPreview preview, View flyerView, Bitmap ignoredBitmap)
    {
        if (flyerView == null)
        {
            return;
        }
        preview.consume(FlyerGeneratorActivity::prepareForMeasurement);

        Context context = flyerView.getContext();
        preview.consume((currentPreview, currentView, currentBitmap) -> {
            restorePreviousValues(context, preview, currentPreview, currentView, currentBitmap);
        });
    }

    /**
     * Loads a cached file through ShapedImageLoader on the main looper and hands the result to
     * callback. A missing file returns at once and the callback is not run. Shape 0 maps to loader
     * mode 2 and any other shape to mode 1.
     */
    public static void loadCachedImage(Context context,
                                        String filename,
                                        final int shape,
                                        ShapedImageLoader.ThumbnailCallback callback)
    {
        try
        {
            File file = new File(context.getCacheDir(), filename);
            if (!file.exists())
            {
                return;
            }
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                    () ->
                    {
                        ShapedImageLoader.loadThumbnail(context,
                                Uri.fromFile(new File(context.getCacheDir(),
                                        filename)),
                                shape == 0 ? 2 : 1,
                                callback);
                    });
        }
        catch (final Exception exception)
        {
            CrashLogger.logException(exception, TAG, "asset", null);
        }
    }

    /**
     * Reloads the grid for the current selection. It compares the selection with the row ids
     * stored at the last save to set lastSavedVersion, shows the progress bar only if loading
     * outlasts 500 ms, and arms a one-shot layout listener that requests a render when the grid
     * wrapper next lays out. It then clears the cancel flag and starts a ThumbnailLoadTask whose
     * completion calls requestRefresh.
     */
    public final void refreshPreview()
    {
        if (previewControl == null)
        {
            return;
        }
        final List<BasicThumbnailProperties> thumbnails = loadSelectedThumbnails();
        if (thumbnails == null)
        {
            return;
        }

        // Compare with the list stored when the flyer was last saved
        SharedPreferences preferences = getSharedPreferences(
                "flyerPrefs", Context.MODE_PRIVATE);

        Set<String> currentRenderedThumbnailRowIds = preferences.getStringSet(
                "lastListProcessed",
                new ArraySet<>(0));

        // Check first by size
        boolean alreadyRendered;
        // Sizes are compared first; with equal sizes every current id must be in the stored set.
        // Stored {4, 7, 9} matches rows 4, 7, 9 but not rows 4, 7, 8.
        if (thumbnails.size() != currentRenderedThumbnailRowIds.size())
        {
            alreadyRendered = false;
        }
        else
        {
            alreadyRendered = true;
            // Then compare the rows
            for (final BasicThumbnailProperties properties : thumbnails)
            {
                if (!currentRenderedThumbnailRowIds.contains(String.valueOf(properties.rowSelId)))
                {
                    alreadyRendered = false;
                    break;
                }
            }
        }

        // 0 makes saveFlyer skip the export until an edit has run; -1 makes the next save export
        // even with no edits.
        lastSavedVersion = alreadyRendered ? 0 : -1;

        invalidateCallback = this::requestRefresh;
        ProgressBar progressBar = findViewById(R.id.progress_bar_preview);
        if (progressBar != null)
        {
            progressBar.setProgress(0);
            final Handler handler = new Handler(Looper.getMainLooper());
            // After 500 ms the bar is shown only if loading has not reached 100.
            handler.postDelayed(() ->
            {
                if (progressBar.getProgress() != 100)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, 500);
        }

        if (layoutListener == null)
        {
            // Removes itself after the first layout change and clears the field, so the next
            // refreshPreview can arm a new one.
            layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    FlyerGeneratorActivity.this.requestRefresh();
                    v.removeOnLayoutChangeListener(this);
                    layoutListener = null;
                }
            };

            previewControl.consume(
                    (ignoredPreview, flyerView, ignoredBitmap) ->
                    {
                        if (flyerView == null)
                        {
                            return;
                        }
                        View wrapper = flyerView.findViewById(R.id.grid_flyer_wrapper);
                        if (wrapper != null)
                        {
                            wrapper.addOnLayoutChangeListener(
                                    layoutListener);
                        }
                    });
        }

        final ProgressBar[] progressBars = { progressBar };

        try
        {
            cancelLock.lock();
            // Cleared because onDestroy may have set it, and the new task reads it before each
            // item.
            cancelFlag[0] = false;
        }
        finally
        {
            cancelLock.unlock();
        }

        thumbnailTask = new ThumbnailLoadTask(this, previewControl,
                progressBars, thumbnails, new WeakReference<>(invalidateCallback), cancelLock,
                cancelFlag);
        TaskRunner.executeOnHighPriority(thumbnailTask);
    }

    /**
     * Returns properties for the row ids in the launch intent, or null when the extras are
     * missing. All selections are queried, and a row is kept when its id is in the set, in cursor
     * order rather than intent order, stopping at ten.
     */
    public final ArrayList<BasicThumbnailProperties> loadSelectedThumbnails()
    {
        // Grab the list of batch to share/crop
        final Bundle bundle = getIntent().getBundleExtra(EXTRA_BUNDLE);
        if (bundle == null)
        {
            return null;
        }
        long[] listOfData = bundle.getLongArray(EXTRA_LIST_OF_ASSETS);

        if (listOfData == null)
        {
            return null;
        }

        // First select the rows from the thumbnails
        ArraySet<Long> selectionOfRows = new ArraySet<>(0);
        for (long r : listOfData)
        {
            selectionOfRows.add(r);
        }

        ThumbnailCursor selectionCursor =
                DataContentProvider.getBasicPropertiesOfSelectionsForQuery(getApplicationContext(), null);

        // Add up the properties we get
        ArrayList<BasicThumbnailProperties> thumbNailsProperties = new ArrayList<>();

        for (int i = 0; i < selectionCursor.cursor.rowCount; i++)
        {
            if (selectionOfRows.contains(selectionCursor.getId(i)))
            {
                BasicThumbnailProperties p = 
                        selectionCursor.getProperties(getApplicationContext(), i);
                thumbNailsProperties.add(p);
                if (thumbNailsProperties.size() >= 10)
                    return thumbNailsProperties;
            }
        }

        return thumbNailsProperties;
    }

    /**
     * Scratch rect for hit tests on the UI thread.
     */
    public final Rect tmpRect = new Rect();
    /**
     * Real display size, filled in onCreate; it sets the decode size of picked backgrounds and the
     * export size.
     */
    public final Point screenSize = new Point();

}
