/*
 * Shows one card per frame shape from FrameShape and marks the shape whose index is stored in the
 * "vidRecFrameShape" preference. The constructor prepares one placeholder bitmap, from a cached
 * download when FileDownloader has one, otherwise drawn from a fallback drawable. Bound holders
 * are kept in holders so a click can update the indicator on every visible card, save the choice
 * and run onSelectionChanged.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.dalnonia.FrameShapeView;
import com.dalnonia.dalnonia.R;

import androidx.appcompat.content.res.AppCompatResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for frame shape options.
 */
public class FrameShapeAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public final Bitmap placeholderBitmap;
    public final List<ItemViewHolder> holders = new ArrayList<>();
    public final Context context;
    /**
     * Side length in pixels of each shape view. A negative value means the size is read from
     * Preferences.getVidRecCamSize at bind time.
     */
    public final int cardSize;
    public Runnable onSelectionChanged = null;
    public boolean showSelectedIcon;

    public FrameShapeAdapter(Context context, boolean showSelectedIcon, int cardSize) {
        this.context = context;
        Bitmap placeholderBitmap = null;
        File placeholderFile =
                FileDownloader.getCachedFile(context, RemoteConfigManager.fFaceEx.get());
        if (placeholderFile == null) {
            Drawable noImage = AppCompatResources.getDrawable(context, R.drawable.ic_face_example_fallback);
            // A 300x300 bitmap cleared to fully transparent, with the fallback drawable stretched
            // over it. If that drawable cannot be loaded, the bitmap stays transparent.
            placeholderBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(placeholderBitmap);
            canvas.drawColor(0);
            if (noImage != null) {
                noImage.setBounds(0, 0, placeholderBitmap.getWidth(), placeholderBitmap.getHeight());
                noImage.draw(canvas);
            }
        } else {
            try {
                // BitmapFactory.decodeFile returns null for an unreadable file, which leaves the
                // placeholder null.
                placeholderBitmap = BitmapFactory.decodeFile(placeholderFile.getPath());
            } catch (Exception e) {
                // The placeholder stays empty.
            }
        }
        this.placeholderBitmap = placeholderBitmap;
        this.showSelectedIcon = showSelectedIcon;
        this.cardSize = cardSize;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Bound holders are tracked so markSelected can update every visible item. onViewRecycled removes them
        // again.
        holders.add(holder);
        String shapePref = Preferences.getPref(context, "vidRecFrameShape");
        // A missing preference selects index 0. Any stored value must parse as an integer.
        int index = shapePref == null ? 0 : Integer.parseInt(shapePref);
        FrameShape.toIndex(position);
        int d = cardSize;
        if (d < 0) {
            d = Preferences.getVidRecCamSize(context);
        }
        boolean selected = index == position;
        holder.position = position;
        FrameShapeView view = (FrameShapeView) holder.itemView.findViewById(R.id.shape);
        // The progress bar is shown before the shape source is set and is handed to the view along
        // with the placeholder.
        holder.itemView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        view.setShapeSource(FrameShape.createForIndex(holder.itemView.getContext(), position), placeholderBitmap,
                (ProgressBar) holder.itemView.findViewById(R.id.progress_bar));
        holder.setSelectedIndicator(selected);
        // Clicks are logged under "VRecShape" plus the position, for example "VRecShape2".
        AppUtils.setClickListenerWithLog(holder.itemView, "VRecShape" + position,
                clicked -> holder.dispatchItemClick(position, clicked));
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = d;
        layoutParams.height = d;
        view.setLayoutParams(layoutParams);
        view.invalidate();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int ignoredViewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.frame_shape_item, null);
        if (!showSelectedIcon) {
            view.findViewById(R.id.selected_icon).setVisibility(View.GONE);
        }
        // A click first updates the indicators of all tracked holders, then stores the choice,
        // then runs the optional callback.
        return new ItemViewHolder(view, position -> {
            markSelected(position);
            Preferences.setVidRecFrameShape(context, position);
            if (onSelectionChanged != null) {
                onSelectionChanged.run();
            }
        });
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        ((FrameShapeView) holder.itemView.findViewById(R.id.shape)).reset();
        // Stops markSelected from touching views that have been recycled.
        holders.remove(holder);
    }

    public final void markSelected(int markedPosition) {
        for (ItemViewHolder holder : holders) {
            // Matches on the position recorded at bind time, so only the holder showing the marked
            // shape gets the indicator.
            holder.setSelectedIndicator(holder.position == markedPosition);
        }
    }

    @Override
    public int getItemCount() {
        return FrameShape.countShapes(context);
    }
}
