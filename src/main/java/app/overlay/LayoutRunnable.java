/*
 * Carries the bounds of one layout pass to a later run. run gives layoutCards the width and height
 * taken from those bounds, together with the view's left and bottom padding, and then sets
 * layoutDone.
 */
package app.overlay;

import com.dalnonia.dalnonia.DalnoniaHorizontalScrollView;

/**
 * Sizes the cards of a DalnoniaHorizontalScrollView for the bounds of a layout pass, then marks
 * the first layout as done so later passes lay the cards out at once.
 */
public class LayoutRunnable implements Runnable {
    public final DalnoniaHorizontalScrollView view;
    public final int right;
    public final int left;
    public final int bottom;
    public final int top;

    public LayoutRunnable(DalnoniaHorizontalScrollView view, int right, int left, int bottom, int top) {
        this.view = view;
        this.right = right;
        this.left = left;
        this.bottom = bottom;
        this.top = top;
    }

    @Override
    public void run() {
        // Example: left 0, right 1080, top 100 and bottom 700 lay the cards out in 1080 by 600.
        view.layoutCards(right - left, view.getPaddingLeft(), bottom - top, view.getPaddingBottom());
        view.layoutDone = true;
    }
}
