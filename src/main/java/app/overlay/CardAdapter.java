/*
 * Feeds a RecyclerView grid with two kinds of cards. First comes a block of slot cards from items,
 * each slot taking spanCount adapter positions. Then comes one card per row of the ThumbnailCursor
 * in dataSet. While filtering (a non-empty query or selected ids) the slot block is left out and
 * positions map straight to data rows. Cards are bound in onViewAttachedToWindow: slot cards get
 * their slot's view, and data cards get their cursor row plus a bitmap load request on the shared
 * CardViewHolder queue, served by a capped number of loader tasks. pendingHolders and
 * holdersByItem track attached holders for retheming and for animated slot removal.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.dalnonia.CardViewWithFullWidthSupport;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenInfoProto$NotesTitle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A RecyclerView adapter for cards.
 */
public class CardAdapter extends RecyclerView.Adapter {

    /** Interface for the containing tab so it can react to actions on cards */
    public interface CardHost {}

    public final Context context;
    /**
     * Number of grid columns. Every slot in items takes exactly this many adapter positions, and
     * only the first of them shows content.
     */
    public final int spanCount;
    public final ThumbnailPagerAdapter listener;
    public final CardHost host;
    public final AttributeSet attrs;
    public final Handler handler;
    /**
     * Built on TaskRunner.fixedThreadPool when the adapter is constructed. Each data card's load
     * request receives this future.
     */
    public final FutureTask<Bitmap> placeholderBitmap;
    /**
     * Status icons loaded in the background. onCreateViewHolder waits on this future before
     * creating each card.
     */
    public final FutureTask<Map<Integer, Drawable>> drawables;
    public final int cardTextPadding;
    public final float cardTextSize;
    /**
     * Null until setData runs. getDataCount, getIds and indexOfId treat null as zero rows.
     */
    public ThumbnailCursor dataSet = null;
    /**
     * When non-null, setData narrows the cursor using labels matched to these ids. When it is also
     * non-empty, filtering is switched on.
     */
    public long[] selectedIds = null;
    public final List<ViewSlot> items = new ArrayList<>();
    /**
     * Maps a slot to the holder at its first cell. It is filled on attach, cleared on detach, and
     * read by animateOrRemove.
     */
    public final Map<ViewSlot, CardViewHolder> holdersByItem = new ArrayMap<>();
    public ContentObserver observer;
    /**
     * When true, the slot block is left out of counts, ids, view types and binding.
     */
    public boolean filtering = false;
    /**
     * Starts from Preferences.isOnlinePref and is flipped by ContentChangeObserver. New cards read
     * it in onCreateViewHolder.
     */
    public boolean useDarkTheme;
    /**
     * One shared instance. Each data-card attach points its data at the current dataSet and hands
     * it to the thumbnail through a WeakReference.
     */
    public final CardChangeCallback changeCallback = new CardChangeUpdater();
    /**
     * Holders added on attach and removed on detach. ContentChangeObserver walks this list to
     * retheme visible cards.
     */
    public final List<CardViewHolder> pendingHolders = new LinkedList<>();

