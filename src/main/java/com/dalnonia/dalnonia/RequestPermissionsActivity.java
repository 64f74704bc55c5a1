package com.dalnonia.dalnonia;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Activity that requests the single permission passed in its intent bundle.
 */
public class RequestPermissionsActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = RequestPermissionsActivity.class.getSimpleName();

    public int requestId = 0;

    @Override
    public void onResume() {
        super.onResume();
        Intent i = getIntent();
        // A missing bundle gives no permission and request id 0, which leads to finishing at once.
        Bundle b = i.getBundleExtra("bundle");
        String permission = b == null ? null : b.getString("permission");
        requestId = b == null ? 0 : b.getInt("who");

        // Nothing to request when no permission is given or it is already granted.
        if (permission == null || ContextCompat.checkSelfPermission(this, permission) == PackageManager
                .PERMISSION_GRANTED) {
            // A null permission also ends up here, reported as granted.
            finishWithResult(requestId, new String[]{permission}, new int[]{PackageManager
                    .PERMISSION_GRANTED});
            return;
        }

        // Check the permission again
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        // Request the permission if it is not granted
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    1001);
        } else {
            finishWithResult(requestId, new String[]{permission}, new int[]{PackageManager
                    .PERMISSION_GRANTED});
        }
    }

    /**
     * Returns without finishing when either array is empty, so the activity stays open. Only a
     * granted permission gets RESULT_OK; a denial finishes with the default result (canceled).
     */
    public final void finishWithResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0 || grantResults.length == 0) return;
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent();
            setResult(RESULT_OK, i);
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        finishWithResult(requestId, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
