/*
 * Builds and runs one pager page, chosen by the position argument that newInstance stores and
 * onCreate reads back before any view is made. The grid page joins CardAdapter,
 * SelectionController, a search box, content observers and a label filter whose list loads on a
 * background thread. A capture page loads its row with LoadPageTask, hands it to the renderer,
 * builds a strip of crop cards, saves new crops with SaveCropTask and edits through the page's
 * edit tracker. Nested callbacks and tasks hold the fragment weakly and check it and its view
 * before acting.
 */
package app.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dalnonia.dalnonia.CroppedScreenshotCardView;
import com.dalnonia.dalnonia.CustomViewPager;
import com.dalnonia.dalnonia.DalnoniaHorizontalScrollView;
import com.dalnonia.dalnonia.DalnoniaMenuButtonsView;
import com.dalnonia.dalnonia.DalnoniaRenderer;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.MySwipeRefreshLayout;
import com.dalnonia.dalnonia.ProcessImageActivity;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenInfoProto$DBEntryDeletionSpecificationList;
import com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification;
import com.dalnonia.dalnonia.ScreenInfoProto$NotesTitle;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One page of the library pager in ProcessImageActivity. Page 0 offers the main actions, page 1
 * is the grid of saved captures (search, label filter, selection) and every page from 2 on shows
 * one saved capture, with its crops, the crop editor and the drawing editor.
 */
public class RecentsTabHost extends Fragment {
    public static final String TAG = RecentsTabHost.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read in onCreate; a fragment the system recreates
     * gets them back with its arguments.
     */
    public static final String ARG_POSITION = "position";
    public static final String ARG_ROW_ID = "rowId";

    /**
     * Set by the activity while it is resumed; the cloud button runs one of them. Cleared on pause,
     * so the button never calls into a paused activity.
     */
    public static final AtomicReference<Runnable> signInAction = new AtomicReference<>(null);
    public static final AtomicReference<Runnable> cloudStatusAction = new AtomicReference<>(null);

    /**
     * Marker for the object the activity hands to the list page; it carries the activity's main
     * thread handler.
     */
    public interface ScreenCallbacks {
    }

    public interface OnFavoriteListener {
        /**
         * Called on the main thread with the row id of the saved crop.
         */
        void onSaved(long rowId);
    }

    /**
     * Implemented by the activity and reached through the pager adapter's itemHandler.
     */
    public interface ThumbnailsActionListener {
        void onShowSavedList();

        void onOpenFastTrack();

        void onThumbnailsChanged();
    }

    public interface OnSelectionListener extends SelectionController.SelectionListener {
        void onCardMoveStarted();

        void onCardMoveEnded();
    }

    /**
     * Gets the first look at a tap on a capture page; returning true consumes it.
     */
    public interface TouchInterceptor {
        boolean onTouch(float x, float y);
    }

    /**
     * The CardHost given to the grid's CardAdapter. The tab is weak, so the adapter does not keep
     * a destroyed page alive.
     */
    public static final class ThumbnailsAdapterListener implements CardAdapter.CardHost {
        public final WeakReference<RecentsTabHost> tabRef;

        public ThumbnailsAdapterListener(RecentsTabHost tab) {
            tabRef = new WeakReference<>(tab);
        }
    }

    /**
     * Stays 1, the grid page, until onCreate reads the argument; isListMode and onCreateView
     * branch on it.
     */
    public int position = 1;
    /**
     * -1 means no capture is known, and setupPage then loads nothing.
     */
    public long rowId = -1L;
    /**
     * Set by newInstance. After the system recreates the fragment it is null, and onCreate takes
     * it from the pager instead.
     */
    public ThumbnailPagerAdapter pagerAdapter = null;
    /**
     * Posts from background callbacks, and the observers' onChange calls, arrive through this
     * handler on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ScreenCallbacks pagerCallbacks = null;
    public OwnerCallbacks shareController = null;
    /**
     * [0] is true while a share task renders; back does nothing meanwhile.
     */
    public final boolean[] taskRunning = new boolean[]{false};
    public TouchInterceptor touchInterceptor = null;

    // List page.
    public CardAdapter cardAdapter = null;
    public SelectionController presenter = null;
    public OnSelectionListener selectionListener = null;
    public StaggeredGridLayoutManager layoutManager = null;
    public ContentObserver fragmentObserver = null;
    /**
     * Starts as an empty reference, so get() returns null before setupList has run.
     */
    public WeakReference<EditText> searchBoxRef = new WeakReference<>(null);
    /**
     * Names of the labels the grid is filtered by, in the order of the chips.
     */
    public final List<String> labelNames = new ArrayList<>();
    /**
     * Created only for the grid page; on other pages it stays null, and the label filter and chips
     * find no labels.
     */
    public FutureTask<LabelListAdapter> labelsFuture = null;
    /**
     * While true (fullscreen), refreshes are only remembered and run when it is cleared.
     */
    public boolean isPaused = false;
    public boolean refreshPending = false;
    /**
     * Only the last callback asked for while paused is kept; earlier ones are dropped.
     */
    public WeakReference<Runnable> pendingRefreshRunnable = null;
    /**
     * Created by the first showImportCard; until then savePendingUris leaves pendingUris
     * untouched.
     */
    public ImportProgressController saveManager = null;
    public final List<Uri> pendingUris = new ArrayList<>();
    /**
     * Kept so dismissDialogs can close them when the view goes; each is cleared when its own
     * button closes it.
     */
    public Dialog labelsDialog = null;
    public Dialog notesDialog = null;

    // Capture page.
    public DalnoniaRenderer renderer = null;
    public DalnoniaHorizontalScrollView thumbnailsScroll = null;
    /**
     * Both are set by bindPage once LoadPageTask finishes. Until then a save reports the page's
     * row, and a crop keeps nothing.
     */
    public ThumbnailCursor pageData = null;
    public RecentItem page = null;
    /**
     * Crops of this capture that are stored as rows, mapped to their row ids.
     */
    public final Map<Rect, Long> savedRows = new ArrayMap<>();
    public boolean editMode = false;
    /**
     * While editing, this is the same object as page.editTracker; otherwise it is null.
     */
    public PageSettings editMenu = null;
    /**
     * True from the start of a SaveCropTask until its onPostExecute, even when that save was
     * cancelled.
     */
    public boolean isSaving = false;
    /**
     * The same instance goes to every SaveCropTask, so setting it makes a running save return -1
     * and skip its callbacks. saveScreen resets it before each new save.
     */
    public final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    /**
     * Restores the crop that was selected before the last tap on another crop; back runs it once.
     */
    public Runnable pendingSelectionRunnable = null;
    /**
     * True after the user made a new crop that is not saved yet.
     */
    public boolean rectChanged = false;

    /**
     * Example: position 4 takes adapter.results[2]. Positions 0 and 1, a missing adapter or
     * missing results, or an index past the end of results all leave rowId at -1.
     */
    public static RecentsTabHost newInstance(ThumbnailPagerAdapter adapter, int position) {
        final RecentsTabHost host = new RecentsTabHost();
        long rowId = -1L;
        // Pages 0 and 1 are list pages; page n shows result n - 2.
        if (position >= 2 && adapter != null && adapter.results != null && position - 2 < adapter.results.length) {
            rowId = adapter.results[position - 2];
        }
        final Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putLong(ARG_ROW_ID, rowId);
        host.setArguments(args);
        // The adapter is not stored in the arguments, so a recreated fragment has it null until
        // onCreate looks it up.
        host.pagerAdapter = adapter;
        return host;
    }