    public CardAdapter(final FragmentActivity dialog,
                       final Handler handler,
                       final int spanCount,
                       final ThumbnailPagerAdapter listener,
                       final CardHost host) {
        // getItemId supplies the stable ids: negated positions for slot cells and cursor ids for
        // data rows.
        setHasStableIds(true);
        context = dialog.getApplicationContext();
        this.spanCount = spanCount;
        dialog.getContentResolver();
        this.listener = listener;
        this.host = host;
        this.handler = handler;
        placeholderBitmap = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return AppUtils.createFileNotFoundBitmap(dialog);
            }
        });
        TaskRunner.fixedThreadPool.submit(placeholderBitmap);
        attrs = CardViewWithFullWidthSupport.loadCardAttributes(dialog);
        FutureTask<Map<Integer, Drawable>> drawables =
                new FutureTask<Map<Integer, Drawable>>(new Callable<Map<Integer, Drawable>>() {
                    @Override
                    public Map<Integer, Drawable> call() throws Exception {
                        return StatusIconLoader.loadStatusIcons(dialog);
                    }
                });
        TaskRunner.fixedThreadPool.submit(drawables);
        this.drawables = drawables;
        if (observer != null) {
            dialog.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        // Watches CONFIGURATION_CHANGES_URI and its descendants. Callbacks arrive through handler,
        // and the observer holds the adapter only weakly.
        observer = new ContentChangeObserver(this, this.handler);
        dialog.getContentResolver().registerContentObserver(
                DataContentProvider.CONFIGURATION_CHANGES_URI, true, observer);
        useDarkTheme = Preferences.isOnlinePref(dialog);
        cardTextPadding = dialog.getResources().getDimensionPixelSize(R.dimen.card_text_padding);
        cardTextSize = dialog.getResources().getDimension(R.dimen.card_text_size);
    }

    @Override
    public int getItemCount() {
        // For example, spanCount 3, 2 slots and 10 rows give 10 + 6 = 16 items. While filtering,
        // the count is just the 10 rows.
        return getDataCount() + (filtering ? 0 : (spanCount * items.size()));
    }

    @Override
    public long getItemId(int position) {
        if (!filtering) {
            if (position < spanCount * items.size()) {
                // Slot cells get the negated position as their id. For data positions the slot
                // block is subtracted first: spanCount 3 with 2 slots maps position 7 to row 1.
                // Without a cursor, the row index itself is the id.
                return -position;
            }
            position -= items.size() * spanCount;
        }
        return dataSet == null ? position : dataSet.getId(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (!filtering && position < spanCount * items.size()) {
            int itemIndex = position / spanCount;
            // Every element of items must be a CardSlots.WideSlot for this cast. Each slot cell
            // gets its own negative type: spanCount 3, layoutType 2 and position 4 give -4 - 6 =
            // -10.
            return -position - (((CardSlots.WideSlot) items.get(itemIndex)).layoutType * spanCount);
        } else {
            if (!filtering) {
                position -= spanCount * items.size();
            }
            // Data rows use the cursor's extra width as their type. Out-of-range rows or a missing
            // cursor give 1.
            if (dataSet != null && position < dataSet.cursor.rowCount && position >= 0) {
                return dataSet.getExtraWidth(position);
            } else {
                return 1;
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        SystemClock.elapsedRealtime();
        Map<Integer, Drawable> drawables = null;
        // Wait for the drawables loaded in the background.
        try {
            // get() blocks the calling thread until the background load ends. A failure or
            // interruption leaves drawables null.
            drawables = this.drawables.get();
        } catch (Exception e) {
            // The card is created without the drawables.
        }
        CardViewWithFullWidthSupport view = new CardViewWithFullWidthSupport(viewGroup.getContext(),
                attrs, drawables, useDarkTheme, cardTextPadding, cardTextSize);
        SystemClock.elapsedRealtime();
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        CardViewHolder cardHolder = (CardViewHolder) holder;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        final CardViewHolder holder = (CardViewHolder) viewHolder;
        // A holder without a position gets -1 here. It skips all binding and is only added to
        // pendingHolders at the end.
        int position = holder.getAdapterPosition();
        if (position >= 0 && position < getItemCount()) {
            if (!filtering && position < items.size() * spanCount) {
                int itemIndex = position / spanCount;
                ViewSlot item = items.get(itemIndex);
                // Only a slot's first cell is registered, because that is the cell animateOrRemove
                // animates.
                if (position % spanCount == 0) {
                    holdersByItem.put(item, holder);
                }
                holder.thumbnail.setBasicPropertiesForFullWidth(spanCount);
                holder.thumbnail.setVisibility(View.GONE);
                CardViewWithFullWidthSupport card = holder.card;
                int cell = position % spanCount;
                // The first cell spans the whole row; the filler cells get a multiplier of 0.
                card.widthMultiplier = cell != 0 ? 0 : spanCount;
                // The first cell shows the slot's view, the others a filler view.
                View content;
                if (cell == 0) {
                    content = item.getView();
                } else {
                    content = ((CardSlots.WideSlot) item).createFillerView();
                }
                // A recycled holder may still hold an earlier slot's view, so the wrapper is
                // cleared before the new content is added.
                card.wrapper.removeAllViews();
                if (content != null) {
                    card.wrapper.addView(content);
                }
                // Filler cells stay invisible but still take their grid positions, so the first
                // cell can span the row.
                if (position % spanCount > 0) {
                    card.setVisibility(View.INVISIBLE);
                    card.wrapper.setVisibility(View.INVISIBLE);
                } else {
                    card.setupForFlippableCard(item);
                    card.wrapper.setVisibility(View.VISIBLE);
                }
                // MeasureSpec 0 is UNSPECIFIED for both sides, so the content reports its natural
                // height. Padding is then added: a measured 200 with wrapper padding 8+8 and card
                // padding 4+4 gives a height of 224.
                card.wrapper.measure(0, 0);
                ViewGroup.LayoutParams params = card.wrapper.getLayoutParams();
                params.height = card.wrapper.getMeasuredHeight() + card.wrapper.getPaddingTop()
                        + card.wrapper.getPaddingBottom() + card.getPaddingTop()
                        + card.getPaddingBottom();
                // Slot cards are finished here and skip the data binding below.
                pendingHolders.add(holder);
                return;
            }
            if (!filtering) {
                // Data positions come after the slot cards.
                position -= items.size() * spanCount;
            }
            ((CardChangeUpdater) changeCallback).data = dataSet;
            // The thumbnail receives the shared callback only through this weak reference.
            WeakReference<CardChangeCallback> ref =
                    new WeakReference<>(changeCallback);
            Handler h = handler;
            final FutureTask<Bitmap> bitmap = placeholderBitmap;
            CardThumbnailLayout thumbnail = holder.thumbnail;
            if (dataSet != null) {
                // Nothing to rebind when the card already shows the same item.
                if (thumbnail.cardData != null
                        && dataSet.getId(position) == thumbnail.cardData.getId(thumbnail.rowIndex)
                        && dataSet.getDirtyTime(position) == thumbnail.cardData.getDirtyTime(thumbnail.rowIndex)) {
                    pendingHolders.add(holder);
                    return;
                }
            }
            ThumbnailView imageView = thumbnail.getImageView();
            if (imageView != null) {
                // Clears the old bitmap so an earlier item's image does not show while the new one
                // loads.
                imageView.setImageBitmap(null);
                imageView.setIsVideo(dataSet != null && dataSet.getVideo(position) != null);
            }
            // The cursor and row are recorded for the skip check above and for status icon updates
            // when the theme changes.
            thumbnail.cardData = dataSet;
            thumbnail.rowIndex = position;
            ScreenInfoProto$NotesTitle notesTitle = null;
            if (dataSet != null) {
                byte[] titleBytes = dataSet.getNoteTitleProto(position);
                if (titleBytes != null && titleBytes.length != 0) {
                    // Missing or empty bytes leave the title null, while unparsable bytes fall
                    // back to an empty default NotesTitle.
                    try {
                        notesTitle = ScreenInfoProto$NotesTitle.parseFrom(titleBytes);
                    } catch (Exception e) {
                        notesTitle = ScreenInfoProto$NotesTitle.newBuilder().build();
                    }
                }
            }
            thumbnail.notesTitle = notesTitle;
            thumbnail.invalidate();
            if (dataSet != null) thumbnail.bindDate(dataSet.getTimestamp(position), dataSet.isSelected(position));
            if (thumbnail.cardData != null) {
                // Watches the screenshot URI for this row's id alone (no descendants), with
                // callbacks on the main looper.
                thumbnail.contentObserver = new CardThumbnailLayout.CardContentObserver(thumbnail,
                        new Handler(Looper.getMainLooper()));
                Uri uri = DataContentProvider.getScreenshotUri(thumbnail.cardData.getId(thumbnail.rowIndex));
                thumbnail.getContext().getContentResolver()
                        .registerContentObserver(uri, false, thumbnail.contentObserver);
            }
            thumbnail.bindListener(ref.get());
            boolean canStart = false;
            long token;
            try {
                CardViewHolder.lock.lock();
                // Each attach increments the holder's token under the shared lock, wrapping past
                // -1 to 0. The new load request below carries this token.
                if (++holder.token == -1) {
                    holder.token = 0;
                }
                token = holder.token;
            } finally {
                CardViewHolder.lock.unlock();
            }
            holder.token = token;
            if (token == -1) {
                ThumbnailView iv = holder.thumbnail.getImageView();
                if (iv != null) {
                    iv.setImageBitmap(null);
                }
            }
            CardViewHolder.LoadRequest previous = holder.loadRequest;
            if (previous != null) {
                // Cancel the pending load of the previously bound item.
                try {
                    previous.cancelLock.lock();
                    // The flag is set under the request's own lock, and signal wakes any thread
                    // waiting on cancelCondition.
                    previous.cancelled = true;
                    previous.cancelCondition.signal();
                } finally {
                    previous.cancelLock.unlock();
                }
                holder.loadRequest = null;
            }
            if (dataSet != null) {
                holder.loadRequest = new CardViewHolder.LoadRequest(holder, dataSet.getId(position), token,
                        bitmap, dataSet, position);
                try {
                    CardViewHolder.lock.lock();
                    // At most maxLoaders Loader tasks run at once. The request is queued either
                    // way; at the limit, no task is started and the request stays in the shared
                    // queue and condition that running loaders were given.
                    if (CardViewHolder.runningLoaders < CardViewHolder.maxLoaders) {
                        ++CardViewHolder.runningLoaders;
                        canStart = true;
                    }
                    CardViewHolder.queue.add(holder.loadRequest);
                    CardViewHolder.condition.signal();
                } finally {
                    CardViewHolder.lock.unlock();
                }
                if (canStart) {
                    // The loader gets the application context, the handler and the same lock,
                    // condition and queue used above.
                    TaskRunner.executeOnHighPriority(new CardViewHolder.Loader(
                            holder.card.getContext().getApplicationContext(), h, CardViewHolder.lock,
                            CardViewHolder.condition, CardViewHolder.queue));
                }
            }
        }
        // Data cards, and cards with no valid position, are tracked here once per attach.
        pendingHolders.add(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        CardViewHolder holder = (CardViewHolder) viewHolder;
        pendingHolders.remove(holder);
        holder.itemView.clearAnimation();
        boolean removed = false;
        // Removes every entry that maps to this holder. After each removal the iterator is dropped
        // and a new one started, because removing through the map during iteration would break the
        // old iterator.
        do {
            removed = false;
            Iterator<Map.Entry<ViewSlot, CardViewHolder>> it = holdersByItem.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<ViewSlot, CardViewHolder> next = it.next();
                if (next.getValue().equals(holder)) {
                    holdersByItem.remove(next.getKey());
                    removed = true;
                    break;
                }
            }
        } while (removed);
    }

    /**
     * Returns row ids in cursor order, or null when there is no cursor.
     */
    public final long[] getIds() {
        if (dataSet == null) {
            return null;
        }
        long[] ids = new long[dataSet.cursor.rowCount];
        for (int i = 0; i < dataSet.cursor.rowCount; ++i) {
            ids[i] = dataSet.getId(i);
        }
        return ids;
    }

    public int getDataCount() {
        return dataSet == null ? 0 : dataSet.cursor.rowCount;
    }

    /**
     * Linear scan that returns the first row with this id, or -1 when there is no cursor or no
     * match.
     */
    public int indexOfId(long id) {
        if (dataSet == null) {
            return -1;
        }
        for (int i = 0; i < dataSet.cursor.rowCount; ++i) {
            if (dataSet.getId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With anim, nothing happens unless the slot's first cell is attached. The card's elevation is
     * doubled, and FlipAnimationListener later calls back with anim false. Without anim, the slot
     * is removed and the whole list is refreshed.
     */
    public void animateOrRemove(ViewSlot slot, boolean anim) {
        if (anim) {
            CardViewHolder holder = holdersByItem.get(slot);
            if (holder != null) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.move_to_settings_anim);
                animation.setAnimationListener(
                        new FlipAnimationListener(this, slot, holder.itemView));
                ((CardViewWithFullWidthSupport) holder.itemView).setCardElevation(
                        ((CardViewWithFullWidthSupport) holder.itemView).getCardElevation() * 2.0f);
                holder.itemView.startAnimation(animation);
            }
        } else {
            items.remove(slot);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the adapter, slot and view weakly. The adapter's host must be a
     * RecentsTabHost.ThumbnailsAdapterListener for the casts below.
     */
    public static final class FlipAnimationListener implements Animation.AnimationListener {

        public final WeakReference<CardAdapter> adapterRef;
        public final WeakReference<ViewSlot> itemRef;
        public final WeakReference<View> viewRef;

        public FlipAnimationListener(CardAdapter adapter, ViewSlot item, View view) {
            adapterRef = new WeakReference<>(adapter);
            itemRef = new WeakReference<>(item);
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            CardAdapter adapter = adapterRef.get();
            if (adapter != null) {
                RecentsTabHost host =
                        ((RecentsTabHost.ThumbnailsAdapterListener) adapter.host).tabRef.get();
                if (host != null) {
                    RecentsTabHost.OnSelectionListener selectionListener = host.selectionListener;
                    if (selectionListener != null) {
                        selectionListener.onCardMoveStarted();
                    }
                }
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            CardAdapter adapter = adapterRef.get();
            if (adapter != null) {
                RecentsTabHost host =
                        ((RecentsTabHost.ThumbnailsAdapterListener) adapter.host).tabRef.get();
                if (host != null) {
                    RecentsTabHost.OnSelectionListener selectionListener = host.selectionListener;
                    if (selectionListener != null) {
                        selectionListener.onCardMoveEnded();
                    }
                }
            }
            ViewSlot item = itemRef.get();
            View view = viewRef.get();
            // The view is hidden before removal so it does not flash back before the refresh. If
            // any of the three has been collected, the slot is not removed.
            if (adapter != null && item != null && view != null) {
                view.setVisibility(View.GONE);
                adapter.animateOrRemove(item, false);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public void setData(ThumbnailCursor cursor, String query) {
        // Computed from the query and selectedIds before the cursor is replaced.
        filtering = (query != null && !query.isEmpty())
                || (selectedIds != null && selectedIds.length > 0);
        if (selectedIds != null) {
            // For each entry in the map filled by fillSelectionIdsMap whose key is a selected id,
            // every listed label is counted. Each counted label goes into finalIds, which narrows
            // the cursor. For example, selected {5} and a map {5:[10,11], 6:[12]} give {10, 11}.
            HashMap<Long, Long[]> labelsById = new HashMap<>();
            DataContentProvider.fillSelectionIdsMap(
                    context,
                    labelsById,
                    null);
            ArraySet<Long> checkedItems = new ArraySet<>(0);
            for (long id : selectedIds) {
                checkedItems.add(id);
            }
            Map<Long, Integer> matches = new HashMap<>();
            for (Map.Entry<Long, Long[]> entry : labelsById.entrySet()) {
                if (checkedItems.contains(entry.getKey())) {
                    for (Long label : entry.getValue()) {
                        Integer curVal = matches.get(label);
                        if (curVal == null) {
                            curVal = 0;
                        }
                        ++curVal;
                        matches.put(label, curVal);
                    }
                }
            }
            ArraySet<Long> finalIds = new ArraySet<>(0);
            for (Map.Entry<Long, Integer> entry : matches.entrySet()) {
                if (entry.getValue() > 0) {
                    finalIds.add(entry.getKey());
                }
            }
            cursor = new ThumbnailCursor(cursor, finalIds);
        }
        // A null cursor always resets. Otherwise nothing changes when the content matches.
        // CardViewHolder.onDataChanged runs before dataSet is switched, and the listener then gets
        // the new ids before the full refresh.
        if (cursor == null || !cursor.sameContent(dataSet)) {
            CardViewHolder.onDataChanged();
            dataSet = cursor;
            if (listener != null) {
                listener.updateResults(getIds());
            }
            notifyDataSetChanged();
        }
    }

    public void notifyDataChanged() {
        // Pushes the current ids (null without a cursor) to the listener without rebinding any
        // cards.
        listener.updateResults(getIds());
    }

    public static class ContentChangeObserver extends ContentObserver {

        public final WeakReference<CardAdapter> adapterRef;

        public ContentChangeObserver(CardAdapter adapter, Handler handler) {
            super(handler);
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            CardAdapter adapter = adapterRef.get();
            if (adapter != null) {
                boolean darkPref = Preferences.isOnlinePref(adapter.context);
                // The theme is flipped only when the preference differs. Only attached holders are
                // redrawn here, and their status icons are refreshed from their recorded cursor
                // and row.
                if (adapter.useDarkTheme != darkPref) {
                    adapter.useDarkTheme = !adapter.useDarkTheme;
                    for (CardViewHolder holder : adapter.pendingHolders) {
                        CardThumbnailLayout thumbnail = holder.thumbnail;
                        thumbnail.online = adapter.useDarkTheme;
                        thumbnail.updateStatusIcon(thumbnail.cardData, thumbnail.rowIndex);
                        thumbnail.invalidate();
                    }
                }
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }
    }

    /**
     * Notified when the data of a single card changes.
     */
    public static class CardChangeCallback {
        /**
         * Called when the card's data model changes.
         *
         * @param pos The position of the card in the adapter
         * @param cursor ThumbnailCursor wrapping a one-item cursor with the updated properties
         */
        public void onItemChanged(final int pos, final ThumbnailCursor cursor) {}
    }

    /**
     * data is pointed at the adapter's dataSet on each data-card attach, and stays null before the
     * first one.
     */
    public static final class CardChangeUpdater extends CardChangeCallback {
        public ThumbnailCursor data = null;

        @Override
        public void onItemChanged(int pos, ThumbnailCursor cursor) {
            if (data == null) {
                return;
            }
            // The update applies only when pos is inside the data and the updated row's id matches
            // the id at pos. Both cursors are moved so the row is copied to the right place.
            if (pos < data.cursor.rowCount && cursor.getId(0) == data.getId(pos)) {
                // Copy the updated row into the adapter's data.
                cursor.cursor.moveToPosition(0);
                data.cursor.moveToPosition(pos);
                data.cursor.setCurrentRow(cursor.cursor.getCurrentRow());
            }
        }
    }
}
