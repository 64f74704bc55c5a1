/*
 * Receives a page load result, scans the response text for an alpha2 field, stores the lowercased
 * value with the current time as the IP-based country in preferences, and then passes it to the
 * optional callback.
 */
package app.overlay;

import android.content.Context;

import java.net.URL;

public final class CountryCodeParser implements PageLoader.LoadListener {

    public final Context context;
    public final CountryDetector.CountryCallback callback;

    public CountryCodeParser(Context context, CountryDetector.CountryCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onProgress(URL url, int progressPercent) {

    }

    @Override
    public void onResult(boolean success, String primaryInfo, byte[] binaryData) {
        // Failed loads and missing bodies are dropped, so the callback is never invoked for them.
        if (!success || binaryData == null) {
            return;
        }
        String response = new String(binaryData);
        // A plain text scan rather than JSON parsing: a piece such as {"alpha2":"DE" contains
        // alpha2, splits on ':' into {"alpha2" and "DE", and after stripping quotes and
        // lowercasing yields de.
        String[] responseArals = response.split(",");
        for (String responseStr : responseArals) {
            if (responseStr.contains("alpha2")) {
                String[] code = responseStr.split(":");
                // A value that itself contains a colon splits into more than two parts and is
                // skipped; each matching piece triggers its own save and callback.
                if (code.length == 2) {
                    String flagCode = code[1].replaceAll("\"", "").toLowerCase();
                    Preferences.setIpGeo(context, flagCode, System.currentTimeMillis());
                    if (callback != null) {
                        callback.onCountryCode(flagCode);
                    }
                }
            }
        }
    }
}
