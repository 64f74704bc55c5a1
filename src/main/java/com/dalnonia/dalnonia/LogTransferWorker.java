/*
 * Reads the stored log rows from DataContentProvider and packs them, with device details, into a
 * LoggingProto$LogEntries message. LogSendTask uploads that message on a low-priority thread and,
 * if the upload succeeds, deletes rows using the newest timestamp sent. scheduleUpload enqueues
 * this worker as unique work five minutes out, with a connected network required; doWork then
 * calls sendLogs. uploadLock guards uploadInProgress and the deletes. The flag stays set from the
 * moment rows are read until LogSendTask ends, so overlapping sendLogs calls return early.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.overlay.AnalyticsUploader;
import app.overlay.Preferences;
import app.overlay.AppUtils;
import app.overlay.CrashLogger;
import app.overlay.DeviceIdProvider;
import app.overlay.BackgroundTask;
import app.overlay.TaskRunner;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends the stored log entries to the server in the background and deletes them once they were
 * accepted.
 */
public class LogTransferWorker extends Worker {

  public static String getLogTag() {
    return "LogTransferWorker";
  }

  public static final Lock uploadLock = new ReentrantLock();
  /**
   * Set by sendLogs before reading rows. It is cleared when there is nothing to send, or by
   * LogSendTask after its attempt, and is always changed while holding uploadLock.
   */
  public static boolean uploadInProgress = false;

  // Deletes the stored logs, passing the timestamp as the selection.
  public static void deleteLogsBefore(Context context, long timestamp)  {
    try {
      // The lock is reentrant, so sendLogs can call this while already holding it.
      uploadLock.lock();
      context.getContentResolver().delete(DataContentProvider.LOGGING_URI,
          String.valueOf(timestamp), null);
    } finally {
      uploadLock.unlock();
    }
  }

  public static void scheduleUpload(Context context) {
    // Calls from any other process of the app return without scheduling.
    if (!AppUtils.isMainProcess()) {
      return;
    }

    try {
      Constraints constraints = new Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED).build();

      OneTimeWorkRequest request =
          new OneTimeWorkRequest.Builder(LogTransferWorker.class)
              .setInitialDelay(5, TimeUnit.MINUTES)
              .setConstraints(constraints)
              .build();

      // REPLACE cancels a pending request and restarts the five-minute delay, so a burst of calls
      // leads to one run.
      WorkManager.getInstance(context).enqueueUniqueWork(
          "uploadLogsWorker", ExistingWorkPolicy.REPLACE, request);
    } catch (Exception e) {
      // Do nothing.
    }
  }

  public static void sendLogs(Context context) {
    try {
      uploadLock.lock();
      // With analytics off, rows are deleted up to the current time instead of being sent.
      if (!Preferences.isAnalytics(context)) {
        deleteLogsBefore(context, System.currentTimeMillis());
        return;
      }

      if (uploadInProgress) {
        return;
      }
      uploadInProgress = true;

      try (
        Cursor cursor = context.getContentResolver().query(
            DataContentProvider.LOGGING_URI, null, null, null, null)) {
        // Nothing to send: the flag is cleared so that later calls can upload.
        if (cursor == null || cursor.getColumnCount() == 0 || cursor.getCount() == 0) {
          uploadInProgress = false;
          return;
        }

        // Column names are collected but not used further.
        StringBuilder columns = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          columns.append(cursor.getColumnName(i));
          columns.append(",");
        }

        LoggingProto$LogEntries.Builder logEntries = LoggingProto$LogEntries.newBuilder()
            .setId(DeviceIdProvider.getDeviceId(context))
            .setManufacturer(Build.MANUFACTURER.toLowerCase())
            .setModel(Build.MODEL)
            .setDevice(Build.DEVICE)
            .setSdk(Build.VERSION.SDK_INT);

        long maxTime = 0;

        // maxTime becomes the largest ts among the rows, for example 250 for rows at 100, 250 and
        // 180. It is passed on as the deletion bound.
        for (int i = 0; i < cursor.getCount(); i++) {
          LoggingProto$LogEntry.Builder entry = LoggingProto$LogEntry.newBuilder();
          cursor.moveToPosition(i);
          long timestamp = cursor.getLong(cursor.getColumnIndex("ts"));
          maxTime = Math.max(maxTime, timestamp);
          entry
              .setTimestamp(timestamp)
              .setLanguage(cursor.getString(cursor.getColumnIndex("lg")))
              .setAppVersion(cursor.getInt(cursor.getColumnIndex("v")))
              .setFontScale(cursor.getFloat(cursor.getColumnIndex("fs")))
              .setScaledDensity(cursor.getFloat(cursor.getColumnIndex("sd")))
              .setHasPermanentKeys(
                  cursor.getInt(cursor.getColumnIndex("pb")) == 1)
              .setEvent(cursor.getString(cursor.getColumnIndex("e")));

          // The d column may be absent or hold null, so both cases are checked before it is copied
          // into the entry.
          int debugColIx = cursor.getColumnIndex("d");
          if (debugColIx != -1) {
            byte[] debugInfoContent = cursor.getBlob(debugColIx);
            if (debugInfoContent != null) {
              entry.setDebug(ByteString.copyFrom(debugInfoContent));
            }
          }

          logEntries.addLogEntry(entry.build());
        }

        // The upload runs on another thread. The lock is released when this method returns, but
        // uploadInProgress stays true until that task clears it.
        TaskRunner.executeOnLowPriority(new LogSendTask(context, logEntries.build(), maxTime));
      } catch (Exception e) {
        CrashLogger.logException(
            e, "LogTransferWorker", "sendLogsToServerAnyThread", null);
      }
    } finally {
      uploadLock.unlock();
    }
  }

  @Override
  public Result doWork() {
    try {
      // Failures while querying or packing rows are caught inside sendLogs, so those cases still
      // return success.
      sendLogs(getApplicationContext());
      return Result.success();
    } catch (Exception e) {
      return Result.failure();
    }
  }

  public LogTransferWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  public static final class LogSendTask extends BackgroundTask<Void, Void, Void> {
    /**
     * Holds the application context weakly. If it has been collected, the task returns without
     * sending.
     */
    public final WeakReference<Context> contextRef;
    public final LoggingProto$LogEntries entries;
    public final long maxTimestamp;

    @Override
    public Void processInBackground(Void[] unused) {
      Context context = contextRef.get();
      if (context == null) {
        return null;
      }
      if (AppUtils.isNetworkConnected(context)) {
        try {
          if (AnalyticsUploader.uploadLogEntries(context, entries)) {
            // Rows are deleted only when the upload returns true. On false or an IOException they
            // remain for the next run.
            deleteLogsBefore(context, maxTimestamp);
          }
        } catch (IOException e) {
          getLogTag();
        } finally {
          // The flag is cleared after every upload attempt, so a later sendLogs can try again.
          uploadLock.lock();
          uploadInProgress = false;
          uploadLock.unlock();
        }
      } else {
        // Without a network connection nothing is sent; the flag is cleared for the next try.
        getLogTag();
        uploadLock.lock();
        uploadInProgress = false;
        uploadLock.unlock();
      }
      return null;
    }

    public LogSendTask(Context context, LoggingProto$LogEntries entries, long maxTimestamp) {
      this.contextRef = new WeakReference<>(context.getApplicationContext());
      this.entries = entries;
      this.maxTimestamp = maxTimestamp;
    }
  }
}
