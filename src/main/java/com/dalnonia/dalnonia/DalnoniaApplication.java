/*
 * Application subclass that records, at creation, whether it runs in the main process, and then
 * initializes analytics, crash logging and a remote-config fetch, in that order. It also supplies
 * WorkManager's configuration when WorkManager asks for it, using default settings.
 */
package com.dalnonia.dalnonia;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.CrashLogger;
import app.overlay.RemoteConfigManager;

/** The application: knows whether it runs in the main process and starts the app-wide services. */
public class DalnoniaApplication extends Application implements Configuration.Provider {
    /** True in the app's main process (the one named after the package). */
    public static boolean isMainProcess = true;
    /** When set, configuration changes forwarded through the provider are not applied. */
    public static boolean configUpdatesDisabled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Computed before the services start, so they can read the static flag. Until then the
        // flag holds its default of true.
        isMainProcess = isMainProcess(this);
        Analytics.init(this);
        CrashLogger.init();
        RemoteConfigManager.triggerFetch(this);
    }

    /**
     * WorkManager is initialized on demand with this configuration (the log upload worker). Its
     * queue lives in SQL, so AppUtils.isMainProcess reports a use from another process.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        AppUtils.isMainProcess();
        return new Configuration.Builder().build();
    }

    public static boolean isMainProcess(Context context) {
        // A process whose name cannot be found (as under Robolectric) counts as the main process.
        String processName = AppUtils.getCurrentProcessName(context);
        // Example: package com.dalnonia.dalnonia running in a process named
        // com.dalnonia.dalnonia:remote gives false.
        return processName == null || context.getPackageName().equals(processName);
    }

    /**
     * Gives the same result as isMainProcess(Context) by computing it again, not by reading the
     * static flag.
     */
    public static boolean isInMainProcess(Context context) {
        return isMainProcess(context);
    }
}
