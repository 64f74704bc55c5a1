/*
 * Binds one RecyclerView row to a click callback and a selection mark. Clicks are passed on by
 * position to the listener given at construction, and the mark inside the row is toggled on
 * request.
 */
package app.overlay;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.dalnonia.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public interface ItemClickListener {
        void onItemClick(final int position );
    }


//------------------------------------------------------------------------------------------------

    public int position;
    public final View itemView;
    public ItemClickListener itemClickListener;

//------------------------------------------------------------------------------------------------

    public ItemViewHolder(final View itemView, final ItemClickListener listener) {
        super(itemView);
        this.position = 0;
        this.itemView = itemView;
        this.itemClickListener = listener;
    }

    /**
     * Passes only the position on to the listener, and does nothing when no listener was given.
     */
    public void dispatchItemClick(final int position, final View view ) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position);
        }
    }

    public void setSelectedIndicator( final boolean isSelected ) {
        // Rows whose selected_icon is GONE are left as they are, so the mark switches between
        // visible and invisible only on rows that show it.
        if (itemView != null  &&  itemView.findViewById(R.id.selected_icon).getVisibility() != View.GONE) {
            itemView.findViewById(R.id.selected_icon).setVisibility(isSelected  ?  View.VISIBLE  :  View.INVISIBLE);
        }
    }
}