    /**
     * Routes ShareController's loading state to the activity's sharing progress bar.
     */
    public static void propagateLoading(RecentsTabHost owner, boolean loading) {
        // The flag is set at once on the caller's thread, while the progress bar change is posted
        // to the main thread.
        owner.taskRunning[0] = loading;
        owner.handler.post(() -> {
            final Activity activity = owner.getActivity();
            // By the time the post runs, the fragment may be detached or the activity gone; the
            // bar is then left alone.
            if (activity instanceof ProcessImageActivity && !activity.isDestroyed()) {
                ProcessImageActivity.setSharingProgressVisible((ProcessImageActivity) activity, loading);
            }
        });
    }

    /**
     * Routes ShareController's render progress (0-100) to the activity's sharing progress bar.
     */
    public static void notifyThumbnailAction(RecentsTabHost owner, int value) {
        owner.handler.post(() -> {
            final Activity activity = owner.getActivity();
            if (activity instanceof ProcessImageActivity && !activity.isDestroyed()) {
                ProcessImageActivity.setSharingProgress((ProcessImageActivity) activity, value);
            }
        });
    }

    public boolean isListMode() {
        // Pages 0 and 1 are list pages; 2 and up show a capture.
        return position < 2;
    }

    public final ThumbnailsActionListener getItemHandler() {
        return pagerAdapter == null ? null : pagerAdapter.itemHandler;
    }

