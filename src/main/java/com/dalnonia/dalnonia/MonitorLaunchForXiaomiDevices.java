/*
 * Helps MIUI users reach the system permission editor for this app. scheduleMiuiCheck clears
 * permissionEditorShown and schedules MiuiPermissionCheckTask two seconds later. That task posts
 * notification 9997 unless the flag was set in the meantime, which
 * MediaProjectionPermissionActivity does in its onCreate. The notification opens this activity,
 * which cancels the notification, launches MIUI's permission editor for this package and finishes.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.NotificationHelper;
import app.overlay.TimerService;

import java.lang.reflect.Method;
import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * On MIUI devices, shows a notification after a delay unless the permission screen was opened
 * meanwhile. The notification leads to MIUI's permission editor for this app.
 */
public class MonitorLaunchForXiaomiDevices extends BaseScreenActivity {
  public static final String TAG = MonitorLaunchForXiaomiDevices.class.getSimpleName();
  /**
   * Shared across threads: cleared when a check is scheduled, set by
   * MediaProjectionPermissionActivity, and read by the timer task.
   */
  public static final AtomicBoolean permissionEditorShown = new AtomicBoolean(false);

  @Override
  public String getScreenName() {
    return TAG;
  }

  public static void scheduleMiuiCheck(Context context) {
    if (!AppUtils.isXiaomiDevice()) {
      return;
    }

    boolean isMiui = false;
    try {
      // SystemProperties is reached through reflection. A non-empty ro.miui.ui.version.code counts
      // as MIUI, and any failure leaves isMiui false.
      Class<?> systemProperties = Class.forName("android.os.SystemProperties");

      Method getString = systemProperties.getMethod("get", String.class);
      String property = (String) getString.invoke(systemProperties,
          "ro.miui.ui.version.code");
      isMiui = property != null && !property.isEmpty();
    } catch (Exception e) {
      // Ignore.
    }

    if (isMiui) {
      permissionEditorShown.set(false);
      TimerService.timer.schedule(
          new MiuiPermissionCheckTask(context), MIUI_CHECK_DELAY_MS);
    }
  }

  private static final long MIUI_CHECK_DELAY_MS = 2000;

  public static final class MiuiPermissionCheckTask extends TimerTask {
    public final WeakReference<Context> contextRef;

    public MiuiPermissionCheckTask(Context context) {
      this.contextRef = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    public void run() {
      Context context = contextRef.get();
      // The task does nothing if the context was collected or the permission screen appeared
      // during the two-second wait.
      if (context == null || permissionEditorShown.get() || !AppUtils.isXiaomiDevice()) {
        return;
      }

      try {
        Intent intent = new Intent(context, MonitorLaunchForXiaomiDevices.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationHelper.showNotification(context, 9997, intent, intent,
            R.string.xiaomi_not_popup_title, R.string.xiaomi_not_popup_desc);
      } catch (Exception e) {
        // Ignore.
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Removes the notification that led here before opening the editor.
    NotificationHelper.cancelNotification(this, 9997);
    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
    intent.setClassName(
        "com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
    intent.putExtra("extra_pkgname", getPackageName());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    finish();
  }
}
