/*
 * Records app events in two places: a local log store reached through DataContentProvider, and
 * Firebase Analytics. Most helpers build a prefixed event name such as "ads:", "dbg:" or "exp:"
 * and pass it to log. log fills a LogEntry with the locale, country code, display settings and the
 * stored permanent-keys flag, stores it, then asks LogTransferScheduler to schedule a transfer.
 * logCrash and the NoContext helpers use appContext, so init must run first; until then log
 * returns early on the null context. The level, tutorial, promotion and click helpers check
 * consent before calling Firebase, but sendSelectContent does not check it itself.
 */
package app.overlay;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.LoggingProto$DebugInfo;

import java.util.Locale;

public class Analytics {

    /**
     * One row handed to DataContentProvider.addLogEntry. info holds the serialized DebugInfo bytes
     * or null, and installId is filled with a country code and is never left null.
     */
    public static class LogEntry {
        public long timestamp;
        public String language;
        public String name;
        public String installId;
        public byte[] info;
        public float fontScale;
        public float densityDpi;
        public boolean hasPermanentKeys;
    }

    /**
     * Set by init to the application context rather than the context passed in, so this static
     * field keeps no activity reachable.
     */
    public static Context appContext = null;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setPermanentKeys(Context context, boolean yes) {
        Preferences.setHasPermanentKeys(context, yes);
    }

    public static void log(
            Context context,
            String name,
            LoggingProto$DebugInfo info) {
        // Nothing is logged when there is no context, when CrashLogger.loggingEnabled is set, or
        // when the user opted out.
        if (context == null) {
            return;
        }
        if (!CrashLogger.loggingEnabled && !isOptedOut(context)) {
            LogEntry entry = new LogEntry();
            entry.timestamp = System.currentTimeMillis();
            entry.language = Locale.getDefault().getLanguage();
            // The country code comes from AppUtils first and from CountryDetector only when that
            // returns null. If both return null, the field becomes an empty string.
            String cc = AppUtils.getCountryCode(context);
            if (cc == null) {
                cc = CountryDetector.getCountryCode(context);
            }
            entry.installId = cc;
            if (entry.installId == null) {
                entry.installId = "";
            }
            entry.fontScale = context.getResources().getConfiguration().fontScale;
            entry.densityDpi = context.getResources().getConfiguration().densityDpi;
            // The flag is stored as text. A missing value, or anything Boolean.parseBoolean does
            // not read as "true" (case ignored), yields false.
            String hasPermanentKeys = Preferences.getPref(
                    context,
                    "hasPermanentKeys");
            entry.hasPermanentKeys =
                    hasPermanentKeys != null && Boolean.parseBoolean(hasPermanentKeys);
            entry.name = name;
            if (info == null) {
                entry.info = null;
            } else {
                entry.info = info.toByteArray();
            }

            try {
                // The entry is stored before the tutorial check runs. Any exception here or below,
                // including a malformed "time_tutorial_end" value rejected by Long.parseLong, is
                // caught, so scheduling is skipped after the entry has already been written.
                DataContentProvider.addLogEntry(context.getContentResolver(), entry);
                boolean inTutorial = Preferences.isInTutorial(context);
                if (!inTutorial) {
                    String tutorialEnded = Preferences.getPref(context, "time_tutorial_end");
                    // A missing end time gives Long.MAX_VALUE, which never falls inside the
                    // window. Otherwise the user still counts as in the tutorial for ttcuuas
                    // seconds after it ended: with ttcuuas 600 and an end 300000 ms ago, 300000 <
                    // 600000 gives true.
                    long tutorialEndedAgo = tutorialEnded == null ? Long.MAX_VALUE :
                            System.currentTimeMillis() - Long.parseLong(tutorialEnded);
                    inTutorial = tutorialEndedAgo < RemoteConfigManager.ttcuuas.get() * 1000;
                }
                // logTutorialBegin produces the first of these exact names. Either name sets the
                // scheduler's third argument.
                final boolean tutorialStart = "tutorial begin".equals(name);
                final boolean tutorialEnd = "tutorial complete".equals(name);
                LogTransferScheduler.scheduleLogTransfer(context, inTutorial, tutorialStart || tutorialEnd);
            } catch (Exception e) {
                // Logging failures are ignored.
            }
        }
    }

