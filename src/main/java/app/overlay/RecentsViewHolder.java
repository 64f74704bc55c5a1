/*
 * Holds one recents list row; placeholder rows skip the screenshot lookup, which leaves thumbnail
 * null.
 */
package app.overlay;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.RecentsImageView;

public class RecentsViewHolder extends RecyclerView.ViewHolder {
    public RecentsImageView thumbnail;
    public boolean selected = false;
    public final boolean isPlaceholder;
    public final ViewGroup container;

    public RecentsViewHolder(ViewGroup v, boolean placeholder) {
        super(v);

        isPlaceholder = placeholder;

        container = v;

        if (!placeholder) {
            thumbnail = v.findViewById(R.id.screenshot);
        }
    }

    /**
     * Changes only the thumbnail's selected look; the selected field is left unchanged, and
     * placeholder rows ignore the call.
     */
    public void setSelected(boolean isSelected) {
        if (thumbnail == null) {
            return;
        }
        thumbnail.setThumbnailSelected(isSelected);
    }

    /**
     * Defaults to 0, and nothing in this class assigns it.
     */
    public int index;
}
