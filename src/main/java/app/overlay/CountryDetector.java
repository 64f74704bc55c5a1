/*
 * Resolves the device's country code from a cached preference, or fetches it in two network steps:
 * first the public IP from one remote-configured URL, then a lookup at a second URL with that IP
 * appended, whose response CountryCodeParser stores. getCountryCode never blocks and returns null
 * while no cached code exists, starting throttled background fetches through the shared
 * lastFetchTime.
 */
package app.overlay;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public class CountryDetector {
    public interface CountryCallback {
        void onCountryCode(String code);
    }

    /**
     * Elapsed-realtime millis of the last fetch started by getCountryCode, shared by all callers
     * through the atomic.
     */
    public static final AtomicLong lastFetchTime = new AtomicLong(0);

    @Nullable
    public static String getCountryCode(Context context) {
        String code = Preferences.getIpGeo(context, RemoteConfigManager.igcts.get());
        // A cached code is returned at once without touching the network.
        if (code != null) return code;
        long now = SystemClock.elapsedRealtime();
        // At most one fetch per ten minutes (600000 ms): calls at 700000 and 900000 ms start a
        // fetch only at the first, since 900000 - 700000 = 200000 is inside the window.
        if (now - lastFetchTime.get() > 10 * 60 * 1000) {
            lastFetchTime.set(now);
            // No callback here, so the result only reaches preferences and a later call picks it
            // up.
            fetchCountryCode(context, null);
        }
        return null;
    }

    public static void fetchCountryCode(Context context, @Nullable CountryCallback callback) {
        final Context appContext = context.getApplicationContext();
        final String code = Preferences.getIpGeo(appContext, RemoteConfigManager.igcts.get());
        if ( code != null) {
            if (callback != null) {
                callback.onCountryCode(code);
            }
            return;
        }

        final String baseUrl = RemoteConfigManager.glae.get();
        // Both URLs must be configured; otherwise the fetch stops and the callback is never
        // called.
        if (baseUrl == null || baseUrl.isEmpty()) return;
        final String ipUrl = RemoteConfigManager.myip.get();
        if (ipUrl == null || ipUrl.isEmpty()) return;

        PageLoader.create(ipUrl, new PageLoader.LoadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(URL url, int progressPercent) {

            }

            @Override
            public void onResult(boolean success, String primaryText, byte[] binaryData) {
                if (success) {
                    // The whole response body is taken as the IP and appended as a path segment to
                    // the base URL.
                    String ip = new String(binaryData);

                    String requestUrl = baseUrl + "/" + ip;

                    // The application context captured at the start is handed on, so the pending
                    // request keeps no shorter-lived context.
                    PageLoader.create(requestUrl, new CountryCodeParser(appContext, callback));
                }
            }
        });
    }
}
