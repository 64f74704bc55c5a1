/*
 * Shows a one-button dialog whose layout tells the user nothing was recorded, and closes the
 * activity once that dialog is dismissed. relaunchSelf starts the screen through a PendingIntent
 * from any context. Each onResume builds and shows a fresh dialog, and dismissing it, by the OK
 * button or otherwise, ends in finish().
 */
package com.dalnonia.dalnonia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.CrashLogger;

public class VideoWasNotRecordedActivity extends BaseScreenActivity
{
    public static final String TAG = VideoWasNotRecordedActivity.class.getSimpleName();

    public static void relaunchSelf(Context context)
    {
        Intent intent = new Intent(context, VideoWasNotRecordedActivity.class);
        // The current time in milliseconds, cast to int, is the request code, so successive
        // launches usually get distinct PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, 0);

        try
        {
            pendingIntent.send();
        }
        catch (Exception err)
        {
            CrashLogger.logException(err, TAG, "ProcImg caught", null);
        }
    }

    @Override public String getScreenName()
    {
        return VideoWasNotRecordedActivity.class.getSimpleName();
    }

    @Override public void onResume()
    {
        super.onResume();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(R.layout.rec_was_not_pressed_so_nothing_recorded);
        dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        Dialog dialog = dialogBuilder.create();
        dialog.setOnDismissListener(dialog1 -> finish());

        AppUtils.showDialogSafe(dialog, null);
    }
}
