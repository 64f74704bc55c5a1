/*
 * A Runnable that calls AppUtils.resetState with the stored context, so the reset can be posted to
 * run later.
 */
package app.overlay;

import android.content.Context;

public final class CountryRunnable implements Runnable {
    public final Context context;

    public CountryRunnable(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        AppUtils.resetState(context);
    }
}
