/*
 * Feeds a RecyclerView with one list made of three parts. The first part holds the in-memory
 * items, which the code calls fresh. An optional ad slot follows directly after them. The rows of
 * a ThumbnailCursor loaded in the background by RecentsLoadTask come last. Selection is kept in
 * two boolean arrays, itemSelection for items and recentSelection for cursor rows, plus a
 * one-element selectionModeFlag that ad containers also hold. Clicks go through weakly referencing
 * listeners into handleClickOnHolder, which toggles selection, turns on multi-select mode on a
 * long click and plays video when a single thumbnail is selected. collectSelectedUris later turns
 * both selections into share Uris.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.dalnonia.BigBannerAdContainerView;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.FastTrackActivity;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.RecentsImageView;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecentsAdapter extends RecyclerView.Adapter<RecentsViewHolder> {
    public final Context appContext;
    
    /**
     * A null Rect means the whole page, 0,0 to width,height; indexOfOrAddItem, addItemCopy,
     * getItemAt and collectSelectedUris all read it that way.
     */
    public final List<Pair<RecentItem, Rect>> items = new ArrayList<>();
    /**
     * Indexed like items; indexOfOrAddItem replaces it with a new array whenever an item is added.
     */
    public boolean[] itemSelection = null;
    /**
     * Indexed by cursor row; RecentsLoadTask replaces it with an array of rowCount entries
     * whenever it installs a new cursor.
     */
    public boolean[] recentSelection = null;
    /**
     * Holders currently showing data: onBindViewHolder adds non-placeholder holders and
     * onViewRecycled removes them. Loops over this set update on-screen views directly instead of
     * rebinding.
     */
    public final Set<RecentsViewHolder> boundHolders = new ArraySet<>(0);
    /**
     * Kept as a one-element array so the same object can be given to ad containers in
     * onCreateViewHolder; they see every later change made by setSelectionMode.
     */
    public boolean[] selectionModeFlag = new boolean[] { false };
    /**
     * Index into items or into the cursor rows, depending on useItemsList; scrollToSelected turns
     * it into an adapter position.
     */
    public int focusedIndex = 0;
    // whether focusedIndex refers to items (true) or to the recents (false)
    public boolean useItemsList = true;
    
    public ThumbnailCursor dataSource;
    public ScreenInfoProto$RecognizedText recognizedText;
    public String cacheKey;
    /**
     * Decides whether one ad row sits between items and cursor rows; getItemCount,
     * getItemViewType, getItemId and onBindViewHolder all depend on it.
     */
    public boolean adEnabled;

    public final SelectionListener listener;
    
    public interface SelectionListener {
    }

    public RecentsAdapter(Context context, SelectionListener listener) {
        // Needed so that getItemId's values are used to tell rows apart across
        // notifyDataSetChanged calls.
        setHasStableIds(true);
        this.listener = listener;
        appContext = context.getApplicationContext();
        // Starts the asynchronous cursor query; the cursor rows appear only once
        // RecentsLoadTask.onPostExecute installs the result and notifies.
        loadRecentsData(context);
        // Ads are shown only when all three checks pass.
        adEnabled = DeviceCheck.isAdAllowed(context) && AdEligibility.canRequestAds(context)
                && RemoteConfigManager.areAdsEnabled();
    }

    // holds only weak references, so the listener does not keep the adapter or holder alive
    public static final class ClickListener implements View.OnClickListener {
        public final WeakReference<RecentsAdapter> adapterRef;
        public final WeakReference<RecentsViewHolder> holderRef;
        /**
         * key is the analytics debug label, fresh says whether position indexes items (true) or
         * cursor rows (false), and position is fixed at bind time.
         */
        public final String key;
        public final boolean fresh;
        public final int position;

        public ClickListener(RecentsAdapter adapter, RecentsViewHolder holder, String key, boolean fresh, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.holderRef = new WeakReference<>(holder);
            this.key = key;
            this.fresh = fresh;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            RecentsAdapter adapter = adapterRef.get();
            // The adapter has been collected, so the click is ignored.
            if (adapter == null) {
                return;
            }
            RecentsViewHolder holder = holderRef.get();
            if (holder != null) {
                handleClickOnHolder(adapter, holder, key, fresh, position, false);
            }
        }
    }
    /**
     * Same as ClickListener but passes longClick as true; it reports the event as consumed
     * whenever the adapter is still alive, even if the holder is gone.
     */
    public static final class LongClickListener implements View.OnLongClickListener {
        public final WeakReference<RecentsAdapter> adapterRef;
        public final WeakReference<RecentsViewHolder> holderRef;
        public final String key;
        public final boolean fresh;
        public final int position;

        public LongClickListener(RecentsAdapter adapter, RecentsViewHolder holder, String key, boolean fresh, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.holderRef = new WeakReference<>(holder);
            this.key = key;
            this.fresh = fresh;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            RecentsAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return false;
            }
            RecentsViewHolder holder = holderRef.get();
            if (holder != null) {
                handleClickOnHolder(adapter, holder, key, fresh, position, true);
            }
            return true;
        }
    }
    /**
     * For example, in single-select mode a short click clears everything and selects the clicked
     * thumbnail. A long click clears everything, selects the clicked thumbnail and switches to
     * multi-select mode. In multi-select mode a short click adds or removes one entry. Deselecting
     * the last remaining entry is undone and single-select mode returns.
     */
    public static void handleClickOnHolder(RecentsAdapter adapter, RecentsViewHolder holder, String key, boolean fresh, int position, boolean longClick) {
        Analytics.logDebug(Analytics.appContext, key);
        try {
            // Selections are kept only for a short click in multi-select mode, so that click adds
            // to or removes from the current set.
            if (!adapter.selectionModeFlag[0] || longClick) {
                adapter.clearAllSelections();
            }
            adapter.toggleSelection(holder, position, fresh);
            // a long click enters multi-select mode
            if (!adapter.selectionModeFlag[0] && longClick) {
                adapter.setSelectionMode(true);
            }
            if (adapter.countAllSelected() == 0) {
                // the only remaining element was deselected: select it again and revert to single-select mode
                adapter.toggleSelection(holder, position, fresh);
                adapter.setSelectionMode(false);
            }
            if (adapter.countAllSelected() == 1) {
                // a single selected thumbnail plays its video; the others stop
                if (!longClick) {
                    AppUtils.noOp();
                    // Every other bound thumbnail releases its video, so only the clicked one
                    // keeps playing.
                    for (RecentsViewHolder h : adapter.boundHolders) {
                        if (!h.equals(holder)) {
                            RecentsImageView imageView = h.thumbnail;
                            if(imageView == null) continue;
                            imageView.releaseVideoView();
                        }
                    }
                    // A thumbnail whose video has not started is started; one already playing only
                    // gets its volume set to full.
                    if (holder.thumbnail == null || !holder.thumbnail.videoStarted) {
                        if(holder.thumbnail != null) holder.thumbnail.startVideo(true);
                    } else {
                        if(holder.thumbnail != null) holder.thumbnail.setVideoVolume(1.0f);
                    }
                }
            }
        } catch (Exception exc) {
            // Any failure while handling the click is logged and swallowed, so the click handler
            // never throws.
            CrashLogger.logException(exc, "xt", "handleClickOnHolder", null);
        }
    }
    @Override
    public RecentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -1 is the ad slot, as returned by getItemViewType; every other view type is the position
        // itself, and all of them inflate the same thumbnail layout.
        if(viewType == -1) {
            BigBannerAdContainerView container =
                    (BigBannerAdContainerView)(LayoutInflater.from(parent.getContext()).inflate(R.layout.recents_ad_layout, parent, false));
            // The ad container gets the shared mode array, not a copy, so it follows later mode
            // changes.
            container.setClicksDisableFlag(selectionModeFlag);
            return new RecentsViewHolder(container, true);
        } else {
            ViewGroup container = (ViewGroup)(LayoutInflater.from(parent.getContext()).inflate(R.layout.recents_layout, parent, false));
            return new RecentsViewHolder(container, false);
        }
    }
    @Override
    public void onViewRecycled(RecentsViewHolder holder) {
        AppUtils.noOp();
        boundHolders.remove(holder);
    }
    @Override
    public void onBindViewHolder(RecentsViewHolder holder, int position) {
        AppUtils.noOp();
        // Placeholder (ad) holders are neither tracked nor switched between selection modes.
        if (!holder.isPlaceholder) {
            boundHolders.add(holder);
            boolean multipleSelectionMode = selectionModeFlag[0];
            RecentsImageView imageView = holder.thumbnail;
            if (imageView != null) {
                imageView.setMultipleSelectionMode(multipleSelectionMode);
            }
        }
        Rect rect = null;
        LongClickListener longListener;
        if (position < items.size()) {
            RecentItem page = items.get(position).first;
            RecentItem static_analysis = items.get(position).first;
            // The crop rect is passed to setItem only when the item has no content; otherwise
            // setItem receives null.
            if (!static_analysis.hasContent()) {
                rect = items.get(position).second;
            }
            if (page != null) {
                RecentsImageView recentsImageView = holder.thumbnail;
                if(recentsImageView != null) {
                    recentsImageView.setItem(page, rect);
                    // selected marks this holder as showing a fresh item; selectItem uses it to
                    // tell item holders from cursor-row holders.
                    holder.selected = true;
                }
            }
            if (itemSelection != null && position < items.size()) {
                holder.setSelected(itemSelection[position]);
            }

            // The analytics key carries the position, for example selFreshThumb2 for the third
            // item.
            ClickListener listener = new ClickListener(this, holder, "selFreshThumb" + position, true, position);
            holder.container.setOnClickListener(listener);
            longListener = new LongClickListener(this, holder, "selLFreshThumb" + position, true, position);
        } else {
            // the position right after the items is the ad, when enabled
            if ((!adEnabled || position > items.size()) && dataSource != null) {
                // Converts an adapter position into a cursor row: with 3 items and the ad enabled,
                // adapter position 5 becomes row 5 - 4 = 1.
                position -= (items.size() + (adEnabled ? 1 : 0));
                ThumbnailCursor dataSource = this.dataSource;
                RecentsImageView recentsImageView = holder.thumbnail;
                if(recentsImageView != null) {
                    recentsImageView.releaseVideoView();
                    View videoV = recentsImageView.findViewById(R.id.video);
                    if (videoV != null)
                        videoV.setVisibility(View.GONE);
                    // The id previously shown by this view is compared with the new row's id; if
                    // they match, the loaded thumbnail is kept and no reload happens on rebind.
                    long previousId = recentsImageView.thumbnailProvider == null ? -1L : recentsImageView.thumbnailProvider.getId(recentsImageView.index);
                    recentsImageView.thumbnailProvider = dataSource;
                    recentsImageView.index = position;
                    if (dataSource == null || previousId != dataSource.getId(position)) {
                        recentsImageView.cancelThumbnailTask();
                        recentsImageView.thumbnail = null;
                        recentsImageView.sourceRect.setEmpty();
                        if (recentsImageView.thumbnailProvider != null) {
                            recentsImageView.videoPath = recentsImageView.thumbnailProvider.getVideo(recentsImageView.index);
                        }
                        recentsImageView.postInvalidate();
                        recentsImageView.loadThumbnail();
                    }
                    // Marks the holder as a cursor row, the opposite of the fresh-item case above.
                    holder.selected = false;
                }
                // Guards against selection arrays and cursor sizes getting out of step, for
                // example when a new cursor has arrived but the list has not yet rebound.
                if (recentSelection != null && position < this.dataSource.cursor.rowCount) {
                    holder.setSelected(recentSelection[position]);
                }

                ClickListener listener = new ClickListener(this, holder, "selRecThumb" + position, false, position);
                holder.container.setOnClickListener(listener);
                longListener = new LongClickListener(this, holder, "selLRecThumb" + position, false, position);
            } else {
                // Reached for the ad slot, or for positions past items when no cursor is loaded;
                // no listeners or index are set.
                return;
            }
        }
        holder.container.setOnLongClickListener(longListener);
        // Stores the index within items or within the cursor, not the adapter position; selectItem
        // matches holders by this value.
        holder.index = position;
    }
    @Override
    public int getItemViewType(int position) {
        // With 3 items and ads on, position 3 is the ad slot (-1) and positions 0 to 2 and 4
        // onward return themselves.
        return adEnabled && position == items.size() ? -1 : position;
    }
    @Override
    public long getItemId(int position) {
        // Items and the ad slot use their position as id, while cursor rows add 1000000. With 3
        // items and an ad, ids run 0, 1, 2, 3 and then 1000004, so the two ranges stay apart while
        // items stays below that size.
        if (position < items.size())
            return position;
        return (adEnabled && position == items.size() ?
                position : (position + 1000000));
    }
    @Override
    public int getItemCount() {
        // Items plus one ad slot when enabled plus the cursor rows, if a cursor has been loaded.
        return items.size() + (adEnabled ? 1 : 0) + (dataSource == null ? 0 : dataSource.cursor.rowCount);
    }

    /** @return the index of the found or added item */
    public final int indexOfOrAddItem(RecentItem page, Rect rect) {
        int foundIndex = -1;
        for (int i = 0; i < items.size(); ++i) {
            Pair<RecentItem, Rect> curItem = items.get(i);
            RecentItem curPage = curItem.first;
            // A null rect is compared as the full page bounds, so a null rect and an explicit
            // 0,0,width,height rect match the same entry.
            final Rect curRect = curItem.second == null ? new Rect(0, 0, curPage.width, curPage.height) : curItem.second;

            boolean itemMatches = page.equals(curItem.first)
                    && curRect.equals(rect == null ? new Rect(0, 0, page.width, page.height) : rect);
            if (itemMatches) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex == -1) {
            // The rect is stored as given, which may be null.
            items.add(new Pair<>(page, rect));
            // reallocate
            itemSelection = new boolean[items.size()];
            // The new array drops all earlier item selections; only the just-added item ends up
            // selected.
            itemSelection[items.size() - 1] = true;
            focusedIndex = items.size() - 1;
        } else {
            focusedIndex = foundIndex;
        }
        useItemsList = true;
        // A full refresh, because adding an item shifts the ad and every cursor row down by one
        // position.
        notifyDataSetChanged();
        return focusedIndex;
    }

    /**
     * Copies the pair into other with a fresh Rect, filling in full page bounds for a null rect;
     * pairs with a null page are skipped.
     */
    public final void addItemCopy(Pair<RecentItem, Rect> c, List<Pair<RecentItem, Rect>> other) {
        RecentItem page = c.first;
        Rect r = new Rect();
        if (page != null) {
            if (c.second == null) {
                r.set(0, 0, page.width, page.height);
            } else {
                r.set(c.second);
            }
            other.add(new Pair<>(c.first, r));
        }
    }

    /**
     * The page is copied before being stored. clearAllSelections then wipes the flag that
     * indexOfOrAddItem set, and selectItem sets it again. The listener must be a
     * FastTrackActivity.RecentsSelectionListener, because it is cast without a type check.
     */
    public void selectNewItem(RecyclerView recyclerView, RecentItem page, Rect rect) {
        int newIndex = indexOfOrAddItem(new RecentItem(page), rect);
        clearAllSelections();
        selectItem(itemSelection, true, newIndex);
        if (listener != null) {
            ((FastTrackActivity.RecentsSelectionListener) listener).onSelectionChanged(true);
        }
        scrollToSelected(recyclerView);
    }

    /** @return whether the item with the specified position could be selected */
    public final boolean selectItem(boolean[] array, boolean fresh, int index) {
        // Focus moves even when the array is null or empty and false is returned.
        useItemsList = fresh;
        focusedIndex = index;
        if (array == null) {
            return false;
        }
        if (array.length <= 0) {
            return false;
        }
        // index is not checked against the array length, so the caller must pass an index below
        // it.
        array[index] = true;
        AppUtils.noOp();
        for (RecentsViewHolder holder : boundHolders) {
            // Skips a holder unless its selected marker equals fresh and its stored index equals
            // index. Only a bound holder of the matching kind is updated, and the listener is told
            // only when such a holder is found.
            if (!(!fresh ^ holder.selected) || holder.index != index) {
                continue;
            }
            holder.setSelected(true);
            if (listener != null) {
                boolean somethingSelected = !isNothingSelected();
                ((FastTrackActivity.RecentsSelectionListener) listener).onSelectionChanged(somethingSelected);
            }
            break;
        }
        return true;
    }
    /**
     * Looks only at itemSelection; a null array counts as nothing selected.
     */
    public boolean isNothingSelected() {
        if (itemSelection != null) {
            for (boolean b : itemSelection) {
                if (b) {
                    return false;
                }
            }
        }
        return true;
    }
    public final int countAllSelected() {
        return countSelected(itemSelection) + countSelected(recentSelection);
    }
    /**
     * A null array counts as 0.
     */
    public static int countSelected(boolean[] array) {
        if (array == null) {
            return 0;
        }
        int count = 0;
        for (boolean b : array) {
            count += b ? 1 : 0;
        }
        return count;
    }

    /**
     * Both the focus and the list kind move to the toggled entry before its flag changes. The
     * listener is then cast and called without a null check, so the adapter must have been given
     * one.
     */
    public final void toggleSelection(RecentsViewHolder holder, int index, boolean fresh) {
        focusedIndex = index;
        useItemsList = fresh;
        if (fresh) {
            if (itemSelection != null) {
                // outside multi-select mode a click always selects
                itemSelection[index] = !selectionModeFlag[0] || !itemSelection[index];
                holder.setSelected(itemSelection[index]);
            }
        } else {
            if (recentSelection != null) {
                recentSelection[index] = !selectionModeFlag[0] || !recentSelection[index];
                holder.setSelected(recentSelection[index]);
            }
        }
        boolean somethingSelected = !isNothingSelected();
        ((FastTrackActivity.RecentsSelectionListener) listener).onSelectionChanged(somethingSelected);
    }

    /**
     * Writing into the shared array also updates every ad container that holds it; bound
     * thumbnails are switched directly.
     */
    public final void setSelectionMode(boolean flag) {
        selectionModeFlag[0] = flag;
        AppUtils.noOp();
        for (RecentsViewHolder holder : boundHolders) {
            RecentsImageView imageView = holder.thumbnail;
            if(imageView == null) continue;
            imageView.setMultipleSelectionMode(flag);
        }
    }
    /**
     * Only bound holders are affected; thumbnails that have been recycled are not touched.
     */
    public void releaseAllVideos() {
        AppUtils.noOp();
        for (RecentsViewHolder holder : boundHolders) {
            RecentsImageView imageView = holder.thumbnail;
            if(imageView == null) continue;
            imageView.releaseVideoView();
        }
    }
    /**
     * Fills cropOut and returns the page. A position at or past items.size() is read as
     * items.size() plus a cursor row with no ad slot counted, so with 3 items position 5 opens row
     * 2. Returns null when no cursor is loaded or the row cannot be opened.
     */
    public RecentItem getItemAt(Context context, int position, Rect cropOut) {
        if (position < items.size()) {
            RecentItem page = items.get(position).first;
            if (page != null) {
                if (items.get(position).second == null) {
                    cropOut.set(0, 0, page.width, page.height);
                } else {
                    cropOut.set(items.get(position).second);
                }
                return items.get(position).first;
            }
        }
        if (dataSource == null) {
            return null;
        }
        position -= items.size();
        RecentItem page = RecentItem.openPage(context, dataSource, position);
        if (page == null) {
            return null;
        }
        cropOut.set(0, 0, page.width, page.height);
        // For cursor rows, lastModified is overwritten with the cursor's id for that row.
        page.lastModified = dataSource.getId(position);
        return page;
    }
    /**
     * The query runs asynchronously; the adapter leaves multi-select mode and focuses item 0 right
     * away. With itemSelection still null, selectItem only sets the focus.
     */
    public void loadRecentsData(Context context) {
        TaskRunner.executeOnLowPriority(new RecentsLoadTask(context, this, cacheKey));
        setSelectionMode(false);
        selectItem(itemSelection, true, 0);
    }

    /**
     * Flags are cleared both in the arrays and on every bound holder, so visible views update
     * without a rebind.
     */
    public final void clearAllSelections() {
        if (itemSelection != null) {
            Arrays.fill(itemSelection, false);
        }
        if (recentSelection != null) {
            Arrays.fill(recentSelection, false);
        }
        AppUtils.noOp();
        for (RecentsViewHolder holder : boundHolders) {
            if (holder == null) {
                continue;
            }
            holder.setSelected(false);
        }
    }

    public void setRecognizedText(ScreenInfoProto$RecognizedText recognizedText) {
        this.recognizedText = recognizedText;
    }

    /** Scrolls to the focused item if it is not visible; @return whether it scrolled */
    public final boolean scrollToSelected(RecyclerView list) {
        boolean isVisible = true;
        if (getItemCount() != 0) {
            RecyclerView.LayoutManager manager = list.getLayoutManager();
            if (manager != null) {
                if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) manager;
                    // A cursor row maps to items.size() plus its index without counting the ad
                    // slot.
                    int scrollTo = (useItemsList ? focusedIndex : (items.size() + focusedIndex));
                    isVisible = (scrollTo >= layoutManager.findFirstVisibleItemPosition() && scrollTo <= layoutManager.findLastVisibleItemPosition());
                }
            }
        }
        if (!isVisible) {
            list.scrollToPosition((useItemsList ? focusedIndex : (items.size() + focusedIndex)));
            return true;
        }
        return false;
    }
    
    /**
     * Queries the thumbnail cursor off the main thread and installs it in the adapter afterwards.
     * Only weak references are held, so a pending query keeps neither the adapter nor the context
     * alive.
     */
    public static final class RecentsLoadTask extends BackgroundTask<Void, Void, ThumbnailCursor> {
        public final WeakReference<Context> contextRef;
        public final WeakReference<RecentsAdapter> adapterRef;
        public final String cacheKey;

        public RecentsLoadTask(Context context, RecentsAdapter adapter, String cacheKey) {
            // The application context is held, not the caller's, so an Activity is not tied to the
            // pending task.
            contextRef = new WeakReference<>(context.getApplicationContext());
            adapterRef = new WeakReference<>(adapter);
            this.cacheKey = cacheKey;
        }
        @Override
        public ThumbnailCursor processInBackground(final Void[] params) {
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            return DataContentProvider.getBasicPropertiesOfSelectionsForQuery(context, cacheKey);
        }
        @Override
        public void onPostExecute(ThumbnailCursor result) {
            super.onPostExecute(result);
            if (result != null) {
                RecentsAdapter adapter = adapterRef.get();
                if (adapter != null) {
                    // A result with the same content as the current cursor is dropped, which keeps
                    // the current recent selections. A new cursor gets an all-false selection
                    // array sized to its rows.
                    if (adapter.dataSource == null || !adapter.dataSource.sameContent(result)) {
                        adapter.dataSource = result;
                        adapter.recentSelection = new boolean[result.cursor.rowCount];
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds share Uris for every selected item and cursor row into output, then hands
     * onSelectionEnd to hProgress through AppUtils.postIfNotNull. items must line up with
     * itemSelection index by index.
     */
    public static void collectSelectedUris(boolean[] itemSelection,
                                    AtomicBoolean flag,
                                    List<Pair<RecentItem, Rect>> items,
                                    Context context,
                                    Handler hProgress,
                                    ProgressBar progress,
                                    List<Uri> output,
                                    boolean[] recentSelection,
                                    ThumbnailCursor dataSource,
                                    Runnable onSelectionEnd) {
        if (itemSelection != null) {
            // collect new items into a list
            for (int i = 0; i < itemSelection.length; ++i) {
                // Checked before each fresh item; once flag is set the method returns at once, so
                // onSelectionEnd is not posted.
                if (flag.get()) {
                    return;
                }
                if (itemSelection[i]) {
                    RecentItem page = items.get(i).first;
                    Uri dest;
                    // Items without a pageId are rendered from the page with their crop rect,
                    // where null again means full bounds; items with one are shared through
                    // shareThumbnail by pageId.
                    if (page.pageId == null) {
                        Rect r = items.get(i).second;
                        if (r == null) {
                            r = new Rect(0, 0, page.width, page.height);
                        }
                        dest = ShareController.shareRenderedView(context, page, new ThumbnailRequest.CropRect(r));
                    } else {
                        dest = ShareController.shareThumbnail(context, null, null, hProgress, progress, flag, page.pageId);
                    }
                    output.add(dest);
                }
            }
        }
        // One ImageSaver is shared by all cursor rows below. The loop does not check flag itself
        // and only passes it into shareThumbnail.
        ImageSaver renderer = new ImageSaver(context);
        if (recentSelection != null) {
            if (dataSource != null) {
                for (int i = 0; i < recentSelection.length; ++i) {
                    if (recentSelection[i]) {
                        DataContentProvider.BasicThumbnailProperties props = dataSource.getProperties(context, i);

                        Uri dest = ShareController.shareThumbnail(context, renderer, props, hProgress, progress, flag, props.videoPath);
                        output.add(dest);
                    }
                }
            }
        }
        AppUtils.postIfNotNull(hProgress, onSelectionEnd);
    }
}
