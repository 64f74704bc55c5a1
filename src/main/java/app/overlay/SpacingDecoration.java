/*
 * Decorates a recents list backed by RecentsAdapter: getItemOffsets pads each item, and onDraw
 * paints a no-matches message beside the last child when a search finds nothing, a spinning wait
 * icon while no items are loaded, and otherwise a rounded bar to the right of the last item. Both
 * methods read the adapter's cacheKey, dataSource cursor row count and items list on every call.
 * While no items are loaded, onDraw posts an invalidation every 16 ms, so the spinner redraws
 * itself.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.dalnonia.R;

import androidx.appcompat.content.res.AppCompatResources;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 300 dp in pixels; wraps the no-matches text and pads the empty-result row.
     */
    public final int maxWidth;
    /**
     * Copied from spacing at construction; later changes to spacing do not update it.
     */
    public final float cornerRadius;
    public int spacing;
    /**
     * Spinner angle in degrees, advanced by 10 on each drawn frame.
     */
    public float rotation = 0.0f;
    public final Drawable loadingIcon;
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Elapsed-realtime millis at construction; the spinner appears only after one second without
     * items.
     */
    public final long startTime;

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        int count = getItemCount(parent);
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        int position = holder != null ? holder.getAdapterPosition() : -1;
        // Left inset is 20 times spacing only when there are no items and this view is at position
        // 0: spacing 8 gives 160 px, every other case gets 8.
        int resultsSpacing = count == 0 && position == 0 ? 20 * spacing: spacing;
        rect.left = resultsSpacing;
        rect.top = spacing;
        rect.right = spacing;
        rect.bottom = spacing;
        boolean isEmptyResult = isEmptyResult(parent);
        // The last item gets double right padding so the trailing bar drawn in onDraw() has room.
        if (!isEmptyResult && position == count - 1) {
            rect.right = spacing * 2;
        }
        RecentsAdapter adapter = (RecentsAdapter) parent.getAdapter();
        // On an empty search the last adapter row gets maxWidth of right padding, leaving room for
        // the no-matches text drawn there in onDraw.
        if (adapter != null && isEmptyResult && position == adapter.getItemCount() - 1) {
            rect.right = maxWidth;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int rectangleCounter = parent.getChildCount();
        boolean isEmptyResult = isEmptyResult(parent);
        // The message goes beside the last attached child, index getChildCount() - 1, vertically
        // centred on it.
        if (parent.getChildCount() > 0 && isEmptyResult) {
            View firstChild = parent.getChildAt(parent.getChildCount() - 1);
            RecentsAdapter adapter = (RecentsAdapter) parent.getAdapter();
            // A missing adapter or query falls back to an empty string in the message.
            String query = adapter == null || adapter.cacheKey == null ? "" : adapter.cacheKey;
            String resStr = parent.getContext().getResources().getString(R.string.search_no_matches, query);
            DynamicLayout dl = new DynamicLayout(resStr, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
            int performX = firstChild.getRight() + spacing;
            // Centring example: a child spanning 100 to 300 with text 40 high gives y = 200 - 20 =
            // 180.
            int performY = (firstChild.getTop() + firstChild.getBottom()) / 2 - dl.getHeight() / 2;
            canvas.save();
            canvas.translate(performX, performY);
            dl.draw(canvas);
            canvas.restore();
        }
        // Fewer than two children or an empty search draws neither spinner nor bar.
        if (rectangleCounter < 2 || isEmptyResult) return;

        int pictureCount = getItemCount(parent);
        if (pictureCount == 0) {
            // Keeps invalidating about every 16 ms while empty, even during the first second when
            // nothing is drawn.
            parent.postInvalidateDelayed(16);
            if (SystemClock.elapsedRealtime() - startTime > 1000) {
                // Drawn at twice its intrinsic size, centred in the space left of the first child:
                // left 160 and width 48 give x = (160 - 48) / 2 = 56.
                int loadingWidth = 2 * loadingIcon.getIntrinsicWidth();
                int loadingHeight = 2 * loadingIcon.getIntrinsicHeight();
                canvas.save();
                if (parent.getChildCount() > 0) {
                    View zero = parent.getChildAt(0);
                    float x = (zero.getLeft() - loadingWidth) / 2.0f;
                    float y = (zero.getTop() + zero.getBottom() - loadingHeight) / 2.0f;
                    canvas.translate(x, y);
                    // Rotates about the icon centre by the negated angle, then advances 10 degrees
                    // for the next frame.
                    canvas.rotate(-rotation, loadingWidth / 2.0f, loadingHeight / 2.0f);
                    rotation += 10.0f;
                }
                loadingIcon.setBounds(0, 0, loadingWidth, loadingHeight);
                loadingIcon.draw(canvas);

                canvas.restore();
            }
            return;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            int position = holder != null ? holder.getAdapterPosition() : -1;
            // Only the child bound to the last adapter position gets the bar; positions come from
            // the adapter, not the child index.
            if (position != pictureCount - 1) continue;
            // The bar is one spacing wide and sits in the doubled right padding set in getItemOffsets(), inset
            // by spacing top and bottom.
            int left = child.getRight() + spacing;
            int right = child.getRight() + 2 * spacing;
            int top = child.getTop() + spacing;
            int bottom = child.getBottom() - spacing;
            canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, paint);
        }
    }

    public final int getItemCount(RecyclerView parent) {
        RecentsAdapter adapter = (RecentsAdapter) parent.getAdapter();
        // Counts items only, and 0 when no adapter is set.
        return adapter == null ? 0 : adapter.items.size();
    }

    public final boolean isEmptyResult(RecyclerView parent) {
        RecentsAdapter adapter = (RecentsAdapter) parent.getAdapter();
        if (adapter == null) return false;
        int cursorRes = 0;
        if (adapter.dataSource != null) {
            cursorRes = adapter.dataSource.cursor.rowCount;
        }
        // Empty means a non-empty query in cacheKey whose cursor has zero rows; a missing
        // dataSource counts as zero rows.
        return cursorRes == 0 && adapter.cacheKey != null && !adapter.cacheKey.isEmpty();
    }

    public SpacingDecoration(Context context, int spacing, @ColorInt int color) {
        this.spacing = spacing;
        this.cornerRadius = spacing;
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(color);
        this.loadingIcon = AppCompatResources.getDrawable(context, R.drawable.ic_wait_indicator_black_24dp);
        startTime = SystemClock.elapsedRealtime();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        // 24 sp in pixels, so the message follows the user's font scale.
        textPaint.setTextSize( context.getResources().getDisplayMetrics().scaledDensity * 24);
        maxWidth = (int)(300 * context.getResources().getDisplayMetrics().density);
    }
}
