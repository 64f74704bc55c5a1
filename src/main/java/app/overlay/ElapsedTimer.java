/*
 * Stores a start instant from the elapsed-realtime clock and a timeout length picked by API level,
 * and refreshes both on reset.
 */
package app.overlay;

import android.os.Build;
import android.os.SystemClock;

public class ElapsedTimer
{
    public final ReservedMarker ticker = new ReservedMarker();

    public long startTime;
    public long timeoutMillis;

    public ElapsedTimer() {
        reset();
    }

    public void reset()
    {
        startTime = SystemClock.elapsedRealtime();
        // API 23 and later reads api23Timeout, older devices read legacyTimeout, and the value is
        // fetched again on each reset.
        timeoutMillis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? TimeoutSettings.api23Timeout.get()
                : TimeoutSettings.legacyTimeout.get();
    }

}
