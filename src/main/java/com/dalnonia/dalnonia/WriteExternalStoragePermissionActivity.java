/*
 * Requests the write-external-storage permission and turns the outcome into one of three stored
 * actions, each of which ends by finishing the screen. onCreate picks the actions from the boolean
 * extra set by start. If the permission is already held, it runs the granted action at once;
 * otherwise it hides the edge overlay and asks the system. onRequestPermissionsResult launches the
 * overlay again and routes the answer. When the extra is true, granting also starts recording on
 * the main thread through MainThreadRunnable.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.overlay.BaseScreenActivity;
import app.overlay.Preferences;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class WriteExternalStoragePermissionActivity extends BaseScreenActivity
{
    public static final String TAG = WriteExternalStoragePermissionActivity.class.getSimpleName();

    public boolean resultReceived = false;

    public long requestTime = 0L;

    public Runnable grantedAction = null;
    public Runnable deniedAction = null;
    public Runnable fallbackAction = null;

    @Override public String getScreenName()
    {
        return "MediaProjectionPermissionActivity";
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Runnable finish = this::finish;

        if (resultReceived)
        {
            finish();
            return;
        }

        // start writes this extra under the same key. If it is absent the value is false, and
        // granting only closes the screen.
        boolean startRecordingOnGrant = getIntent().getBooleanExtra("scscs", false);

        final Runnable granted = startRecordingOnGrant ? () -> {
                    new MainThreadRunnable(this).run();
                    finish();
                } : finish;
        final Runnable denied = finish;
        final Runnable fallback = finish;

        grantedAction = granted;
        deniedAction = denied;
        fallbackAction = fallback;

        // Stored so that the result handler can tell how quickly the answer came back.
        requestTime = System.currentTimeMillis();

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED)
        {
            granted.run();
        }
        else
        {
            ScreenshotCaptureService.hideEdge(this);

            // The result handler does not check request code 100 and reads only the first entry of
            // grantResults.
            ActivityCompat.requestPermissions(this, new String[]{permission}, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        ScreenshotCaptureService.launchEdgeOnce(this);

        resultReceived = true;

        new StringBuilder("onRequestPermissionsResult permissions.length = ").append(permissions.length)
                .append(" grantResults.length = ").append(grantResults.length)
                .append(" permissions[0] = ").append(permissions.length > 0 ? permissions[0] : "empty")
                .append(" grantResults[0] = ").append(grantResults.length > 0 ? grantResults[0] : "empty")
                .toString();

        // A denial within 300 ms of the request takes the fallback path. For example, a request at
        // t=1000 denied at t=1200 is a fallback, while a denial at t=1400 goes to the denied
        // branch. Both actions end in finish.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_DENIED &&
            (System.currentTimeMillis() - requestTime) < 300L)
        {
            Runnable run = fallbackAction;
            if (run != null)
                run.run();
            return;
        }
        else if (grantResults.length > 0 &&
                 grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Granting also turns on the organize-screenshots preference before the granted action
            // runs.
            Preferences.setOrganizeScreenshots(getApplicationContext(), true);
            Runnable run = grantedAction;
            if (run != null)
                run.run();
            return;
        }
        else if (grantResults.length > 0 &&
                 grantResults[0] == PackageManager.PERMISSION_DENIED)
        {
            Runnable run = deniedAction;
            if (run != null)
                run.run();
            return;
        }
    }

    public static final class MainThreadRunnable implements Runnable
    {
        public final WeakReference<Context> contextRef;
        public final Handler handler;

        public MainThreadRunnable(Context context)
        {
            // Only the application context is held, and only weakly, so the posted work does not
            // keep this activity alive.
            contextRef = new WeakReference<>(context.getApplicationContext());
            handler = new Handler(Looper.getMainLooper());
        }

        @Override public void run()
        {
            // Posting to the main looper defers the start of recording. When onCreate runs this on
            // the main thread, the granted lambda has already called finish by the time the posted
            // work runs.
            handler.post(() -> {
                Context context = contextRef.get();
                if (context != null)
                {
                    ScreenshotCaptureService.startRecording(context);
                }
            });
        }
    }

    public static void start(Context context, boolean startRecording)
    {
        Intent activity = new Intent(context, WriteExternalStoragePermissionActivity.class);
        if (!(context instanceof Activity))
        {
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.putExtra("scscs", startRecording);
        context.startActivity(activity);
    }
}