    public final CustomViewPager getPager() {
        final Activity activity = getActivity();
        return activity instanceof ProcessImageActivity ? ((ProcessImageActivity) activity).pager : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // The fallbacks equal the field defaults, so missing arguments give a grid page with
            // no row.
            position = args.getInt(ARG_POSITION, 1);
            rowId = args.getLong(ARG_ROW_ID, -1L);
        }
        final CustomViewPager pager = getPager();
        // Needed after recreation, when newInstance did not set the adapter.
        if (pagerAdapter == null && pager != null && pager.getAdapter() instanceof ThumbnailPagerAdapter) {
            pagerAdapter = (ThumbnailPagerAdapter) pager.getAdapter();
        }
        if (position == 1) {
            // The grid page is kept by the adapter, so pager refreshes never rebuild it.
            if (pagerAdapter != null) {
                pagerAdapter.selected = this;
            }
            // Only the application context is handed to the background task.
            final Context appContext = requireContext().getApplicationContext();
            // The label list is read off the main thread; the filter dialog and the back key wait
            // for it.
            labelsFuture = new FutureTask<>(new Callable<LabelListAdapter>() {
                @Override
                public LabelListAdapter call() {
                    return new LabelListAdapter(appContext, false, false, 0, new ArrayMap<Long, String>(), null, null, null);
                }
            });
            // labelsFuture.get in showLabelsFilter and refreshFilterChips blocks the calling
            // thread until this task has run.
            TaskRunner.fixedThreadPool.submit(labelsFuture);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root;
        if (position == 0) {
            root = inflater.inflate(R.layout.recents_tab_actions, container, false);
            setupActions(root);
        } else if (position == 1) {
            root = inflater.inflate(R.layout.recents_tab_list, container, false);
            setupList(root);
        } else {
            root = inflater.inflate(R.layout.recents_tab_page, container, false);
            setupPage(root);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the grid page has a card adapter, so this block is skipped on action and capture
        // pages.
        if (cardAdapter != null) {
            final Context context = requireContext().getApplicationContext();
            // The activity drops the adapter's observer on pause.
            if (cardAdapter.observer == null) {
                // A new observer is registered only when none is set, so two resumes in a row
                // never register two.
                cardAdapter.observer = new CardAdapter.ContentChangeObserver(cardAdapter, handler);
                // true: a change to any URI below CONFIGURATION_CHANGES_URI also notifies the
                // observer.
                context.getContentResolver().registerContentObserver(
                        DataContentProvider.CONFIGURATION_CHANGES_URI, true, cardAdapter.observer);
            }
            boolean importing;
            // The importer's flag is read under its lock, as in ImageImporter.registerListener;
            // the finally releases the lock even if reading throws.
            try {
                ScreenshotImporter.primary.lock.lock();
                importing = ScreenshotImporter.primary.importing;
            } finally {
                ScreenshotImporter.primary.lock.unlock();
            }
            // An import that started while the page was away gets its card back; showImportCard
            // adds none when one is already in the grid.
            if (importing) {
                showImportCard();
            }
            // Not forced: SelectionController skips the load when neither the database nor the
            // search text changed.
            updateThumbnails(false);
        }
        if (!isListMode()) {
            showControls();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The pager adapter marks its current page this way; the activity's buttons then act on it.
        if (menuVisible && !isListMode() && isAdded() && getView() != null) {
            // Only a capture page that has its view takes over the activity buttons, because
            // setMenuVisibility can be called before the view exists.
            bindScreenshotButtons();
            showControls();
        }
    }

    @Override
    public void onDestroyView() {
        // After detach there is no context, and the observers cannot be unregistered here.
        final Context context = getContext();
        if (context != null) {
            final ContentResolver resolver = context.getContentResolver();
            if (fragmentObserver != null) {
                resolver.unregisterContentObserver(fragmentObserver);
                fragmentObserver = null;
            }
            if (cardAdapter != null && cardAdapter.observer != null) {
                resolver.unregisterContentObserver(cardAdapter.observer);
                // Cleared so that onResume registers a new observer if the view is made again.
                cardAdapter.observer = null;
            }
        }
        if (page != null && page.editTracker != null) {
            page.editTracker.removeRenderView(null);
        }
        editMenu = null;
        if (renderer != null) {
            // Rendering is stopped before its resources are released.
            renderer.stopRendering();
            renderer.releaseResources();
        }
        // Open dialogs are closed with the view, and their fields cleared.
        dismissDialogs();
        super.onDestroyView();
    }

    // ---------------------------------------------------------------- page 0

    public final void setupActions(View root) {
        root.findViewById(R.id.open_capture_button).setOnClickListener(v -> {
            Analytics.logAnalyticsClick(v.getContext(), "act_capture_btn");
            final ThumbnailsActionListener listener = getItemHandler();
            if (listener != null) {
                listener.onOpenFastTrack();
            }
        });
        root.findViewById(R.id.import_images_button).setOnClickListener(v -> {
            Analytics.logAnalyticsClick(v.getContext(), "act_import_btn");
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The activity takes the result (1010) and hands the images to savePendingUris.
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any image type, several at once, and only from content that can be opened as a
            // stream.
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                activity.startActivityForResult(intent, 1010);
            } catch (Exception e) {
                // Starting the picker throws when no app handles the intent; the failure is only
                // logged.
                CrashLogger.logException(e, TAG, "picking images", null);
            }
        });
        root.findViewById(R.id.open_settings_button).setOnClickListener(v -> {
            final Activity activity = getActivity();
            if (activity instanceof ProcessImageActivity) {
                ((ProcessImageActivity) activity).onSettingsClick(null, v);
            }
        });
        root.findViewById(R.id.show_list_button).setOnClickListener(v -> {
            final CustomViewPager pager = getPager();
            if (pager != null) {
                // Page 1 is the grid.
                pager.setCurrentItem(1);
            }
        });
    }

    // ---------------------------------------------------------------- page 1

    public final void setupList(View root) {
        final FragmentActivity activity = requireActivity();
        final RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        final android.graphics.Point size = new android.graphics.Point();
        AppUtils.getRealMetrics(activity.getWindowManager(), size);
        // Three columns when the screen is wider than tall, otherwise two.
        final int spanCount = size.x > size.y ? 3 : 2;
        // Example: a 1080 by 2400 portrait screen gives 2 columns, and the same screen turned to
        // 2400 by 1080 gives 3. Equal sides give 2.
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reaches this tab only through the weak ThumbnailsAdapterListener.
        cardAdapter = new CardAdapter(activity, handler, spanCount, pagerAdapter, new ThumbnailsAdapterListener(this));
        recyclerView.setAdapter(cardAdapter);
        shareController = new OwnerCallbacks(this, activity);
        selectionListener = new SelectionHandler(this);

        final EditText searchBox = (EditText) root.findViewById(R.id.search_box);
        searchBoxRef = new WeakReference<>(searchBox);
        // Created after shareController and selectionListener, which it takes as arguments; it
        // reads the search text through searchField.
        presenter = new SelectionController(activity, handler, recyclerView, getPager(), shareController, selectionListener);
        presenter.searchField = searchBoxRef;
        // The presenter hears about every card attached to or detached from the grid.
        recyclerView.addOnChildAttachStateChangeListener(presenter);
        searchBox.addTextChangedListener(new SearchWatcher(this));

        final MySwipeRefreshLayout swipe = (MySwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        swipe.setOnRefreshListener(() -> {
            Analytics.logAnalyticsClick(activity.getApplicationContext(), "swipe_refresh");
            if (presenter != null) {
                // Forced, so the grid reloads even when nothing seems changed; the callback ends
                // the spinner once the load is done.
                presenter.requestThumbnails(true, () -> swipe.setRefreshing(false), false);
            } else {
                // Without a presenter the spinner is stopped at once, so it does not keep
                // spinning.
                swipe.setRefreshing(false);
            }
        });

        AppUtils.setClickListenerWithLog(root.findViewById(R.id.search_button), "search_btn", v -> openSearch());
        AppUtils.setClickListenerWithLog(root.findViewById(R.id.labels_filter_button), "labels_filter_btn",
                v -> showLabelsFilter());
        AppUtils.setClickListenerWithLog(root.findViewById(R.id.cloud_button), "cloud_btn", this::onCloudClicked);
        AppUtils.setClickListenerWithLog(root.findViewById(R.id.go_to_actions_button), "go_actions_btn", v -> {
            final ThumbnailsActionListener listener = getItemHandler();
            if (listener != null) {
                listener.onShowSavedList();
            }
        });

        // Any change to a saved capture (insert, edit, delete) reloads the grid.
        fragmentObserver = new ThumbnailsObserver(this, handler);
        // true: a change to any URI below SCREENSHOT_ID_URI also notifies, and onChange runs on
        // the main-thread handler.
        activity.getContentResolver().registerContentObserver(DataContentProvider.SCREENSHOT_ID_URI, true,
                fragmentObserver);
        // Shows chips for labels already selected without starting a load. It waits on
        // labelsFuture, so the label list is read before the view is returned.
        refreshFilterChips(false, false);
    }

    /**
     * Reloads the grid from the database. Without force, the load is skipped when neither the
     * database nor the search text changed since the last one.
     */
    public void updateThumbnails(boolean force) {
        if (presenter != null) {
            // updateEmptyState runs after the load, so the empty text matches the new data.
            presenter.requestThumbnails(force, this::updateEmptyState, false);
        }
    }

    public final void updateEmptyState() {
        final View root = getView();
        if (root == null || cardAdapter == null) {
            return;
        }
        // The empty text shows only while the adapter has no data.
        AppUtils.setVisibilitySafe(root.findViewById(R.id.empty_list_text),
                cardAdapter.getDataCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads the grid and then runs the callback, unless the list is paused (fullscreen): then
     * the refresh waits until exitFullscreen clears isPaused.
     */
    public void refreshIfVisible(WeakReference<Runnable> callback) {
        // Example: while paused, two changes arrive with callbacks A and then B. Only B is kept,
        // and a single refresh runs when setOverlayHidden(false) is called.
        if (isPaused) {
            refreshPending = true;
            pendingRefreshRunnable = callback;
            return;
        }
        // The callback is held weakly and may already be gone; the refresh then runs without it.
        final Runnable runnable = callback == null ? null : callback.get();
        if (presenter != null && getView() != null) {
            presenter.requestThumbnails(false, () -> {
                updateEmptyState();
                if (runnable != null) {
                    runnable.run();
                }
            }, false);
        } else if (runnable != null) {
            // With no presenter or no view the grid cannot reload, but the callback still runs so
            // its caller is not left waiting.
            runnable.run();
        }
    }

    public boolean isInSelectionMode() {
        return presenter != null && presenter.getSelectionCount() > 0;
    }

    public void closeSelection() {
        final View root = getView();
        // Clearing needs the view, and nothing happens when no card is selected.
        if (presenter != null && root != null && presenter.getSelectionCount() > 0) {
            presenter.clearAllSelections(root);
        }
    }

    /**
     * Shows or hides the list buttons, which give way to the search box while it is open.
     */
    public void setSearchButtonsVisible(boolean visible) {
        final View root = getView();
        if (root == null) {
            return;
        }
        AppUtils.setVisibilitySafe(root.findViewById(R.id.wrapper_list_buttons), visible ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilitySafe(root.findViewById(R.id.wrapper_go_to_actions_button),
                visible ? View.VISIBLE : View.GONE);
        if (visible) {
            final EditText searchBox = searchBoxRef.get();
            if (searchBox != null) {
                // When the buttons come back, the keyboard that openSearch opened is hidden.
                AppUtils.hideKeyboard(searchBox.getContext(), searchBox);
            }
        }
    }

    public final void openSearch() {
        final EditText searchBox = searchBoxRef.get();
        if (searchBox == null) {
            return;
        }
        // The list buttons give way first; then the box is shown and focused, and showSoftInput
        // works on the focused view.
        setSearchButtonsVisible(false);
        searchBox.setVisibility(View.VISIBLE);
        searchBox.requestFocus();
        final InputMethodManager imm =
                (InputMethodManager) searchBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * While hidden (fullscreen on a capture page), the grid does not reload; a reload asked for
     * meanwhile runs when the overlay is shown again.
     */
    public void setOverlayHidden(boolean hidden) {
        isPaused = hidden;
        final View root = getView();
        // Going hidden ends any pull-to-refresh spinner that is showing.
        if (root != null && hidden) {
            final View swipe = root.findViewById(R.id.swipe_refresh_layout);
            if (swipe instanceof MySwipeRefreshLayout) {
                ((MySwipeRefreshLayout) swipe).setRefreshing(false);
            }
        }
        // The flag is cleared before the call, so a refresh queued while paused runs only once.
        if (!hidden && refreshPending) {
            refreshPending = false;
            refreshIfVisible(pendingRefreshRunnable);
        }
    }

    /**
     * Without backup the button turns it on and starts sign-in; with backup it shows its status.
     */
    public final void onCloudClicked(View v) {
        final Context context = v.getContext().getApplicationContext();
        final boolean online = Preferences.isOnlinePref(context);
        // The action is picked from the old preference value, so the first click starts sign-in
        // even though the preference becomes true just after.
        final Runnable action = online ? cloudStatusAction.get() : signInAction.get();
        if (!online) {
            Preferences.setOnlinePref(context, true);
        }
        // Null while the activity is paused; the preference change is kept anyway.
        if (action != null) {
            action.run();
        }
    }

    /**
     * Lets the user pick the labels the grid is filtered by. The choice is kept in the selected
     * labels of the shared LabelListAdapter.
     */
    public final void showLabelsFilter() {
        final Activity activity = getActivity();
        if (activity == null || labelsFuture == null) {
            return;
        }
        final LabelListAdapter labels;
        try {
            // Blocks until the label list has been read; a failure is logged and no dialog opens.
            labels = labelsFuture.get();
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "labelsAdapter", null);
            return;
        }
        // Reloaded on each opening, so labels added since the first read appear in the list.
        labels.reload();
        final String[] names = labels.labelNames;
        final boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            // A name with no id in labelIds starts unchecked and is never stored, even when
            // ticked.
            final Long id = labels.labelIds.get(names[i]);
            checked[i] = id != null && labels.selectedLabels.containsKey(id);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.recents_filter_labels_title);
        // Ticks only change the local array; the adapter's selection changes only on OK, so cancel
        // leaves the filter as it was.
        builder.setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // The selection is rebuilt from scratch: unticked labels drop out, and ticked ones are
            // added with their names.
            labels.selectedLabels.clear();
            for (int i = 0; i < names.length; i++) {
                final Long id = labels.labelIds.get(names[i]);
                if (checked[i] && id != null) {
                    labels.selectedLabels.put(id, names[i]);
                }
            }
            labelsDialog = null;
            // Reloads at once and scrolls to the top, since the filtered grid starts over.
            refreshFilterChips(true, true);
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> labelsDialog = null);
        labelsDialog = builder.create();
        AppUtils.showDialogSafe(labelsDialog, null);
    }

    /**
     * Rebuilds the label chips from the selected labels and narrows the grid to captures with any
     * of them. reload queues a new load at once; scrollToTop brings the grid back to its start.
     */
    public void refreshFilterChips(boolean reload, boolean scrollToTop) {
        // Stays null on pages without a label future, or when reading it failed; then no filter
        // applies.
        Map<Long, String> selected = null;
        try {
            if (labelsFuture != null) {
                selected = labelsFuture.get().selectedLabels;
            }
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "labelsAdapter 3", null);
        }
        labelNames.clear();
        long[] ids = null;
        // Example: a selection of {7: work, 9: home} gives ids [7, 9] and the chips work and home,
        // in the map's iteration order.
        if (selected != null && !selected.isEmpty()) {
            ids = new long[selected.size()];
            int i = 0;
            for (Map.Entry<Long, String> entry : selected.entrySet()) {
                ids[i++] = entry.getKey();
                labelNames.add(entry.getValue());
            }
        }
        // No filter is null rather than empty, because an empty filter would hide every capture.
        if (cardAdapter != null) {
            cardAdapter.selectedIds = ids;
        }
        final View root = getView();
        if (root != null) {
            final ViewGroup chips = (ViewGroup) root.findViewById(R.id.label_filter_chips);
            // Chips are rebuilt from scratch on every call.
            chips.removeAllViews();
            if (selected != null) {
                // A chip removes its label straight from the adapter's selected map, so the next
                // call already sees the smaller selection.
                final Map<Long, String> labels = selected;
                final float density = root.getResources().getDisplayMetrics().density;
                for (Map.Entry<Long, String> entry : selected.entrySet()) {
                    final long id = entry.getKey();
                    final TextView chip = new TextView(root.getContext());
                    chip.setText(entry.getValue());
                    chip.setTextColor(0xFFFFFFFF);
                    chip.setBackgroundColor(0xFF546E7A);
                    // Example: density 2.5 gives 20 px of side padding, 10 px at top and bottom,
                    // and 10 px margins on each side.
                    final int pad = Math.round(8 * density);
                    chip.setPadding(pad, pad / 2, pad, pad / 2);
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(pad / 2, 0, pad / 2, 0);
                    // Tapping a chip drops that label from the filter.
                    chip.setOnClickListener(v -> {
                        Analytics.logAnalyticsClick(v.getContext(), "label_chip");
                        labels.remove(id);
                        refreshFilterChips(true, false);
                    });
                    chips.addView(chip, params);
                }
            }
            // The chip row is hidden when no label is selected.
            AppUtils.setVisibilitySafe(root.findViewById(R.id.label_filter_scroll),
                    labelNames.isEmpty() ? View.GONE : View.VISIBLE);
            if (scrollToTop) {
                ((RecyclerView) root.findViewById(R.id.recycler_view)).scrollToPosition(0);
            }
        }
        if (reload && presenter != null) {
            // Forced, because only the filter changed while the search text and the database did
            // not.
            presenter.requestThumbnails(true, this::updateEmptyState, false);
        }
    }

    /**
     * Edits the titles and the note of one saved capture.
     */
    public final void showNotesDialog(final long rowSelId) {
        final Activity activity = getActivity();
        // Ids of 0 or less open no dialog.
        if (activity == null || rowSelId <= 0) {
            return;
        }
        final ContentResolver resolver = activity.getContentResolver();
        // Read on the calling thread; a null result leaves all three fields empty.
        final Pair<ScreenInfoProto$NotesTitle, String> current = DataContentProvider.getNoteTitleAndText(resolver, rowSelId);
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad / 2, pad, 0);
        final EditText topTitle = new EditText(activity);
        topTitle.setHint(R.string.recents_notes_top_title_hint);
        topTitle.setSingleLine(true);
        final EditText bottomTitle = new EditText(activity);
        bottomTitle.setHint(R.string.recents_notes_bottom_title_hint);
        bottomTitle.setSingleLine(true);
        final EditText text = new EditText(activity);
        text.setHint(R.string.recents_notes_text_hint);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setMinLines(3);
        if (current != null) {
            topTitle.setText(current.first.getTopTitle());
            bottomTitle.setText(current.first.getBottomTitle());
            // The note text is filled in only when the title says the capture has notes.
            if (current.first.getHasNotes()) {
                text.setText(current.second);
            }
        }
        layout.addView(topTitle);
        layout.addView(bottomTitle);
        layout.addView(text);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.recents_notes_title);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            final String note = text.getText().toString();
            // hasNotes follows whether the note is non-empty, so clearing the text turns the flag
            // off.
            final ScreenInfoProto$NotesTitle title = ScreenInfoProto$NotesTitle.newBuilder()
                    .setTopTitle(topTitle.getText().toString())
                    .setBottomTitle(bottomTitle.getText().toString())
                    .setHasNotes(!note.isEmpty())
                    .build();
            // Marked dirty, so the change is backed up like any other edit.
            DataContentProvider.updateNoteTitleAndText(resolver, rowSelId, title, note, true);
            notesDialog = null;
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> notesDialog = null);
        notesDialog = builder.create();
        AppUtils.showDialogSafe(notesDialog, null);
    }

    /**
     * Shows the import card on top of the grid, once.
     */
    public final void showImportCard() {
        if (cardAdapter == null) {
            return;
        }
        // Looks for an import card already in the grid, so repeated calls add only one.
        for (ViewSlot slot : cardAdapter.items) {
            if (slot instanceof ImportProgressController.ImportCardHolder) {
                return;
            }
        }
        if (saveManager == null) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            final android.graphics.Point size = new android.graphics.Point();
            AppUtils.getRealMetrics(activity.getWindowManager(), size);
            // Built with the application context and the real screen size, and kept for later
            // imports.
            saveManager = new ImportProgressController(activity.getApplicationContext(), size);
        }
        // The card goes first in the grid and starts with the number of URIs still waiting.
        cardAdapter.items.add(0, new ImportProgressController.ImportCardHolder(1, ScreenshotImporter.primary,
                saveManager, cardAdapter, null, pendingUris.size(), null));
        // The whole data set is reported as changed, since every position after 0 moved down by
        // one.
        cardAdapter.notifyDataSetChanged();
    }

    /**
     * Imports the images handed over by the activity (share or picker) as new captures.
     */
    public void savePendingUris() {
        // Nothing runs before showImportCard has created saveManager, or when no URIs are waiting.
        if (saveManager == null || pendingUris.isEmpty()) {
            return;
        }
        showImportCard();
        // A copy goes to the import and the shared list is cleared, so URIs handed over afterwards
        // wait for the next call.
        final List<Uri> uris = new ArrayList<>(pendingUris);
        pendingUris.clear();
        saveManager.startImport(ScreenshotImporter.primary, uris);
    }

    // ---------------------------------------------------------------- pages 2 and up

    public final void setupPage(View root) {
        final FragmentActivity activity = requireActivity();
        shareController = new OwnerCallbacks(this, activity);
        renderer = (DalnoniaRenderer) root.findViewById(R.id.page_renderer);
        renderer.setTouchEnabled(true);
        // Taps and touch changes on the page go to PageRenderListener.
        renderer.setOnRenderListener(new PageRenderListener(this));
        thumbnailsScroll = (DalnoniaHorizontalScrollView) root.findViewById(R.id.thumbnails_scroll);
        AppUtils.setClickListenerWithLog(root.findViewById(R.id.crop_button), "crop_btn", v -> setCropEditMode(true));
        final DalnoniaMenuButtonsView cropMenu = (DalnoniaMenuButtonsView) root.findViewById(R.id.bottom_menu_crop_edit);
        cropMenu.setButtonClickListener(R.id.crop_cancel_button, v -> {
            Analytics.logAnalyticsClick(v.getContext(), "crop_cancel_btn");
            setCropEditMode(false);
            // Cancel drops the pan and zoom made in crop mode.
            if (renderer != null) {
                renderer.resetTransform();
                renderer.invalidateRender();
            }
        });
        cropMenu.setButtonClickListener(R.id.crop_done_button, v -> {
            Analytics.logAnalyticsClick(v.getContext(), "crop_done_btn");
            applyVisibleCrop();
        });
        // Without a row nothing loads, and the strip stays empty.
        if (rowId != -1L) {
            // Loaded by a high-priority background task; bindPage fills the page when it finishes.
            TaskRunner.executeOnHighPriority(new LoadPageTask(this, rowId));
        }
    }

    /**
     * Result of LoadPageTask.
     */
    public static final class PageContent {
        public final ThumbnailCursor data;
        public final RecentItem page;
        public final ScreenInfoProto$RecognizedText text;

        public PageContent(ThumbnailCursor data, RecentItem page, ScreenInfoProto$RecognizedText text) {
            this.data = data;
            this.page = page;
            this.text = text;
        }
    }

    /**
     * Reads the row, opens its page and its recognized text off the main thread.
     */
    public static final class LoadPageTask extends BackgroundTask<Void, Void, PageContent> {
        public final WeakReference<RecentsTabHost> hostRef;
        public final WeakReference<Context> contextRef;
        public final long rowId;

        public LoadPageTask(RecentsTabHost host, long rowId) {
            this.hostRef = new WeakReference<>(host);
            // Only the application context is kept, so the task does not hold the activity.
            this.contextRef = new WeakReference<>(host.requireContext().getApplicationContext());
            this.rowId = rowId;
        }

        @Override
        public PageContent processInBackground(Void... params) {
            final Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            final ThumbnailCursor data = DataContentProvider.getBasicPropertiesForSelection(context, rowId);
            // A missing row or cursor gives a null result, which onPostExecute ignores.
            if (data.cursor == null || data.cursor.rowCount == 0) {
                return null;
            }
            // The page is opened from the cursor's first row.
            final RecentItem page = RecentItem.openPage(context, data, 0);
            if (page == null) {
                return null;
            }
            page.lastModified = rowId;
            // The recognized text is read here as well, so the main thread gets everything in one
            // result.
            return new PageContent(data, page, ThumbnailLoader.loadRecognizedText(context, rowId));
        }

        @Override
        public void onPostExecute(PageContent result) {
            super.onPostExecute(result);
            final RecentsTabHost host = hostRef.get();
            // The fragment may have been destroyed or lost its view while loading; the result is
            // then dropped.
            if (host != null && result != null && host.getView() != null) {
                host.bindPage(result);
            }
        }
    }

    public final void bindPage(PageContent content) {
        pageData = content.data;
        page = content.page;
        // The row's file is the saved crop itself, so the whole page is the stored crop.
        final Rect full = new Rect(0, 0, page.width, page.height);
        // Example: a 1080 by 2400 page gives the rect (0, 0, 1080, 2400), mapped to rowId. A copy
        // serves as the key because Rect is mutable, and a key changed later could not be found
        // again.
        savedRows.put(new Rect(full), rowId);
        if (renderer != null) {
            final Context appContext = renderer.getContext().getApplicationContext();
            // The page draws its stored edits through its edit tracker, which the editor then
            // changes. Edits are keyed by the row id; the relay loads them in the background.
            page.editTracker = new PageSettings(new EditorPreferencesStore(appContext),
                    new EditsRelay(appContext, rowId), renderer);
            // The renderer shows the whole page first; selecting the first card below narrows it
            // to that card's rect.
            renderer.setCurrentScreenshot(page);
            renderer.setCurrentBitmapRect(full);
            if (content.text != null) {
                renderer.setRecognizedText(content.text);
            }
            renderer.resetTransform();
            renderer.invalidateRender();
        }
        // The first card covers the full page, which savedRows already holds, so it shows as
        // saved.
        final CroppedScreenshotCardView first = addThumbnail(full);
        // The full page is stored, so there is no unsaved crop yet.
        rectChanged = false;
        selectNewThumbnail(first);
        // Only the page the pager marks as current takes over the activity buttons.
        if (isMenuVisible()) {
            bindScreenshotButtons();
        }
    }

    /**
     * Adds a card for one crop of the page to the strip and returns its thumbnail.
     */
    public final CroppedScreenshotCardView addThumbnail(Rect crop) {
        if (thumbnailsScroll == null || page == null) {
            return null;
        }
        final ViewGroup container = (ViewGroup) thumbnailsScroll.findViewById(R.id.thumbnails_horizontal);
        final View wrapper = LayoutInflater.from(thumbnailsScroll.getContext())
                .inflate(R.layout.recents_tab_thumbnail, container, false);
        // Each new card is appended at the end of the strip.
        container.addView(wrapper);
        final CroppedScreenshotCardView card = (CroppedScreenshotCardView)
                wrapper.findViewById(R.id.card_view).findViewById(R.id.card_thumbnail_in_card);
        card.bind(page, crop, 0.0F);
        // The saved mark comes from savedRows, matched on the crop's bounds.
        card.setSavedIndicatorVisible(isSaved(card.getProperties()));
        card.setOnClickListener(v -> {
            Analytics.logAnalyticsClick(v.getContext(), "crop_thumbnail");
            final CroppedScreenshotCardView previous = thumbnailsScroll == null ? null : thumbnailsScroll.getCurrentSelection();
            if (previous != null && previous != card) {
                // The previous selection is remembered, so back can return to it once.
                pendingSelectionRunnable = () -> selectNewThumbnail(previous);
            }
            selectNewThumbnail(card);
        });
        thumbnailsScroll.requestLayout();
        return card;
    }

    /**
     * Shows the given crop on the page and marks its card as the selected one; the activity's save
     * and delete buttons follow whether that crop is stored.
     */
    public void selectNewThumbnail(CroppedScreenshotCardView card) {
        if (card == null || thumbnailsScroll == null) {
            return;
        }
        final ViewGroup container = (ViewGroup) thumbnailsScroll.findViewById(R.id.thumbnails_horizontal);
        // Every other selected card is cleared, so only one card stays selected.
        for (int i = 0; i < container.getChildCount(); i++) {
            final CroppedScreenshotCardView other = (CroppedScreenshotCardView)
                    container.getChildAt(i).findViewById(R.id.card_view).findViewById(R.id.card_thumbnail_in_card);
            if (other != card && other.isCardSelected()) {
                other.deselect();
            }
        }
        card.select();
        thumbnailsScroll.invalidate();
        if (renderer != null) {
            // A copy is handed over, so the renderer and the card do not share one Rect.
            renderer.setCurrentBitmapRect(new Rect(card.getRect()));
            renderer.resetTransform();
            renderer.invalidateRender();
        }
        final Activity activity = getActivity();
        // Only the fragment the activity sees as current changes the activity's delete button.
        if (activity instanceof ProcessImageActivity && ((ProcessImageActivity) activity).getCurrentFragment() == this) {
            ((ProcessImageActivity) activity).setDeleteButtonVisible(isSaved(card.getProperties()));
        }
    }

    /**
     * True when this crop of the page is stored as a row.
     */
    public boolean isSaved(ThumbnailRequest.CropRect region) {
        // Matched by Rect equality, meaning the same four edges rather than the same object.
        return region != null && savedRows.containsKey(region.bounds);
    }

    public final long getSavedRowId(ThumbnailRequest.CropRect region) {
        final Long id = region == null ? null : savedRows.get(region.bounds);
        // -1 when the crop is null or not stored.
        return id == null ? -1L : id;
    }

    /**
     * Saves the selected crop as a row and reports its id. A crop that is already stored is
     * reported at once. Back cancels a save that is still running: its listener is then not
     * called.
     */
    public void saveScreen(OnFavoriteListener listener, boolean showIndicator, Runnable onDone) {
        final CroppedScreenshotCardView card = thumbnailsScroll == null ? null : thumbnailsScroll.getCurrentSelection();
        final ThumbnailRequest.CropRect crop = card == null ? null : card.getProperties();
        if (crop == null || page == null || isSaved(crop)) {
            // Nothing new to store: the page's own row (or the stored crop) is the saved one.
            final long id = crop == null ? rowId : (isSaved(crop) ? getSavedRowId(crop) : rowId);
            // Example: with no selection, rowId is reported; with a stored crop, that crop's row;
            // with a crop but no page, rowId again. onDone runs in every case.
            if (listener != null) {
                listener.onSaved(id);
            }
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // isSaving covers the time the task runs; the flag is reset so an earlier cancel does not
        // stop this save.
        isSaving = true;
        cancelFlag.set(false);
        // The bounds are copied, so later changes to the card's rect do not change what is saved.
        TaskRunner.executeOnHighPriority(new SaveCropTask(this, page, new Rect(crop.bounds), card, listener,
                showIndicator, onDone));
    }

    /**
     * Stores one crop of the page as a new row, the same way a fresh capture is saved.
     */
    public static final class SaveCropTask extends BackgroundTask<Void, Void, Long> {
        public final WeakReference<RecentsTabHost> hostRef;
        public final WeakReference<Context> contextRef;
        public final WeakReference<CroppedScreenshotCardView> cardRef;
        public final RecentItem page;
        public final Rect crop;
        public final OnFavoriteListener listener;
        public final boolean showIndicator;
        public final Runnable onDone;
        public final AtomicBoolean cancelFlag;

        public SaveCropTask(RecentsTabHost host, RecentItem page, Rect crop, CroppedScreenshotCardView card,
                            OnFavoriteListener listener, boolean showIndicator, Runnable onDone) {
            this.hostRef = new WeakReference<>(host);
            this.contextRef = new WeakReference<>(host.requireContext().getApplicationContext());
            this.cardRef = new WeakReference<>(card);
            this.page = page;
            this.crop = crop;
            this.listener = listener;
            this.showIndicator = showIndicator;
            this.onDone = onDone;
            // The host's flag object itself is shared, not its value, so a cancel on the host also
            // stops this task.
            this.cancelFlag = host.cancelFlag;
        }

        @Override
        public Long processInBackground(Void... params) {
            final Context context = contextRef.get();
            final Bitmap bitmap = page.getBitmap();
            // Without a context or bitmap, or once cancelled, -1 is returned and nothing is saved.
            if (context == null || bitmap == null || cancelFlag.get()) {
                return -1L;
            }
            try {
                // Passes the shorter side and then the longer side: a page of 1080 by 2400 gives
                // 1080 and 2400 in either orientation.
                final ThumbnailRequest request = new ThumbnailRequest(context,
                        Math.min(page.width, page.height), Math.max(page.width, page.height));
                request.processBitmap(bitmap, System.currentTimeMillis(), false, false);
                // Checked again after processing, since a cancel may have arrived meanwhile.
                if (cancelFlag.get()) {
                    return -1L;
                }
                final List<ThumbnailRequest.CropRect> regions =
                        Collections.singletonList(new ThumbnailRequest.CropRect(crop));
                // Only this one crop is saved, under the page's id; onPostExecute treats a
                // returned -1 as no row made.
                return SaveImagesTask.saveImages(context, request, "", regions, page.pageId, true);
            } catch (Exception e) {
                CrashLogger.logException(e, TAG, "saving crop", null);
                return -1L;
            }
        }

        @Override
        public void onPostExecute(Long result) {
            super.onPostExecute(result);
            final RecentsTabHost host = hostRef.get();
            if (host != null) {
                // isSaving is cleared even for a cancelled or failed save.
                host.isSaving = false;
            }
            // A cancelled or failed save calls nothing: not the host, not the listener and not
            // onDone.
            if (cancelFlag.get() || result == null || result == -1L) {
                return;
            }
            if (host != null) {
                // The card may be gone by now; onCropSaved accepts a null card.
                host.onCropSaved(crop, result, cardRef.get(), showIndicator);
            }
            if (listener != null) {
                listener.onSaved(result);
            }
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    public final void onCropSaved(Rect crop, long newRowId, CroppedScreenshotCardView card, boolean showIndicator) {
        // Stored under a copy, so later changes to crop do not change the key.
        savedRows.put(new Rect(crop), newRowId);
        rectChanged = false;
        if (card != null) {
            // showIndicator picks the animated saved mark; otherwise the mark is simply made
            // visible.
            if (showIndicator) {
                card.showSavedIndicator();
            } else {
                card.setSavedIndicatorVisible(true);
            }
        }
        final Activity activity = getActivity();
        if (activity instanceof ProcessImageActivity && ((ProcessImageActivity) activity).getCurrentFragment() == this) {
            ((ProcessImageActivity) activity).setDeleteButtonVisible(true);
        }
        final ThumbnailsActionListener listener = getItemHandler();
        if (listener != null) {
            // The activity hears that the set of saved captures changed.
            listener.onThumbnailsChanged();
        }
    }

    /**
     * Asks before deleting the row of the selected crop, then goes back to the grid.
     */
    public final void deleteCurrent() {
        final CroppedScreenshotCardView card = thumbnailsScroll == null ? null : thumbnailsScroll.getCurrentSelection();
        // Without a selected card, the page's own row is deleted; a crop that is not stored gives
        // -1, and nothing is deleted.
        final long id = card == null ? rowId : getSavedRowId(card.getProperties());
        if (id == -1L || shareController == null) {
            return;
        }
        final ScreenInfoProto$DBEntrySpecification.Builder entry = ScreenInfoProto$DBEntrySpecification.newBuilder();
        entry.setRowId(id);
        if (pageData != null && pageData.cursor.rowCount > 0) {
            // The doc id of the first row goes along with the row id whenever the page data has a
            // row.
            entry.setDocid(pageData.getDocId(0));
        }
        final ScreenInfoProto$DBEntryDeletionSpecificationList.Builder spec =
                ScreenInfoProto$DBEntryDeletionSpecificationList.newBuilder();
        spec.addEntry(entry.build());
        spec.setType(ScreenInfoProto$DBEntryDeletionSpecificationList.DeletionType.ITEMS_TO_BE_DELETED);
        // After the user confirms, the activity is told the captures changed and the pager returns
        // to the grid without animation.
        shareController.confirmDelete(spec.build(), 1, () -> {
            final ThumbnailsActionListener listener = getItemHandler();
            if (listener != null) {
                listener.onThumbnailsChanged();
            }
            final CustomViewPager pager = getPager();
            if (pager != null) {
                pager.setCurrentItem(1, false);
            }
        });
    }

    /**
     * Points the activity's save, delete and edit buttons at this page.
     */
    public final void bindScreenshotButtons() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final View view = activity.findViewById(R.id.screenshot_view_buttons);
        // Nothing is bound while the activity's button bar is missing or has no buttons.
        if (!(view instanceof DalnoniaMenuButtonsView) || ((DalnoniaMenuButtonsView) view).buttonCount == 0) {
            return;
        }
        final DalnoniaMenuButtonsView buttons = (DalnoniaMenuButtonsView) view;
        buttons.setButtonClickListener(R.id.save_button, v -> {
            Analytics.logAnalyticsClick(v.getContext(), "save_btn");
            // Saves with the animated indicator and no listener.
            saveScreen(null, true, null);
        });
        buttons.setButtonClickListener(R.id.delete_button, v -> {
            Analytics.logAnalyticsClick(v.getContext(), "delete_btn");
            deleteCurrent();
        });
        buttons.setButtonClickListener(R.id.edit_button, v -> {
            Analytics.logAnalyticsClick(v.getContext(), "edit_btn");
            setEditMode(true);
        });
    }

    /**
     * Hides the crop strip for fullscreen.
     */
    public void hideControls() {
        final View root = getView();
        if (root != null && !isListMode()) {
            AppUtils.setVisibilitySafe(root.findViewById(R.id.page_controls), View.GONE);
        }
    }

    public final void showControls() {
        final View root = getView();
        // The strip comes back only when neither the editor nor the crop menu is showing, so they
        // never show together.
        if (root != null && !isListMode() && !editMode
                && AppUtils.getVisibilityOrGone(root.findViewById(R.id.bottom_menu_crop_edit)) != View.VISIBLE) {
            AppUtils.setVisibilitySafe(root.findViewById(R.id.page_controls), View.VISIBLE);
        }
    }

    public final void setActivityButtonsVisible(boolean visible) {
        final Activity activity = getActivity();
        if (activity != null) {
            AppUtils.setVisibilitySafe(activity.findViewById(R.id.screenshot_view_buttons),
                    visible ? View.VISIBLE : View.GONE);
        }
        final CustomViewPager pager = getPager();
        if (pager != null) {
            // Paging is turned off together with the buttons, so a swipe cannot leave a page that
            // is being cropped or edited.
            pager.setPagingEnabled(visible);
        }
    }

    /**
     * In crop mode the user pans and zooms the page; done keeps what is visible as a new crop.
     */
    public void setCropEditMode(boolean enabled) {
        final View root = getView();
        if (root == null || isListMode()) {
            return;
        }
        AppUtils.setVisibilitySafe(root.findViewById(R.id.bottom_menu_crop_edit), enabled ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilitySafe(root.findViewById(R.id.page_controls), enabled ? View.GONE : View.VISIBLE);
        // The activity's buttons and the pager's swiping stay off for the whole of crop mode.
        setActivityButtonsVisible(!enabled);
    }

    public final void applyVisibleCrop() {
        if (renderer == null || page == null) {
            setCropEditMode(false);
            return;
        }
        // The whole renderer view is mapped into bitmap coordinates, so what is visible becomes
        // the crop.
        final RectF viewRect = new RectF(0, 0, renderer.getWidth(), renderer.getHeight());
        final RectF bitmapRect = new RectF();
        renderer.mapViewRectToBitmap(bitmapRect, viewRect);
        // Edges are rounded to whole pixels: a left of 10.4 gives 10, and a right of 500.6 gives
        // 501.
        final Rect crop = new Rect(Math.round(bitmapRect.left), Math.round(bitmapRect.top),
                Math.round(bitmapRect.right), Math.round(bitmapRect.bottom));
        // Crop mode ends before the checks, so it closes even when nothing is kept. intersect then
        // clips crop to the page in place: (-10, 50, 500, 900) on a 1080 by 2400 page becomes (0,
        // 50, 500, 900), and a crop wholly outside the page is dropped.
        setCropEditMode(false);
        // Only the part inside the page can be kept.
        if (!crop.intersect(0, 0, page.width, page.height) || crop.isEmpty()) {
            return;
        }
        // A crop equal to an existing card reuses that card instead of adding a copy.
        CroppedScreenshotCardView card = findThumbnail(crop);
        if (card == null) {
            card = addThumbnail(crop);
            // Only a new card that is not stored counts as an unsaved change.
            rectChanged = !savedRows.containsKey(crop);
        }
        final CroppedScreenshotCardView previous = thumbnailsScroll.getCurrentSelection();
        if (previous != null && previous != card) {
            pendingSelectionRunnable = () -> selectNewThumbnail(previous);
        }
        selectNewThumbnail(card);
    }

    public final CroppedScreenshotCardView findThumbnail(Rect crop) {
        if (thumbnailsScroll == null) {
            return null;
        }
        final ViewGroup container = (ViewGroup) thumbnailsScroll.findViewById(R.id.thumbnails_horizontal);
        for (int i = 0; i < container.getChildCount(); i++) {
            final CroppedScreenshotCardView card = (CroppedScreenshotCardView)
                    container.getChildAt(i).findViewById(R.id.card_view).findViewById(R.id.card_thumbnail_in_card);
            // Cards without properties are skipped; the rest are compared by their four edges.
            if (card.getProperties() != null && card.getRect().equals(crop)) {
                return card;
            }
        }
        return null;
    }

    /**
     * The editor draws over this capture; its edits are stored with the row.
     */
    public void setEditMode(boolean enabled) {
        final View root = getView();
        // Needs a capture page with its view, renderer and edit tracker. Asking for the current
        // mode changes nothing, so each branch below runs once per switch.
        if (root == null || isListMode() || renderer == null || page == null || page.editTracker == null
                || enabled == editMode) {
            return;
        }
        editMode = enabled;
        final View editorLayer = root.findViewById(R.id.editor_layer);
        if (enabled) {
            editMenu = page.editTracker;
            editMenu.toolboxContainer = (ViewGroup) root.findViewById(R.id.editor_toolbox_container);
            editMenu.actionsContainer = (ViewGroup) root.findViewById(R.id.editor_actions_container);
            editMenu.addRenderView(renderer);
            // New text and shapes are placed in the shown part of the page; touches draw on it.
            editMenu.fitImageToView(new RectF(renderer.getCurrentBitmapRect()), renderer.getWidth(), renderer.getHeight(),
                    renderer.getCurrentBitmapRect());
            renderer.setOnTouchListener((v, event) -> {
                // The view point is mapped into bitmap coordinates and written to
                // renderer.tmpPoint, which the next line reads.
                renderer.mapViewPointToBitmap(event.getX(), event.getY());
                // Touches are consumed only while an edit menu exists and accepts them.
                return editMenu != null && editMenu.onTouch(event.getActionMasked(), renderer.tmpPoint[0], renderer.tmpPoint[1]);
            });
            final DalnoniaMenuButtonsView actions = (DalnoniaMenuButtonsView) root.findViewById(R.id.menu_edit_actions);
            actions.setButtonClickListener(R.id.editor_done_button, v -> {
                Analytics.logAnalyticsClick(v.getContext(), "edit_done_btn");
                setEditMode(false);
            });
            // Starts with the pencil; showToolbox also binds the action buttons.
            editMenu.showToolbox(0, actions, R.id.pencil_button);
            AppUtils.setVisibilitySafe(editorLayer, View.VISIBLE);
            AppUtils.setVisibilitySafe(root.findViewById(R.id.page_controls), View.GONE);
            setActivityButtonsVisible(false);
        } else {
            if (editMenu != null) {
                if (editMenu.toolboxContainer != null) {
                    editMenu.toolboxContainer.removeAllViews();
                }
                // The tracker stays on the page, so the edits are still drawn.
                editMenu.toolboxContainer = null;
                editMenu.actionsContainer = null;
                editMenu = null;
            }
            // The renderer becomes its own touch listener again, so pan and zoom work after
            // editing.
            renderer.setOnTouchListener(renderer);
            AppUtils.setVisibilitySafe(editorLayer, View.GONE);
            AppUtils.setVisibilitySafe(root.findViewById(R.id.page_controls), View.VISIBLE);
            setActivityButtonsVisible(true);
            // Redrawn so the finished edits show without the editor.
            renderer.invalidateRender();
        }
    }

    // ---------------------------------------------------------------- shared

    /**
     * Closes the share options dialog if it is open; returns whether it was.
     */
    public boolean cancelShare() {
        // True means only the dialog was closed.
        if (shareController != null && shareController.dialog != null && shareController.dialog.isShowing()) {
            shareController.dismissDialog();
            return true;
        }
        return false;
    }

    public void dismissDialogs() {
        if (shareController != null) {
            shareController.dismissDialog();
        }
        if (labelsDialog != null) {
            AppUtils.dismissDialog(labelsDialog);
            labelsDialog = null;
        }
        if (notesDialog != null) {
            AppUtils.dismissDialog(notesDialog);
            notesDialog = null;
        }
        // An open color picker of the editor is closed as well.
        if (editMenu != null && editMenu.colorPicker != null) {
            AppUtils.dismissDialog(editMenu.colorPicker);
            editMenu.colorPicker = null;
        }
    }

    /**
     * Reacts to the grid's selection. The tab is weak, like the adapter's host.
     */
    public static final class SelectionHandler implements OnSelectionListener {
        public final WeakReference<RecentsTabHost> tabRef;

        public SelectionHandler(RecentsTabHost tab) {
            tabRef = new WeakReference<>(tab);
        }

        @Override
        public void onSelectionCountChanged(int count) {
            final RecentsTabHost tab = tabRef.get();
            if (tab == null || tab.presenter == null || tab.getView() == null) {
                return;
            }
            // Runs only while the tab, its presenter and its view still exist.
            tab.presenter.updateSelectionUi(tab.getView());
        }

        @Override
        public void onSelectionCleared() {
            final RecentsTabHost tab = tabRef.get();
            if (tab == null) {
                return;
            }
            final ThumbnailsActionListener listener = tab.getItemHandler();
            // The activity's refresh is preferred; without one, the grid forces its own reload.
            if (listener != null) {
                listener.onThumbnailsChanged();
            } else {
                tab.updateThumbnails(true);
            }
        }

        @Override
        public void onCardDoubleTapped(CardThumbnailLayout card) {
            final RecentsTabHost tab = tabRef.get();
            if (tab != null) {
                // A double tap opens the notes of that card's row.
                tab.showNotesDialog(card.getRowSelId());
            }
        }

        /**
         * The grid holds its layout while a slot card animates away, so the cards do not jump
         * under the animation.
         */
        @Override
        public void onCardMoveStarted() {
            final RecentsTabHost tab = tabRef.get();
            final View root = tab == null ? null : tab.getView();
            if (root != null) {
                ((RecyclerView) root.findViewById(R.id.recycler_view)).suppressLayout(true);
            }
        }

        @Override
        public void onCardMoveEnded() {
            final RecentsTabHost tab = tabRef.get();
            final View root = tab == null ? null : tab.getView();
            if (root != null) {
                ((RecyclerView) root.findViewById(R.id.recycler_view)).suppressLayout(false);
            }
        }
    }

    /**
     * Every change of the search text asks for a load; SelectionController skips it when the text
     * and the database are unchanged.
     */
    public static final class SearchWatcher implements TextWatcher {
        public final WeakReference<RecentsTabHost> tabRef;

        public SearchWatcher(RecentsTabHost tab) {
            tabRef = new WeakReference<>(tab);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final RecentsTabHost tab = tabRef.get();
            if (tab != null && tab.presenter != null) {
                tab.presenter.requestThumbnails(false, tab::updateEmptyState, false);
            }
        }
    }

    public static final class ThumbnailsObserver extends ContentObserver {
        public final WeakReference<RecentsTabHost> tabRef;

        public ThumbnailsObserver(RecentsTabHost tab, Handler handler) {
            super(handler);
            tabRef = new WeakReference<>(tab);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            final RecentsTabHost tab = tabRef.get();
            if (tab != null) {
                // Every change goes through refreshIfVisible, so changes during fullscreen only
                // set refreshPending.
                tab.refreshIfVisible(null);
            }
        }
    }

    /**
     * Taps on a capture page: the activity's interceptor first, then the fullscreen toggle.
     */
    public static final class PageRenderListener implements DalnoniaRenderer.OnRenderListener {
        public final WeakReference<RecentsTabHost> tabRef;

        public PageRenderListener(RecentsTabHost tab) {
            tabRef = new WeakReference<>(tab);
        }

        @Override
        public boolean onTap(float x, float y) {
            final RecentsTabHost tab = tabRef.get();
            if (tab == null) {
                return false;
            }
            // The activity's interceptor sees the tap first; if it consumes it, nothing else
            // happens.
            if (tab.touchInterceptor != null && tab.touchInterceptor.onTouch(x, y)) {
                return true;
            }
            // In edit mode, or without the adapter's onChanged, the tap is not consumed here.
            if (tab.editMode || tab.pagerAdapter == null || tab.pagerAdapter.onChanged == null) {
                return false;
            }
            final Activity activity = tab.getActivity();
            // Leaving fullscreen brings the crop strip back before onChanged runs.
            if (activity instanceof ProcessImageActivity && ((ProcessImageActivity) activity).fullscreen) {
                tab.showControls();
            }
            tab.pagerAdapter.onChanged.run();
            return true;
        }

        @Override
        public void onViewportChanged(int first, int second) {
        }

        @Override
        public void onUserTouchChanged(boolean touching) {
            final RecentsTabHost tab = tabRef.get();
            if (tab == null || tab.editMode) {
                return;
            }
            // A pan inside the page must not swipe the pager.
            final CustomViewPager pager = tab.getPager();
            if (pager != null) {
                // Paging is off while a finger is on the page and back on when it lifts; in edit
                // mode it stays as setEditMode left it.
                pager.setPagingEnabled(!touching);
            }
        }

        @Override
        public void onCenterScaleChanged(RectF bounds, Matrix matrix) {
        }
    }
}
