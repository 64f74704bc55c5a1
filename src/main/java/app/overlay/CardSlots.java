/*
 * Holds WideSlot, the base for slot cards that take a whole grid row: subclasses give a layout
 * type and a view factory, and createFillerView builds the invisible cells for the rest of the
 * row.
 */
package app.overlay;

import android.view.View;

/**
 * Slot cards shown above the saved captures in the library grid (for example the import card).
 * CardAdapter gives every slot a full row: the first cell holds the slot's view and the other
 * spanCount - 1 cells hold invisible fillers.
 */
public class CardSlots {

    /**
     * A slot that spans the whole row of the grid.
     */
    public abstract static class WideSlot extends ViewSlot {
        /**
         * Part of the adapter view type, so slots with a different layout never share a recycled
         * cell. Slots of the same layout use the same value.
         */
        public int layoutType = 0;

        /**
         * Returns a new view laid out like the slot's view, or null when the slot has none. Unlike
         * getView it must not register the slot anywhere, because fillers are thrown away with
         * their cells.
         */
        public View createView() {
            // The default null means the slot has no filler, so the other cells of its row get
            // none.
            return null;
        }

        /**
         * The filler keeps the slot's height in the other cells of the row while staying invisible,
         * so the row lines up with the real card.
         */
        public View createFillerView() {
            final View filler = createView();
            if (filler != null) {
                // INVISIBLE rather than GONE, so the filler is still measured and keeps the row's
                // height.
                filler.setVisibility(View.INVISIBLE);
                // Not clickable, so taps on a filler cell do nothing.
                filler.setClickable(false);
            }
            return filler;
        }
    }
}
