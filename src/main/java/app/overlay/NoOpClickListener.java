/*
 * Provides one shared click listener, instance, whose onClick ignores every click.
 */
package app.overlay;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
   public static final NoOpClickListener instance = new NoOpClickListener();

   private NoOpClickListener() {
   }

   @Override
   public final void onClick(View view) {
   }
}
