/*
 * Runs as a voice interaction service and keeps flags stored through Preferences in step with its
 * lifecycle. onCreate and onDestroy set and clear the assist-running flag. onShutdown clears the
 * assistant setting when AppUtils.isAssistantSelf is false, and onBind can store conf_as_assistant
 * as true.
 */
package com.dalnonia.dalnonia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.voice.VoiceInteractionService;

import app.overlay.Preferences;
import app.overlay.AppUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DalnoniaService extends VoiceInteractionService {
  public static final String TAG = DalnoniaService.class.getSimpleName();

  @Override
  public void onCreate() {
    super.onCreate();

    // Preferences are touched only while the user is unlocked, and any exception is ignored so
    // that creation goes on.
    try {
      if (AppUtils.isUserUnlocked(this)) {
        Preferences.setAssistRunning(getApplicationContext(), true);
      }
    } catch (Exception e) {}
  }

  @Override
  public void onDestroy() {
    try {
      if (AppUtils.isUserUnlocked(this)) {
        Preferences.setAssistRunning(getApplicationContext(), false);
      }
    } catch (Exception e) {}

    super.onDestroy();
  }

  @Override
  public void onReady() {
    super.onReady();
  }

  @Override
  public void onShutdown() {
    super.onShutdown();
    if (AppUtils.isUserUnlocked(this)) {
      if (!AppUtils.isAssistantSelf(getApplicationContext())) {
        Preferences.setConfAsAssistant(getApplicationContext(), false);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  @Override
  public void showSession(Bundle args, int flags) {
    super.showSession(args, flags);
  }

  @Override
  public IBinder onBind(Intent intent) {
    IBinder iBinder;

    // Below API 23 binding returns null and the preference step is skipped.
    if (Build.VERSION.SDK_INT < 23) {
      return null;
    } else {
      iBinder = super.onBind(intent);
    }

    try {
      if (AppUtils.isUserUnlocked(this)) {
        final Context ctx = getApplicationContext();
        // conf_as_assistant is written only when the stored flag and the active-service check are
        // not both true.
        if (!(Preferences.isConfAsAssistant(ctx) &&
          AppUtils.isAssistantServiceActive(ctx))) {
          Preferences.setSharedPrefValue(getApplicationContext(), "conf_as_assistant", String.valueOf(true), false, false);
        }
      }
    } catch (Exception e) { }

    return iBinder;
  }

}
