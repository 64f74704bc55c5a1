package com.dalnonia.dalnonia;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

/** The application: knows whether it runs in the main process and starts the app-wide services. */
public class DalnoniaApplication extends Application {
    /** True in the app's main process (the one named after the package). */
    public static boolean isMainProcess = true;
    /** When set, configuration changes forwarded through the provider are not applied. */
    public static boolean configUpdatesDisabled;

    @Override
    public void onCreate() {
        super.onCreate();
        isMainProcess = isMainProcess(this);
    }

    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) return context.getPackageName().equals(info.processName);
            }
        }
        return true;
    }

    public static boolean isInMainProcess(Context context) {
        return isMainProcess(context);
    }
}
