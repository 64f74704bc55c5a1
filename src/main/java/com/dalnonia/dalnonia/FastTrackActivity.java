/*
 * Runs the screen that reviews a fresh capture. The static launch methods hand the bitmap over,
 * either through pendingBitmap in the main process or through the provider's buffer in other
 * processes. prepareProcessor wraps the bitmap in a future on a new ScreenProcessor and cancels
 * any older task. The activity is then started with the job's timestamp. onCreate matches the job
 * by that timestamp, attaches a weak callback, and defers recognition to an idle handler. Results
 * come back through the static on* methods, which move to the UI thread. save turns the selected
 * capture items into crops for SaveImagesTask, and onSaved closes the screen. The static
 * processor, processTask and shownRef are shared by every instance in the process.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.BitmapTask;
import app.overlay.CrashLogger;
import app.overlay.DalnoniaAdapter;
import app.overlay.FastTrackIdleHandler;
import app.overlay.FastTrackProcessTask;
import app.overlay.FastTrackRunnable;
import app.overlay.LabelListAdapter;
import app.overlay.PipSizeListener;
import app.overlay.Preferences;
import app.overlay.RecentItem;
import app.overlay.RecentsAdapter;
import app.overlay.SaveImagesTask;
import app.overlay.ScreenProcessor;
import app.overlay.SpacingDecoration;
import app.overlay.TaskRunner;
import app.overlay.ThumbnailRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The screen shown right after a capture: a pager with the capture and the recent items, the
 * recents strip below it, labels, a note, and the save button. The capture is processed (text and
 * rectangles) in the background while the screen shows.
 *
 * The capture reaches the screen in-process: launch keeps the bitmap in pendingBitmap (or the
 * caller leaves a thumbnail future in pendingThumbnailTask), starts preparing it in a
 * ScreenProcessor and opens the activity. Outside the main process the bitmap goes through the
 * provider's in-memory screenshot buffer instead.
 */
