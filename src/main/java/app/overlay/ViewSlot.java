/*
 * Abstract slot that supplies a view, with a pending action field and empty attach hooks.
 */
package app.overlay;

import android.view.View;

public abstract class ViewSlot {
   public Runnable pendingAction;

   public abstract View getView();

   public void onViewAttached(View view) {
   }

   public void onViewFullyAttached() {
   }
}
