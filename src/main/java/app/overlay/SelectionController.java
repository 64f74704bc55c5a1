/*
 * Manages multi-selection of cards in a RecyclerView and loads the card data in the background.
 * selectedRowIds holds the chosen rows, or the excluded rows when invertSelection is set, so
 * select-all is just inversion with an empty set. Taps, long presses and the bar buttons change
 * the set through toggleCard, setInvertSelection and related methods. updateSelectionUi then syncs
 * the bars, counter, pager paging and swipe-to-refresh. requestThumbnails puts a PendingRequest on
 * a static queue, which a single ThumbnailLoaderTask drains by keeping only the newest request.
 * The loader posts the result to the main looper, and CallbackRefreshTask then runs the caller's
 * callback and re-syncs the UI.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$DBEntryDeletionSpecificationList;
import com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.dalnonia.CustomViewPager;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.MySwipeRefreshLayout;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.DalnoniaMenuButtonsView;

import androidx.collection.ArraySet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SelectionController implements RecyclerView.OnChildAttachStateChangeListener {
    /**
     * Shared by all controllers; guarded by queueLock and drained by the one running
     * ThumbnailLoaderTask.
     */
    public final static List<PendingRequest> pendingRequests = new ArrayList<>();
    public final static Lock queueLock = new ReentrantLock();
    /**
     * Signalled when a request is queued (to wake the loader) and when the loader exits (to wake
     * waiters in requestThumbnails).
     */
    public final static Condition queueCondition = queueLock.newCondition();


    public final WeakReference<RecyclerView> recyclerRef;
    public final WeakReference<Context> contextRef;
    public final WeakReference<CustomViewPager> pagerRef;
    public final WeakReference<SelectionListener> listenerRef;
    public final Runnable refreshTask;

    public final ShareController dataSource;
    public final Handler handler;


    /**
     * Row ids of the selected cards, or of the excluded cards when invertSelection is true.
     */
    public final Set<Long> selectedRowIds = new ArraySet<>(0);
    /**
     * Timestamp of the data last requested; -1 makes the next requestThumbnails reload whenever
     * the provider timestamp is non-negative.
     */
    public final long[] lastQueryTime = new long[1];

    /**
     * Number of running loader tasks, kept at 0 or 1 by requestThumbnails; read and changed under
     * queueLock.
     */
    public static int pendingCount = 0;

    public interface SelectionListener {
        void onSelectionCountChanged(int count);
        void onSelectionCleared();
        void onCardDoubleTapped(CardThumbnailLayout card);
    }

    public WeakReference<EditText> searchField = new WeakReference<>(null);

    public boolean invertSelection;

    public static String getLogTag() {
        return "gs";
    }

    public String lastQuery = "";
    public boolean pagingDisabled = false;

    public SelectionController(Context context, Handler handler, RecyclerView recyclerView, CustomViewPager pager, ShareController dataSource, SelectionListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.pagerRef = new WeakReference<>(pager);
        this.recyclerRef = new WeakReference<>(recyclerView);
        invertSelection = false;
        this.dataSource = dataSource;
        this.listenerRef = new WeakReference<>(listener);
        this.handler = handler;
        this.refreshTask = new RefreshTask(this);

        ((RefreshTask) this.refreshTask).controller.refresh();

        this.lastQueryTime[0] = -1;
    }
    /**
     * Flips the row's membership, then shows the negated state under invertSelection. Example:
     * with inversion on and row 7 absent, the card shows selected; a tap adds 7, the card shows
     * unselected, and the count drops by one.
     */
    public static void toggleCard(SelectionController controller, CardThumbnailLayout card) {
        card.getRowSelId();
        long rowSelId = card.getRowSelId();
        if (controller.selectedRowIds.contains(rowSelId)) {
            controller.selectedRowIds.remove(rowSelId);
        } else {
            controller.selectedRowIds.add(rowSelId);
        }
        card.setThumbnailSelected(controller.invertSelection? !controller.selectedRowIds.contains(rowSelId) : controller.selectedRowIds.contains(rowSelId));
        controller.updateSelectionUi(card.getRootView());

        SelectionListener listener = controller.listenerRef.get();
        if (listener != null) {
            listener.onSelectionCountChanged(controller.getSelectionCount());
        }
    }

    /**
     * Recomputes the effective count and drives all selection chrome from it. Any exception is
     * logged and leaves the UI partly updated.
     */
    public void updateSelectionUi(View rootRef) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return;
        }
        try {
            if (rootRef == null || recyclerView.getRootView()==null) {
                return;
            }
            CardThumbnailLayout.overlayVisible = getSelectionCount()>0;
            RecyclerView recyclerView1 = recyclerRef.get();
            if (recyclerView1 != null) {
                // Only attached children are invalidated, so they redraw with the new
                // overlayVisible value.
                for (int i=0; i<recyclerView1.getChildCount();i++ ) {
                    View tempRootView = recyclerView1.getChildAt(i);
                    CardThumbnailLayout card = tempRootView.findViewById(R.id.card_thumbnail);
                    if (card!=null) {
                        card.invalidate();
                    }
                }
            }
            CardAdapter cardAdapter = ((CardAdapter) recyclerView.getAdapter());
            if (cardAdapter == null) {
                return;
            }
            // Effective count. Example: 10 rows with inversion on and 3 ids excluded gives 7.
            int count = invertSelection? cardAdapter.getDataCount()-selectedRowIds.size() : selectedRowIds.size();

            // The list buttons are toggled only while the search field is absent or not visible.
            if (searchField.get()==null || (searchField.get().getVisibility()!=View.VISIBLE)) {   
                AppUtils.setVisibilitySafe(rootRef.findViewById(R.id.wrapper_list_buttons), (count>0? View.GONE : View.VISIBLE) );
                AppUtils.setVisibilitySafe(rootRef.findViewById(R.id.wrapper_go_to_actions_button), (count>0? View.GONE : View.VISIBLE) );
            }


            View bottomPartGridWhileSelecting = rootRef.findViewById(R.id.bottom_part_grid_while_selecting);
            if (bottomPartGridWhileSelecting == null) {
                // show stub
                ViewStub vs = rootRef.findViewById(R.id.bottom_part_grid_while_selecting_stub);
                vs.inflate();
                bottomPartGridWhileSelecting = rootRef.findViewById(R.id.bottom_part_grid_while_selecting);
            }
            View topBarGridSelection = rootRef.findViewById(R.id.top_bar_grid_view_selection);
            if (topBarGridSelection == null) {
                return;
            }
            int visible = count > 0 ? View.VISIBLE : View.GONE;


            // only show if the count is 1
            View addNotesBtn = topBarGridSelection.findViewById(R.id.add_notes_top_bar_button);
            if (addNotesBtn == null) {
                return;
            }

            addNotesBtn.setVisibility(getSelectionCount()==1? View.VISIBLE : View.GONE);
            // end only show if the count is 1

            // hide the keyboard only if not previously visible

            if (topBarGridSelection.getVisibility() == View.GONE && visible == View.VISIBLE) {
                hideKeyboard();
            }
            topBarGridSelection.setVisibility(visible);
            // While anything is selected, swiping between pages is blocked, unless pagingDisabled
            // leaves paging to other code.
            if (!pagingDisabled) {
                CustomViewPager viewPager = pagerRef.get();
                if (viewPager != null) {
                    viewPager.setPagingEnabled(count == 0);
                }
            }

            if (bottomPartGridWhileSelecting == null) {
                return;
            }
            // Listeners are rebound on every update, so the buttons always point at this
            // controller.
            bindSelectionButtons(rootRef);
            bottomPartGridWhileSelecting.setVisibility(visible);
            TextView numSelected = recyclerView.getRootView().findViewById(R.id.bar_num_selected);
            if (numSelected == null) {
                return;
            }
            Context context = contextRef.get();
            if (context == null) {
                numSelected.setText("");
            } else {
                numSelected.setText(context.getResources().getString(R.string.bar_num_selected, count));
            }
            CustomViewPager viewPager = pagerRef.get();
            if (viewPager == null) {
                return;
            }
            // The paging-attempt listener is installed once per selection session, which disables
            // pull-to-refresh and flashes the counter when the user tries to page. Clearing the
            // selection restores both.
            if (count > 0) {
                if (viewPager.getListener() == null) {
                    ((MySwipeRefreshLayout) recyclerView.getParent()).setEnabled(false);
                    viewPager.setUserAttemptedToPageWhileDisabledListener(new ColorFadeTask(this, numSelected));
                }
            } else {
                ((MySwipeRefreshLayout) recyclerView.getParent()).setEnabled(true);
                viewPager.setUserAttemptedToPageWhileDisabledListener(null);
            }
        } catch (Exception e) {
            CrashLogger.logException(e, "gs", "performUIChangesForSelections", null);
        }

    }

    public static class ThumbnailLoaderTask extends BackgroundTask<Void, Void, Void> {
        public final WeakReference<Context> appContextRef;
        public final Handler handler;


        public ThumbnailLoaderTask(Context context) {
            this.appContextRef = new WeakReference<>(context.getApplicationContext());
            handler = new Handler(Looper.getMainLooper());
        }

        public static void applyThumbnails(CardAdapter cardAdapter, ThumbnailCursor cursor, PendingRequest finalCurrent) {
            try {
                cardAdapter.setData(cursor, finalCurrent.query);
            } catch (Exception e) {
                CrashLogger.logException(e, "gs", "listOfSavedThumbnailsController", null);
            }

            if (finalCurrent.callback != null) {
                finalCurrent.callback.run();
            }
        }

        /**
         * Loop that consumes the queue until it stays empty for 500 ms, then returns after
         * decrementing pendingCount so the next request starts a new loader.
         */
        @Override
        public Void processInBackground(Void... params) {
            Context context = this.appContextRef.get();
            if (context == null) {
                return null;
            }
            // run this task until there are no more pending
            while (true) {
                PendingRequest current = null;

                try {
                    queueLock.lock();

                    do {
                        // Only the newest request is served; older queued ones are dropped because
                        // their results would be replaced anyway.
                        if (pendingRequests.size() != 0) {
                            int lastIndex = pendingRequests.size() - 1;
                            current = pendingRequests.get(lastIndex);
                            // canceled all others
                            for (int ii = 0; ii < pendingRequests.size() - 1; ii++) {
                                PendingRequest pending = pendingRequests.get(ii);
                            }
                            pendingRequests.clear();
                            break;
                        }
                        // if it times out, we quit and will give up our lock
                    } while (queueCondition.await(500, TimeUnit.MILLISECONDS));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    decrementPendingCount();
                    queueCondition.signal();
                    queueLock.unlock();
                    throw e;
                }
                if (current == null) {
                    decrementPendingCount();
                    queueCondition.signal();
                    queueLock.unlock();
                    return null;
                }
                // Released before the query so new requests can be queued while the cursor loads.
                queueLock.unlock();
                ThumbnailCursor cursor = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(context, current.query);

                // okay!  write the data
                PendingRequest finalCurrent = current;
                RecyclerView recyclerView = finalCurrent.recyclerRef.get();
                if (recyclerView == null) {
                    continue;
                }
                CardAdapter cardAdapter = ((CardAdapter) recyclerView.getAdapter());
                if (cardAdapter == null) {
                    continue;
                }

                // Adapter updates must happen on the main thread, so the cursor is handed to the
                // main looper.
                handler.post(() -> applyThumbnails(cardAdapter, cursor, finalCurrent));
            }
        }
    }

    /**
     * Returns the new value. Callers hold queueLock, which keeps pendingCount consistent with the
     * queue.
     */
    public static int decrementPendingCount() {
        int pending = pendingCount;
        pendingCount--;
        return pending - 1;
    }

    public static final class CallbackRefreshTask implements Runnable {
        public final WeakReference<SelectionController> controllerRef;
        public final Runnable callback;
        public final WeakReference<RecyclerView> recyclerRef;

        public CallbackRefreshTask(SelectionController controller, Runnable callback, WeakReference<RecyclerView> recyclerView) {
            this.controllerRef = new WeakReference<>(controller);
            this.callback = callback;
            this.recyclerRef = recyclerView;
        }

        /**
         * Runs the caller's callback first, then realigns the selection UI to the freshly loaded
         * data if the view and controller still exist.
         */
        @Override
        public void run() {
            if (callback != null) {
                callback.run();
            }
            RecyclerView recyclerView = recyclerRef.get();
            if (recyclerView == null || recyclerView.getRootView() == null) {
                return;
            }
            SelectionController controller = controllerRef.get();
            if (controller == null) {
                return;
            }

            // realign ui
            controller.updateSelectionUi(recyclerView.getRootView());
        }
    }

    /**
     * One queued load: which list to fill, the search text and what to run once the data is
     * applied.
     */
    public static final class PendingRequest {
        public WeakReference<RecyclerView> recyclerRef;
        public String query;
        public Runnable callback;

        public PendingRequest(WeakReference<RecyclerView> recyclerRef, String query, Runnable callback) {
            this.recyclerRef = recyclerRef;
            this.query = query;
            this.callback = callback;
        }
    }

    /**
     * Reloads when forced, when the provider timestamp is newer than the last one seen, or when
     * the search text changed. Otherwise the callback runs directly on the calling thread.
     * Example: last time 1000, provider returns 1000, same query and no force, so there is no
     * reload.
     */
    public final void requestThumbnails(boolean force, Runnable callback, boolean wait) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // our timestamp
        long sinceVal = -1;
        Cursor cursor = context.getContentResolver().query(DataContentProvider.LAST_DB_TIMESTAMP_URI, null, null, null, null);
        // fall back to the current time when the provider has no timestamp
        boolean hasPendingTimeMs = false;

        try {

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToPosition(0);
                    sinceVal = cursor.getLong(0);
                } else {
                    hasPendingTimeMs = true;
                }
            } else {
                hasPendingTimeMs = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (hasPendingTimeMs) {
            // With no provider timestamp, the current time is used, which normally exceeds the
            // stored one and so forces a reload.
            sinceVal = System.currentTimeMillis();
        }

        boolean timerNeedsStart = sinceVal > lastQueryTime[0];
        String query = searchField.get() == null? "" : searchField.get().getText().toString();
        if (force || timerNeedsStart || !lastQuery.equals(query)) {
            long lastQueryTimeLocal = lastQueryTime[0];
            lastQuery = query;
            lastQueryTime[0] = sinceVal;

            PendingRequest request = new PendingRequest(recyclerRef, query, new CallbackRefreshTask(this, callback, recyclerRef));

            try {
                queueLock.lock();
                pendingRequests.add(request);
                // Starts a loader only when none is running; an active loader picks up the new
                // request after the signal below.
                boolean launchThread = pendingCount == 0;
                if (launchThread) {
                    pendingCount += 1;
                    // start a loader only when none is running
                    TaskRunner.executeOnHighPriority(new SelectionController.ThumbnailLoaderTask(context));
                }
                queueCondition.signal();
            } finally {
                queueLock.unlock();
            }
            // Blocks until the loader has exited after its idle timeout. The posted adapter update
            // may still be pending on the main looper.
            if (wait) {
                try {
                    queueLock.lock();
                    while (pendingCount > 0) {
                        queueCondition.await();
                    }
                } catch (Exception e) {
                    // pass
                } finally {
                    queueLock.unlock();
                }
            }
        } else {
            if (callback != null) {
                callback.run();
            }
        }

    }

    /**
     * Installed as the pager's paging-attempt listener; posts the counter flash to the
     * controller's handler.
     */
    public static final class ColorFadeTask implements Runnable {
        public final WeakReference<SelectionController> controllerRef;
        public final WeakReference<TextView> containerRef;

        @Override
        public void run() {
            final SelectionController controller = controllerRef.get();
            final TextView container = containerRef.get();
            if (controller == null || container == null) {
                return;
            }
            controller.handler.post(()->fadeBackground(container));
        }

        public ColorFadeTask(SelectionController controller, TextView container) {
            this.controllerRef = new WeakReference<>(controller);
            this.containerRef = new WeakReference<>(container);
        }
    }

    /**
     * Animates the counter background from red to fully transparent over 300 ms.
     */
    public static void fadeBackground(TextView container) {
        ValueAnimator fadeInAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                Color.RED, 0);
        fadeInAnimator.setDuration(300);
        fadeInAnimator.addUpdateListener(animator -> container.setBackgroundColor((Integer) animator.getAnimatedValue()));
        fadeInAnimator.start();
    }

    /**
     * Scans every adapter row, not only the attached ones, in adapter order, and keeps the rows
     * that are effectively selected under the current mode.
     */
    public final ArrayList<DataContentProvider.BasicThumbnailProperties> getSelectedThumbnails() {
        ArrayList<DataContentProvider.BasicThumbnailProperties> list = new ArrayList<>();
        RecyclerView rv = recyclerRef.get();
        if (rv == null) {
            return list;
        }
        CardAdapter ca = ((CardAdapter) rv.getAdapter());
        if (ca == null) {
            return list;
        }

        String message = "selections: " + Arrays.toString(selectedRowIds.toArray()) + " this = " + this;

        // Without a data set each row gets id -1 and no properties, so nothing is added.
        for (int ii=0; ii< ca.getDataCount(); ii++) {
            long currentRowId = -1;
            if (ca.dataSet != null) {
                currentRowId = ca.dataSet.getId(ii);
            }
            if (invertSelection ? !selectedRowIds.contains(currentRowId) : selectedRowIds.contains(currentRowId)) {
                DataContentProvider.BasicThumbnailProperties props = null;
                if (ca.dataSet != null) {
                    props = ca.dataSet.getProperties(ca.context, ii);
                }
                if (props != null) {
                    list.add(props);
                }
            }
        }
        return list;
    }

    /**
     * Wires the selection bar buttons to this controller. Select-all and clear-all are two buttons
     * inside the same selection_view_buttons view.
     */
    public final void bindSelectionButtons(View root) {
        View topBarGridViewSelection = root.findViewById(R.id.top_bar_grid_view_selection);

        DalnoniaMenuButtonsView deleteButton = root.findViewById(R.id.delete_button_bar_selection_grid);
        deleteButton.setButtonClickListener(R.id.delete_button_bar_selection_grid, this::deleteSelected);

        DalnoniaMenuButtonsView selectButtons = root.findViewById(R.id.selection_view_buttons);
        selectButtons.setButtonClickListener(R.id.select_all_button, this::selectAll);

        DalnoniaMenuButtonsView clearButton = root.findViewById(R.id.selection_view_buttons);
        clearButton.setButtonClickListener(R.id.clar_all_selections_button, v -> {
            Analytics.logAnalyticsClick(v.getContext(), "clr_all_btn");
            clearAllSelections(v.getRootView());
        });

        View shareButtonSelection = topBarGridViewSelection.findViewById(R.id.share_button_top_bar_selection_grid);

        shareButtonSelection.setOnClickListener(v -> {
            Analytics.logAnalyticsClick(v.getContext(), "share_sel_btn");
            shareSelection(false);
        });

        View shareSpecialButtonSelection = topBarGridViewSelection.findViewById(R.id.share_special_button_top_bar_selection_grid);
        // The special share button is shown only while the remote flag is on.
        AppUtils.setVisibilitySafe(shareSpecialButtonSelection, RemoteConfigManager.shareSpecialEnabled.get()? View.VISIBLE : View.GONE);

        shareSpecialButtonSelection = topBarGridViewSelection.findViewById(R.id.share_special_button_top_bar_selection_grid);
        shareSpecialButtonSelection.setOnClickListener(v -> {
            Analytics.logAnalyticsClick(v.getContext(), "share_sel_special_btn");
            shareSelection(true);
        });

        View addLabelsTopbarButton = topBarGridViewSelection.findViewById(R.id.add_labels_top_bar_button);
        addLabelsTopbarButton.setOnClickListener(v -> addLabels(root, v));

        View addNotesTopBarButton = topBarGridViewSelection.findViewById(R.id.add_notes_top_bar_button);
        addNotesTopBarButton.setOnClickListener(v -> {
            Analytics.logAnalyticsClick(v.getContext(), "add_notes_btn");
            RecyclerView recyclerView1 = recyclerRef.get();
            if (recyclerView1 != null) {
                // Only attached cards are scanned here, so effectively selected rows that are
                // scrolled out of view get no note.
                for (int i=0; i<recyclerView1.getChildCount();i++ ) {
                    View tempRootView = recyclerView1.getChildAt(i);
                    CardThumbnailLayout card = tempRootView.findViewById(R.id.card_thumbnail);
                    // Only attached, non-full-width cards that are effectively selected get a note.
                    // Under invertSelection this set holds the excluded rows.
                    if ((!card.getIsFullWidthCard()) && (invertSelection ? !selectedRowIds.contains(card.getRowSelId()) : selectedRowIds.contains(card.getRowSelId()))) {
                        notifyAddNote(card);
                    }
                }
            }
        });
    }

    /**
     * Shares the effectively selected rows. It returns early when nothing can be selected, for
     * example with an empty set and inversion off, or with inversion on and an empty data set.
     */
    public final void shareSelection(boolean isSpecial) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return;
        }
        CardAdapter cardAdapter = ((CardAdapter) recyclerView.getAdapter());
        if (cardAdapter == null) {
            return;
        }

        if (selectedRowIds.size() == 0 && !(invertSelection && cardAdapter.getDataCount()>0)) {
            return;
        }
        final ArrayList<DataContentProvider.BasicThumbnailProperties> list = getSelectedThumbnails();

        dataSource.showSharingOptions(list, isSpecial);
    }

    /**
     * Forgets the last timestamp so the next request reloads, drops every selection and empties
     * the search field.
     */
    public void reset() {
        lastQueryTime[0] = -1L;
        refreshAllCards();
        clearSearch();
    }

    /**
     * Leaves inverted mode, which clears the set, so every non-full-width attached card is shown
     * unselected after the refresh task runs.
     */
    public final void refreshAllCards() {
        setInvertSelection(false);
        refreshTask.run();
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView != null) {
            for (int i=0; i<recyclerView.getChildCount();i++ ) {
                View tempRootView = recyclerView.getChildAt(i);
                CardThumbnailLayout card = tempRootView.findViewById(R.id.card_thumbnail);
                if (card != null) {
                    if (!card.getIsFullWidthCard()) {
                        card.setThumbnailSelected(selectedRowIds.contains(card.getRowSelId()));
                    }
                }
            }
            updateSelectionUi(recyclerView.getRootView());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onChildViewAttachedToWindow (View view) {
        final CardThumbnailLayout card = view.findViewById(R.id.card_thumbnail);
        String message = "onChildViewAttachedToWindow tag = " + card.getTag();
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap opens the card only when nothing is selected; during selection it
                // is consumed and ignored.
                if (getSelectionCount() <= 0) {
                    SelectionListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onCardDoubleTapped(card);
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (e== null) {
                    return false;
                }
                card.setThumbnailSelected(invertSelection ? !selectedRowIds.contains(card.getRowSelId()) : selectedRowIds.contains(card.getRowSelId()));

                // With no selection, a single tap navigates the pager to the card's adapter index
                // plus two instead of starting a selection.
                if (selectedRowIds.isEmpty() && !invertSelection) {
                    // nothing is selected, so open the tapped item instead of selecting it
                    hideKeyboard();
                    RecyclerView recyclerView = recyclerRef.get();
                    if (recyclerView == null) {
                        return false;
                    }
                    CardAdapter cardAdapter = ((CardAdapter) recyclerView.getAdapter());
                    if (cardAdapter == null) {
                        return false;
                    }
                    CustomViewPager pager = pagerRef.get();

                    if (pager != null) {
                        pager.setCurrentItem(cardAdapter.indexOfId(card.getRowSelId()) + 2, false);
                    }
                    return true;
                }
                toggleCard(SelectionController.this, card);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press always toggles, which is how a selection is started.
                toggleCard(SelectionController.this, card);
            }
        });
        card.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        
        selectedRowIds.size();
        // A recycled view may have shown another row, so its selected state is reapplied for the
        // row it now holds.
        card.setThumbnailSelected(invertSelection ? !selectedRowIds.contains(card.getRowSelId()) : selectedRowIds.contains(card.getRowSelId()));
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        final CardThumbnailLayout card = view.findViewById(R.id.card_thumbnail);
        String message = "onChildViewDetachedFromWindow tag = " + card.getTag();
    }

    public void clearSearch() {
        if (searchField.get() != null) {
            searchField.get().setText("");
        }

    }


    /**
     * Every mode change empties the set. Example: switching to inverted gives an empty exclusion
     * set, so the count equals the adapter's data count.
     */
    public final void setInvertSelection(boolean invertSelection) {
        this.invertSelection = invertSelection;
        selectedRowIds.clear();
        SelectionListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSelectionCountChanged(getSelectionCount());
        }
    }

    /**
     * Returns 0 when the list or its adapter is gone, so callers treat a torn-down view as having
     * nothing selected.
     */
    public final int getSelectionCount() {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return 0;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        return invertSelection ? ((CardAdapter)adapter).getDataCount()-selectedRowIds.size() : selectedRowIds.size();
    }

    /**
     * Adding a note reuses the listener's double-tap handler for the card.
     */
    public final void notifyAddNote(CardThumbnailLayout card) {
        SelectionListener listener = listenerRef.get();
        if (listener != null) {
            listener.onCardDoubleTapped(card);
        }
    }


    public void hideKeyboard() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && searchField.get() != null) {
            imm.hideSoftInputFromWindow(searchField.get().getWindowToken(), 0);
        }
    }

    /**
     * Builds a deletion list from the row id and doc id of every effectively selected row. Once
     * confirmDelete calls back, the selection is cleared and the listener is told.
     */
    public void deleteSelected(View anchor) {
        Analytics.logAnalyticsClick(anchor.getContext(), "del_top_bar_btn");
        ScreenInfoProto$DBEntryDeletionSpecificationList.Builder deletionSpec = ScreenInfoProto$DBEntryDeletionSpecificationList.newBuilder();
        for (DataContentProvider.BasicThumbnailProperties props : getSelectedThumbnails()) {
            ScreenInfoProto$DBEntrySpecification.Builder builder = ScreenInfoProto$DBEntrySpecification.newBuilder();
            builder.setRowId(props.rowSelId);
            builder.setDocid(props.docId);
            deletionSpec.addEntry(builder.build());
        }
        deletionSpec.setType(ScreenInfoProto$DBEntryDeletionSpecificationList.DeletionType.ITEMS_TO_BE_DELETED);

        String specMessage = "deletionSpec = " + deletionSpec.build();



        dataSource.confirmDelete(deletionSpec.build(), getSelectionCount(), () -> {
            refreshAllCards();
            SelectionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onSelectionCleared();
            }
        });
    }

    /**
     * Select-all is inverted mode with an empty exclusion set; only the attached cards are marked
     * here, and recycled ones pick up the state on attach.
     */
    public void selectAll(View anchor) {
        Analytics.logAnalyticsClick(anchor.getContext(), "sel_all_btn");
        setInvertSelection(true);
        // Looks the list up through the anchor's root view instead of recyclerRef.
        RecyclerView recyclerView = anchor.getRootView().findViewById(R.id.recycler_view);
        int childCount = recyclerView.getChildCount();
        for (int i=0; i<recyclerView.getChildCount();i++ ) {
            View tempRootView = recyclerView.getChildAt(i);
            CardThumbnailLayout card = tempRootView.findViewById(R.id.card_thumbnail);
            if (!card.getIsFullWidthCard()) {
                card.setThumbnailSelected(true);
                String message = "    === child " + i + " with tag " + card.getTag();
            }
        }

        updateSelectionUi(anchor.getRootView());
    }

    public void addLabels(View rootView, View v) {
        Analytics.logAnalyticsClick(v.getContext(), "add_labels_btn");
        Context context = contextRef.get();
        if (context != null) {
            LabelDialogs.showLabelDialog(context, getSelectedThumbnails(), new ViewHolderRef(this, rootView));
        }
        // The refresh is issued right after the dialog call returns, not when labels are saved.
        refresh();
    }

    public final void clearAllSelections(View anchor) {
        setInvertSelection(false);
        // anchor must be a view containing the list, since the lookup searches only below it; the
        // bar passes the root view.
        RecyclerView recyclerView = anchor.findViewById(R.id.recycler_view);
        int childCount = recyclerView.getChildCount();
        for (int i=0; i<recyclerView.getChildCount();i++ ) {
            View tempRootView = recyclerView.getChildAt(i);
            CardThumbnailLayout card = tempRootView.findViewById(R.id.card_thumbnail);

            if (!card.getIsFullWidthCard()) {
                card.setThumbnailSelected(false);
                String message = "    === child " + i + " with tag " + card.getTag();
            }
        }

        updateSelectionUi(anchor);
    }

    /**
     * Non-forced, so the reload happens only if the timestamp or the search text changed.
     */
    public final void refresh() {
        requestThumbnails(false, null, false);
    }
}
