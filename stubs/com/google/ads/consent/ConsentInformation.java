// Stand-in for the Google Mobile Ads consent SDK (com.google.android.ads.consent:consent-library):
// ConsentInformation. There is no consent server: an update answers as for a user outside the EEA
// (isRequestLocationInEeaOrUnknown() is false) with the stored status, UNKNOWN until one is set. The
// status and the under-age tag are kept in the SharedPreferences file "mobileads_consent", as in the SDK.
// Listeners are called on the main thread.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ConsentInformation {
    private static final String TAG = "ConsentInformation";
    private static final String PREFERENCES_FILE_KEY = "mobileads_consent";
    private static final String CONSENT_STATUS_KEY = "consent_status";
    private static final String UNDER_AGE_KEY = "tag_for_under_age_of_consent";
    private static ConsentInformation instance;

    private final Context context;
    private final Set<String> testDevices = new HashSet<>();

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation(context);
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
    }

    public void addTestDevice(String hashedDeviceId) {
        testDevices.add(hashedDeviceId);
    }

    public boolean isTestDevice() {
        return testDevices.contains(getHashedDeviceId());
    }

    /**
     * publisherIds is ignored, whereas the SDK sends them with the request to its consent server
     * and takes the status and EEA answer from the reply.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        if (isTestDevice()) {
            Log.i(TAG, "This request is sent from a test device.");
        } else {
            Log.i(TAG, "Use ConsentInformation.getInstance(context).addTestDevice(\"" + getHashedDeviceId()
                    + "\") to get test ads on this device.");
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    /** Always false: the stand-in answers as for a request from outside the EEA. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }

    public synchronized void setConsentStatus(ConsentStatus consentStatus) {
        preferences().edit().putString(CONSENT_STATUS_KEY, consentStatus.name()).apply();
    }

    public synchronized ConsentStatus getConsentStatus() {
        String stored = preferences().getString(CONSENT_STATUS_KEY, null);
        if (stored == null) return ConsentStatus.UNKNOWN;
        try {
            return ConsentStatus.valueOf(stored);
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    public synchronized void setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
        preferences().edit().putBoolean(UNDER_AGE_KEY, underAgeOfConsent).apply();
    }

    public synchronized boolean isTaggedForUnderAgeOfConsent() {
        return preferences().getBoolean(UNDER_AGE_KEY, false);
    }

    public synchronized void reset() {
        preferences().edit().clear().apply();
    }

    private String getHashedDeviceId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "emulator";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(androidId.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            return hex.toString().toUpperCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