    public static void logCrash(
            Throwable t,
            String location,
            String text) {
        LoggingProto$DebugInfo.Builder builder = LoggingProto$DebugInfo.newBuilder();
        String exceptionString = t.toString();
        // Caps the exception text at 5000 characters before it goes into the DebugInfo proto.
        if (exceptionString.length() > 5000) {
            exceptionString = exceptionString.substring(0, 5000);
        }
        builder.setException(exceptionString);
        // There is no separator before "text=", so location "boot" and text "x" give
        // "crash:boottext=x".
        String name = "crash:"
                + location
                + "text="
                + text;
        // Uses appContext, so a crash logged before init is dropped by the null check in log.
        log(appContext, name, builder.build());
    }

    public static void logDebug(
            Context context,
            String name) {
        log(context, "dbg:" + name, null);
    }

    public static void logDebugNoContext(String str) {
        logDebug(appContext, str);
    }

    public static void logAds(
            Context context,
            String name) {
        log(context, "ads:" + name, null);
    }

    public static void logExperiment(
            Context context,
            String expId,
            boolean enabled) {
        // For example, expId "new_ui" with enabled true gives "exp:new_ui:enabled".
        log(
                context,
                "exp:" + expId + ":" + (enabled ? "enabled" : "disabled"),
                null);
    }

    public static void logAdsNoContext(
            String name) {
        log(appContext, "ads:" + name, null);
    }

    public static void logValue(
            Context context,
            String key,
            String value) {
        // For example, key "theme" and value "dark" give "value:theme-dark".
        log(context, "value:" + key + "-" + value, null);
    }

    public static void logEdge(
            Context context,
            String name) {
        log(context, "edge:" + name, null);
    }

    public static void logLegacyScreenshots(Context context, int count) {
        log(context, "legacy screenshots: " + count, null);
    }

    public static void logLevelStart(
            Context context,
            String level) {
        // The opt-out is checked here as well as in log because the Firebase event below would
        // otherwise still be sent.
        if (isOptedOut(context)) {
            return;
        }
        log(context, "ss: " + level, null);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, level);
        FirebaseAnalytics.getInstance(context.getApplicationContext())
                .logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    public static void logSelectContent(
            Context context,
            String id,
            String name,
            String type) {
        if (isOptedOut(context)) {
            return;
        }
        sendSelectContent(context, id, name, type);
    }

    public static void logLevelEnd(
            Context context,
            String level) {
        if (isOptedOut(context)) {
            return;
        }
        log(context, "se: " + level, null);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, level);
        FirebaseAnalytics.getInstance(context.getApplicationContext())
                .logEvent(FirebaseAnalytics.Event.LEVEL_END, bundle);
    }

    public static void logTutorialBegin(
            Context context) {
        if (isOptedOut(context)) {
            return;
        }
        // Firebase is called before the local entry here, the reverse of the level helpers. The
        // local name "tutorial begin" makes log pass the tutorial flag to the scheduler.
        FirebaseAnalytics.getInstance(context.getApplicationContext())
                .logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, null);
        log(context, "tutorial begin", null);
    }

    public static void logAnalyticsClick(Context context, String n) {
        // Unlike the other consent-checking helpers, this one returns early on a null context.
        if (context == null) {
            return;
        }
        if (isOptedOut(context)) {
            return;
        }
        String id = "an:click";
        sendSelectContent(context, id, n, "*");
    }

    public static void logPromoImpression(Context context) {
        if (isOptedOut(context)) {
            return;
        }
        FirebaseAnalytics.getInstance(context.getApplicationContext())
                .logEvent("view_promotion", null);
    }

    public static void logPromoOpened(Context context) {
        if (isOptedOut(context)) {
            return;
        }
        FirebaseAnalytics.getInstance(context.getApplicationContext())
                .logEvent("select_promotion", null);
    }

    public static void logNotDismissed(
            Context context,
            String name) {
        log(context, "notDism:" + name, null);
    }

    public static void setConsent(
            Context context,
            boolean consent) {
        // The preference is written before Firebase collection is toggled; isOptedOut, and through
        // it log, reads only that preference.
        Preferences.setAnalytics(context, consent);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        analytics.setAnalyticsCollectionEnabled(consent);
    }

    public static boolean isOptedOut(
            Context context) {
        // Opted out means the analytics preference is false. Every consent check in this class
        // goes through here.
        return !Preferences.isAnalytics(context);
    }

    public static void sendSelectContent(
            Context context,
            String id,
            String name,
            String type) {
        // Consent is not checked here, but log still drops the local entry when the user is opted
        // out. For example, logAnalyticsClick with n "share" sends id "an:click" and type "*", and
        // logs "sc id = an:click n = share".
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        FirebaseAnalytics.getInstance(context.getApplicationContext())
                .logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        String logEntryName = "sc id = " + id + " n = " + name;
        log(context, logEntryName, null);
    }
}