public class FastTrackActivity extends BaseScreenActivity
        implements DalnoniaRenderer.OnTextActionsListener, LabelListAdapter.AlarmListener {
    /**
     * Also returned as the screen name and used as the tag for crash logs.
     */
    public static final String TAG = FastTrackActivity.class.getSimpleName();

    /**
     * onCreate checks for this intent action to choose the record layout instead of the capture
     * layout.
     */
    public static final String ACTION_RECORD = "com.dalnonia.dalnonia.fast_track_record";

    /**
     * Read with getAndSet(null) in prepareProcessor, so each handed-over bitmap goes to exactly
     * one job.
     */
    public static final AtomicReference<Bitmap> pendingBitmap = new AtomicReference<>(null);
    /**
     * Taken only when the launch says pendingThumbnail; if it is empty, prepareProcessor falls
     * back to pendingBitmap and then to a URI decode.
     */
    public static final AtomicReference<FutureTask<Bitmap>> pendingThumbnailTask = new AtomicReference<>(null);

    /**
     * The capture being processed, and the task processing it; both outlive the activity so a
     * recreated screen picks up the same work.
     */
    public static ScreenProcessor processor = null;
    /**
     * onMainThreadIdle compares processTask.processTaskInfo with processor, so it never starts a
     * second task for the same job; prepareProcessor cancels and clears it.
     */
    public static FastTrackProcessTask processTask = null;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance, so an
     * older screen being destroyed cannot clear a newer one.
     */
    public static WeakReference<FastTrackActivity> shownRef = new WeakReference<>(null);

    /**
     * Real screen size, filled in onCreate and passed to SaveImagesTask.
     */
    public final Point screenSize = new Point();
    /**
     * onDestroy removes everything posted here, including the delayed finish from onSaved.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public RecentsAdapter recentsAdapter;
    public DalnoniaAdapter pagerAdapter;
    public ViewPagerWithPagingControl pager;
    public RecyclerView recentsList;
    public LabelListAdapter labelsAdapter = null;
    /**
     * Label id to name; LabelListAdapter gets these maps directly, and getLabelUpdate turns the
     * keys into the save request.
     */
    public final Map<Long, String> selectedLabels = new ArrayMap<>();
    public final Map<Long, String> removedLabels = new ArrayMap<>();

    /**
     * From the "rect" extra; null means the whole bitmap. It is passed to selectNewItem when the
     * capture is shown.
     */
    public Rect captureRect = null;
    /**
     * From the "rsid" extra, -1 when not stored; showCapture copies it into the page's
     * lastModified.
     */
    public long rowId = -1L;
    /**
     * One-shot: showCapture clears it before calling createAlarm, so the reminder save runs only
     * once.
     */
    public boolean quickAlarm = false;
    /**
     * Guards showCapture, which can be reached both from onCreate and from onScreenshotReady.
     */
    public boolean captureShown = false;
    /**
     * True from the start of save until onSaved; it blocks a second save and disables the button.
     */
    public boolean saving = false;
    /**
     * Never null; an empty value hides the copy button.
     */
    public String selectedText = "";
    // The first crop of the running save, shown on the save button once saved.
    public Pair<RecentItem, Rect> thumbnailSource = null;

    /**
     * Ties a processing job to the screen without keeping the screen alive.
     */
    public static final class FastTrackCallback implements ScreenProcessor.ProcessCallback {
        public final WeakReference<FastTrackActivity> activityRef;

        public FastTrackCallback(FastTrackActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Gets the id of the first saved crop, -1 when nothing was saved; with alarm set, a reminder is
     * then created for it.
     */
    public static final class SaveCallback {
        public final WeakReference<FastTrackActivity> activityRef;
        /**
         * Tells onSaved whether to open the reminder screen for the saved id.
         */
        public final boolean alarm;

        public SaveCallback(FastTrackActivity activity, boolean alarm) {
            activityRef = new WeakReference<>(activity);
            this.alarm = alarm;
        }

        /**
         * A null id is treated as -1; the result is dropped when the screen is gone or destroyed.
         */
        public void onSaveFinished(Long id) {
            FastTrackActivity activity = activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                activity.onSaved(id == null ? -1L : id, alarm);
            }
        }
    }

    /**
     * Follows the selection in the recents strip: the pager is moved to the focused item.
     */
    public static final class RecentsSelectionListener implements RecentsAdapter.SelectionListener {
        public final WeakReference<FastTrackActivity> activityRef;

        public RecentsSelectionListener(FastTrackActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void onSelectionChanged(boolean somethingSelected) {
            FastTrackActivity activity = activityRef.get();
            // The adapter reports selections while the activity is still building its views.
            if (activity == null || activity.pager == null) {
                return;
            }
            // Posted to the pager's queue, so the pager moves after the adapter's current call has
            // returned.
            activity.pager.post(new FastTrackRunnable(activity, true, false));
        }
    }

    /**
     * A downward swipe over the screen closes it, unless the page shown is zoomed in or a text
     * selection is being drawn.
     */
    public static final class SwipeDismissListener implements View.OnTouchListener {
        public final WeakReference<FastTrackActivity> activityRef;
        public float downX;
        public float downY;
        /**
         * True only between a touch-down that allowed dismissal and the move that dismisses, or
         * the next event that is not a move.
         */
        public boolean tracking = false;

        public SwipeDismissListener(FastTrackActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            FastTrackActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            // Returning false for every event except the dismissing move lets the pager and page
            // views still receive the gesture.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    tracking = activity.canSwipeDismiss();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!tracking) {
                        return false;
                    }
                    float dx = event.getRawX() - downX;
                    // Example: on a view 2000 px high the threshold is 500. A drag with dy 600 and
                    // dx 200 closes the screen, since 600 > 400. With dx 350 it does not, since
                    // 600 < 700.
                    float dy = event.getRawY() - downY;
                    // A quarter of the screen height, mostly vertical.
                    // Checked again here: a text selection may have started since the touch
                    // went down.
                    if (dy > v.getHeight() / 4f && dy > 2 * Math.abs(dx) && activity.canSwipeDismiss()) {
                        // Cleared so later moves in the same gesture cannot call finish again.
                        tracking = false;
                        Analytics.logAnalyticsClick(activity.getApplicationContext(), "ft_swipe_close");
                        activity.finish();
                        activity.overridePendingTransition(0, android.R.anim.fade_out);
                        return true;
                    }
                    return false;
                default:
                    // Up, cancel and every other action end the gesture.
                    tracking = false;
                    return false;
            }
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    /**
     * Opens the screen on the recent items only, without a new capture.
     */
    public static void launch(Activity activity) {
        // No "cap" extra, so onCreate sets up the strip and pager but starts no processing.
        activity.startActivity(new Intent(activity, FastTrackActivity.class));
    }

    /**
     * Opens the screen for a capture. With pendingThumbnail the bitmap is the future the caller
     * left in pendingThumbnailTask; otherwise bitmap is handed over (null when the caller already
     * wrote it to the in-memory screenshot buffer). rowId is the stored row of the capture, -1
     * when it is not stored; rect is the captured area, null for the whole bitmap; videoPath is set
     * for a video, whose thumbnail the bitmap is.
     */
    public static void launch(Context context, Bitmap bitmap, long rowId, boolean pendingThumbnail, boolean quickAlarm,
                              Rect rect, String source, String videoPath) throws IOException {
        // A null bitmap stores nothing; prepareProcessor then uses the thumbnail future or decodes
        // from a URI or the buffer.
        if (bitmap != null) {
            // The static slot is visible only inside this process, so other processes use the
            // provider buffer.
            if (DalnoniaApplication.isMainProcess) {
                pendingBitmap.set(bitmap);
            } else {
                // prepareProcessor, and onCreate on a timestamp mismatch, decode this buffer
                // through SCREENSHOT_BUFFER_URI when no imageUri is given.
                DataContentProvider.writeScreenshotToTempInMemoryStorage(context, bitmap);
            }
        }
        launch(context, rowId, pendingThumbnail, quickAlarm, rect, null, source, videoPath);
    }

    /**
     * Like the bitmap form; the bitmap is pendingBitmap when set, otherwise it is decoded from
     * imageUri, or from the in-memory screenshot buffer when imageUri is null.
     */
    public static void launch(Context context, long rowId, boolean pendingThumbnail, boolean quickAlarm, Rect rect,
                              Uri imageUri, String source, String videoPath) {
        // The timestamp identifies the job; onCreate compares its "ts" extra with
        // processor.timestamp to know whether the prepared job belongs to this launch.
        long timestamp = System.currentTimeMillis();
        // The job is prepared before the activity starts, so the bitmap loads while the screen
        // opens.
        prepareProcessor(context, pendingThumbnail, imageUri, videoPath, timestamp);
        Intent intent = new Intent(context, FastTrackActivity.class);
        // Needed because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Marks a capture launch; onCreate only sets up processing when this extra is true.
        intent.putExtra("cap", true);
        intent.putExtra("ts", timestamp);
        intent.putExtra("rsid", rowId);
        intent.putExtra("qa", quickAlarm);
        intent.putExtra("src", source);
        if (rect != null) {
            intent.putExtra("rect", rect);
        }
        if (imageUri != null) {
            intent.putExtra("uri", imageUri);
        }
        if (videoPath != null) {
            intent.putExtra("vp", videoPath);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the screen for a screenshot; quickAlarm saves it at once and creates a reminder.
     */
    public static void processScreenshot(Context context, Bitmap bitmap, boolean quickAlarm, String source) throws IOException {
        // Not stored (-1), no thumbnail future, whole bitmap, and no video.
        launch(context, bitmap, -1L, false, quickAlarm, null, source, null);
    }

    /**
     * Opens the screen in record mode: camera bubble settings, then the recording starts.
     */
    public static void start(Context context) {
        context.startActivity(createRecordIntent(context));
    }

    public static Intent createRecordIntent(Context context) {
        // onCreate checks this action and shows the record layout.
        Intent intent = new Intent(ACTION_RECORD, null, context, FastTrackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * For a screen that opens over a capture: no title bar and no opening animation. Must run
     * before setContentView.
     */
    public static void prepareWindow(Activity activity) {
        // AppCompat activities need the support call to drop the title bar.
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Zero for both resources disables the window transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * A new capture is starting: a screen still showing is closed, so it is neither captured nor
     * left behind the new one.
     */
    public static void onCaptureStarting(Context context) {
        // Only the screen recorded in shownRef is closed, and only if it is not already finishing.
        FastTrackActivity activity = shownRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Sets up the processing job for a new capture and starts getting its bitmap ready on the
     * thread pool; the recognition itself starts once the screen is idle (onMainThreadIdle).
     */
    public static void prepareProcessor(Context context, boolean pendingThumbnail, Uri imageUri, String videoPath, long timestamp) {
        ScreenProcessor job = new ScreenProcessor();
        job.timestamp = timestamp;
        // For a video this is its path, null for an image; showCapture later copies it into the
        // page's pageId.
        job.imagePath = videoPath;
        // getAndSet empties the shared slot, so a future is handed to only one job.
        FutureTask<Bitmap> future = pendingThumbnail ? pendingThumbnailTask.getAndSet(null) : null;
        // The bitmap comes from the first source that is present: the thumbnail future, then
        // pendingBitmap, then imageUri, then the screenshot buffer.
        if (future == null) {
            Bitmap bitmap = pendingBitmap.getAndSet(null);
            if (bitmap != null) {
                //noinspection unchecked
                future = new FutureTask<Bitmap>(new BitmapTask(bitmap));
            } else {
                final Context appContext = context.getApplicationContext();
                final Uri uri = imageUri != null ? imageUri : DataContentProvider.SCREENSHOT_BUFFER_URI;
                // The decode runs on a pool thread and captures only the application context.
                future = new FutureTask<>(() -> ThumbnailRequest.decodeImageUri(appContext, uri, -1, -1));
            }
            // Only futures built here are submitted; a future taken from pendingThumbnailTask is
            // not submitted here.
            TaskRunner.fixedThreadPool.submit(future);
        }
        job.bitmapTask = future;
        // The old task is cancelled with interruption, and processTask is nulled so
        // onMainThreadIdle starts a task for the new job.
        FastTrackProcessTask previous = processTask;
        if (previous != null) {
            previous.cancel(true);
        }
        processTask = null;
        processor = job;
    }

    /**
     * Starts recognizing the current capture, once; runs when the main thread first goes idle
     * after the screen opened, so the screen draws first.
     */
    public static void onMainThreadIdle(Context context) {
        ScreenProcessor job = processor;
        // Returns when there is no job or when a task already exists for this exact job, so
        // repeated idle calls start recognition at most once per job.
        if (job == null || (processTask != null && processTask.processTaskInfo == job)) {
            return;
        }
        Point size = new Point();
        // The screen size is measured again here instead of reading the activity's field, since
        // this method is static.
        AppUtils.getRealScreenSize(context, size);
        processTask = new FastTrackProcessTask(context, job, size);
        TaskRunner.executeOnHighPriority(processTask);
    }

    /**
     * Runs on the thread pool before the capture is shown, so its first draw is quick.
     */
    public static void processBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // prepareToDraw lets the platform get the bitmap's pixels ready for drawing before the
            // first frame needs them.
            bitmap.prepareToDraw();
        }
    }

    /**
     * Called from background work; the UI changes are posted to the main thread with
     * runOnUiThread.
     */
    public static void onTextRecognized(FastTrackActivity activity, ScreenInfoProto$RecognizedText text) {
        activity.runOnUiThread(() -> activity.showRecognizedText(text));
    }

    public static void onProcessingStarted(FastTrackActivity activity) {
        activity.runOnUiThread(() -> activity.setProgressVisible(true));
    }

    public static void onScreenshotReady(FastTrackActivity activity) {
        activity.runOnUiThread(activity::showCapture);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow(this);
        // Set before the record-mode branch, so onCaptureStarting also closes a screen in record
        // mode.
        shownRef = new WeakReference<>(this);
        Intent intent = getIntent();
        // Record mode returns before recentsAdapter and pager are created, so methods that check
        // for those null values do nothing on this screen.
        if (ACTION_RECORD.equals(intent.getAction())) {
            setContentView(R.layout.fast_track_record);
            setupRecordMode();
            return;
        }
        setContentView(R.layout.fast_track);
        AppUtils.getRealScreenSize(this, screenSize);
        rowId = intent.getLongExtra("rsid", -1L);
        quickAlarm = intent.getBooleanExtra("qa", false);
        captureRect = intent.getParcelableExtra("rect");
        String source = intent.getStringExtra("src");
        if (source != null) {
            Analytics.logAnalyticsClick(getApplicationContext(), "ft_" + source);
        }

        recentsAdapter = new RecentsAdapter(this, new RecentsSelectionListener(this));
        recentsList = findViewById(R.id.ft_recents);
        recentsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recentsList.addItemDecoration(new SpacingDecoration(this,
                getResources().getDimensionPixelSize(R.dimen.ft_recents_spacing),
                getResources().getColor(R.color.ft_recents_bar_color)));
        recentsList.setAdapter(recentsAdapter);

        pager = findViewById(R.id.ft_pager);
        // The pager's pages come from recentsAdapter; this activity is passed as the listener for
        // text actions.
        pagerAdapter = new DalnoniaAdapter(this, this, recentsAdapter);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A swipe in the pager is reflected back into the recents strip.
                onPageShown(position);
            }
        });

        findViewById(R.id.ft_save_button).setOnClickListener(v -> save(false));
        findViewById(R.id.ft_labels_button).setOnClickListener(v -> toggleLabels());
        findViewById(R.id.ft_note_button).setOnClickListener(v -> toggleNote());
        findViewById(R.id.ft_copy_text_button).setOnClickListener(v -> copySelectedText());
        findViewById(R.id.ft_main_wrapper).setOnTouchListener(new SwipeDismissListener(this));

        // The tip pointing at the save button shows until it is dismissed once.
        View tip = findViewById(R.id.ft_save_tip);
        // The checkpoint is set only by tapping the tip, so it keeps showing on every open until
        // it is tapped.
        if (!Preferences.isCheckPoint(this, "ftsavetip")) {
            tip.setVisibility(View.VISIBLE);
            tip.setOnClickListener(v -> {
                Preferences.setCheckPoint(v.getContext(), "ftsavetip", true);
                v.setVisibility(View.GONE);
            });
        }

        // Only launches that carry a capture prepare or attach a job.
        if (intent.getBooleanExtra("cap", false)) {
            ScreenProcessor job = processor;
            long timestamp = intent.getLongExtra("ts", 0L);
            // Launched from another process, or the job was dropped: the bitmap is read again.
            if (job == null || job.timestamp != timestamp) {
                // A missing "uri" extra means a null imageUri, so prepareProcessor decodes the
                // in-memory screenshot buffer.
                prepareProcessor(this, false, intent.getParcelableExtra("uri"), intent.getStringExtra("vp"), timestamp);
                job = processor;
            }
            // The callback is replaced on every create, so a recreated screen receives the
            // results; the weak reference keeps a destroyed screen from being held.
            job.callback = new FastTrackCallback(this);
            if (job.sourceInfo != null) {
                // Recreated after the capture was processed.
                showCapture();
            } else {
                // The progress stays visible until showCapture hides it.
                setProgressVisible(true);
                // Recognition starts from the idle handler, through onMainThreadIdle, after the
                // screen has drawn.
                Looper.myQueue().addIdleHandler(new FastTrackIdleHandler(this));
            }
        }
        // Sets the save button's first state, disabled until a capture item is selected.
        updateButtons();
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer screen has taken the reference since.
        if (shownRef.get() == this) {
            shownRef = new WeakReference<>(null);
        }
        // Cancels the delayed finish and any other pending posts, so none of them runs on a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void setupRecordMode() {
        SettingsSection section = findViewById(R.id.ft_camera_section);
        // When the section is set up, the seek bar starts at the stored camera size converted to a
        // percent, and PipSizeListener handles later changes.
        section.setSettingsSectionListener(s -> {
            SeekBar sizeBar = s.findViewById(R.id.ft_pip_size);
            sizeBar.setProgress(Preferences.camSizeToPercent(this, Preferences.getVidRecCamSize(this)));
            sizeBar.setOnSeekBarChangeListener(new PipSizeListener(this, s));
        });
        section.expand();
        section.expanded = true;
        findViewById(R.id.ft_record_button).setOnClickListener(v -> {
            // Asks for storage first when needed, then the recording starts.
            WriteExternalStoragePermissionActivity.start(this, true);
            // This screen closes right after starting the permission screen.
            finish();
        });
    }

    /**
     * Adds the processed capture to the recents strip, selected, and shows it in the pager.
     */
    public final void showCapture() {
        ScreenProcessor job = processor;
        // Returns when the capture is already shown, the screen is closing, the job is missing or
        // not yet processed, or the screen is in record mode with no adapter.
        if (captureShown || isFinishing() || job == null || job.sourceInfo == null || recentsAdapter == null) {
            return;
        }
        captureShown = true;
        setProgressVisible(false);
        RecentItem page = job.sourceInfo;
        // The page carries the video path (null for an image) in pageId and the stored row id in
        // lastModified.
        page.pageId = job.imagePath;
        page.lastModified = rowId;
        recentsAdapter.selectNewItem(recentsList, page, captureRect);
        // force is set because the new item changes the page count.
        refresh(false, true);
        // Cleared first so a later call cannot create a second reminder.
        if (quickAlarm) {
            quickAlarm = false;
            createAlarm();
        }
    }

    public final void showRecognizedText(ScreenInfoProto$RecognizedText text) {
        if (recentsAdapter == null || text == null) {
            return;
        }
        recentsAdapter.setRecognizedText(text);
        // The capture's pages share the text; pages of stored items have their own.
        int items = recentsAdapter.items.size();
        // Keys are pager positions, and positions below items.size() are capture items. Example:
        // with 2 items, renderers at 0 and 1 get the text, and renderers from 2 on are stored
        // recents.
        for (Map.Entry<Integer, DalnoniaRenderer> entry : pagerAdapter.renderers.entrySet()) {
            if (entry.getKey() < items) {
                entry.getValue().setRecognizedText(text);
            }
        }
    }

    /**
     * Shows the focused recents item in the pager. force first updates the page count.
     */
    public void refresh(boolean animate, boolean force) {
        if (isFinishing() || pager == null) {
            return;
        }
        if (force) {
            pagerAdapter.notifyDataSetChanged();
        }
        RecentsAdapter adapter = recentsAdapter;
        // Pager positions list capture items first, then recents. Example: 2 items and focused
        // recent 3 give position 5; a focused item 1 gives position 1.
        int position = adapter.useItemsList ? adapter.focusedIndex : adapter.items.size() + adapter.focusedIndex;
        // A position outside the adapter's current count is ignored instead of moving the pager.
        if (position >= 0 && position < pagerAdapter.getCount() && pager.getCurrentItem() != position) {
            pager.setCurrentItem(position, animate);
        }
        updateButtons();
    }

    /**
     * A page swiped into view becomes the selection of the strip (outside multi-select, where
     * only the focus follows).
     */
    public final void onPageShown(int position) {
        RecentsAdapter adapter = recentsAdapter;
        boolean fresh = position < adapter.items.size();
        // This is the inverse of the mapping in refresh. Example: 2 items and position 5 give
        // recent index 3.
        int index = fresh ? position : position - adapter.items.size();
        boolean[] selection = fresh ? adapter.itemSelection : adapter.recentSelection;
        // In multi-select mode, or when the selection array does not cover the index, only the
        // focus moves and other selections are kept.
        if (!adapter.selectionModeFlag[0] && selection != null && index < selection.length) {
            adapter.clearAllSelections();
            adapter.selectItem(selection, fresh, index);
        } else {
            adapter.focusedIndex = index;
            adapter.useItemsList = fresh;
        }
        adapter.scrollToSelected(recentsList);
        // Changing pages drops any text selection and hides the copy button.
        setSelectedText("");
        updateButtons();
    }

    public final boolean canSwipeDismiss() {
        if (pagerAdapter == null || pager == null) {
            // Before the views exist, nothing blocks the swipe.
            return true;
        }
        DalnoniaRenderer renderer = pagerAdapter.getRenderer(pager.getCurrentItem());
        // Scale up to 1.01 counts as not zoomed; pending strokes mean a text selection is being
        // drawn.
        return renderer == null || (renderer.scale <= 1.01f && renderer.pendingStrokes.isEmpty());
    }

    public final void setProgressVisible(boolean visible) {
        ProgressBar progress = findViewById(R.id.ft_progress);
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Saving needs a selected capture item; stored recents are saved already.
     */
    public final void updateButtons() {
        View save = findViewById(R.id.ft_save_button);
        if (save == null || recentsAdapter == null) {
            return;
        }
        boolean enabled = !saving && !recentsAdapter.isNothingSelected();
        save.setEnabled(enabled);
        // A disabled button is dimmed to 40% opacity.
        save.setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    public void onTextSelectionChanged(DalnoniaRenderer renderer, String text) {
        setSelectedText(text);
    }

    public final void setSelectedText(String text) {
        selectedText = text == null ? "" : text;
        View copy = findViewById(R.id.ft_copy_text_button);
        if (copy != null) {
            copy.setVisibility(selectedText.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public final void copySelectedText() {
        if (selectedText.isEmpty()) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.ft_copied_text_label), selectedText));
            AppUtils.showToast(this, R.string.ft_text_copied, Toast.LENGTH_SHORT);
        }
        // After copying, the current page's selection is cleared. With no renderer, the text is
        // cleared here directly, which hides the button.
        DalnoniaRenderer renderer = pagerAdapter.getRenderer(pager.getCurrentItem());
        if (renderer != null) {
            renderer.clearTextSelection();
            renderer.invalidateSelection();
        } else {
            setSelectedText("");
        }
    }

    public final void toggleLabels() {
        ListView list = findViewById(R.id.ft_labels_list);
        if (labelsAdapter == null) {
            // Built on first open. It shares the two label maps, so checks are recorded straight
            // into them, and alarms are enabled for it.
            labelsAdapter = new LabelListAdapter(this, true, false, 1, selectedLabels, removedLabels, null, this);
            labelsAdapter.alarmsEnabled = true;
            list.setAdapter(labelsAdapter);
        }
        list.setVisibility(list.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public final void toggleNote() {
        View note = findViewById(R.id.ft_note);
        note.setVisibility(note.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * The checked labels as the provider's label update expects them, e.g. "+3,+7".
     */
    public final String getLabelUpdate() {
        StringBuilder labels = new StringBuilder();
        // Keys are joined in the map's iteration order. Example: ids 3 and 7 give "+3,+7", and no
        // labels give an empty string.
        for (Long id : selectedLabels.keySet()) {
            if (labels.length() > 0) {
                labels.append(",");
            }
            labels.append("+").append(id);
        }
        return labels.toString();
    }

    /**
     * The reminder is created for the capture once it is saved.
     */
    public void createAlarm() {
        // The reminder itself is opened in onSaved, after the save returns an id.
        save(true);
    }

    /**
     * Saves the selected capture items with the checked labels and the note.
     */
    public final void save(boolean alarm) {
        // Ignores taps while a save is running, and on a screen with no capture strip.
        if (saving || recentsAdapter == null) {
            return;
        }
        List<Pair<RecentItem, Rect>> crops = new ArrayList<>();
        // Only capture items are saved; stored recents are not collected here.
        boolean[] selection = recentsAdapter.itemSelection;
        if (selection != null) {
            // Bounded by both lengths in case the selection array and the item list differ in
            // size.
            for (int i = 0; i < selection.length && i < recentsAdapter.items.size(); i++) {
                if (selection[i]) {
                    recentsAdapter.addItemCopy(recentsAdapter.items.get(i), crops);
                }
            }
        }
        // Returns before saving is set, so the button stays enabled.
        if (crops.isEmpty()) {
            AppUtils.showToast(this, R.string.ft_nothing_selected, Toast.LENGTH_SHORT);
            return;
        }
        // Set before the task starts, so another tap is ignored until onSaved.
        saving = true;
        updateButtons();
        setProgressVisible(true);
        EditText noteView = findViewById(R.id.ft_note_text);
        String note = noteView.getText().toString().trim();
        ScreenInfoProto$NotesTitle notesTitle = null;
        // The note is trimmed; the notes flag and the note text are sent only when something is
        // left, otherwise both are null.
        if (!note.isEmpty()) {
            notesTitle = ScreenInfoProto$NotesTitle.newBuilder().setHasNotes(true).build();
        }
        // Only the first crop is kept, for the thumbnail on the save button.
        thumbnailSource = crops.get(0);
        SaveImagesTask task = new SaveImagesTask(this, processor, new SaveCallback(this, alarm), crops, getLabelUpdate(),
                screenSize, notesTitle, note.isEmpty() ? null : note, null);
        TaskRunner.executeOnLowPriority(task);
    }

    /**
     * Shows the saved crop on the save button, then closes; with alarm the reminder screen opens
     * for the saved capture first.
     */
    public final void onSaved(long id, boolean alarm) {
        saving = false;
        setProgressVisible(false);
        // -1 means nothing was saved; the button is enabled again and the screen stays open.
        if (id == -1L) {
            AppUtils.showToast(this, R.string.ft_nothing_saved, Toast.LENGTH_SHORT);
            updateButtons();
            return;
        }
        showSavedThumbnail();
        if (alarm) {
            // The reminder screen opens for the saved id, and this screen closes without the saved
            // toast.
            ReminderActivity.launch(this, null, null, id, false);
            finish();
            return;
        }
        AppUtils.showToast(this, R.string.ft_saved, Toast.LENGTH_SHORT);
        // Long enough to see the saved crop on the button.
        handler.postDelayed(this::finish, 700L);
    }

    public final void showSavedThumbnail() {
        ThumbnailFromSavedScreenshotImageView button = findViewById(R.id.ft_save_button);
        Pair<RecentItem, Rect> saved = thumbnailSource;
        if (button == null || saved == null) {
            return;
        }
        try {
            Bitmap bitmap = saved.first.getBitmap();
            Rect r = new Rect(saved.second);
            // The rect is clipped to the bitmap; with no overlap, no thumbnail is drawn.
            if (bitmap == null || !r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
                return;
            }
            // The thumbnail is as tall as the button, or 1 px before layout.
            int size = button.getHeight() > 0 ? button.getHeight() : 1;
            // Keeps the crop's aspect. Example: a 400x200 crop on a 60 px button gives 120 px
            // wide.
            int width = Math.max(1, Math.round((float) size * r.width() / r.height()));
            Bitmap crop = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
            button.thumbnail = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(crop, width, size, true));
            button.thumbnailEnabled = true;
            button.invalidate();
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "showSavedThumbnail", null);
        }
    }
}
