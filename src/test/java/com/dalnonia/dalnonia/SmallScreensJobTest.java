/*
 * Checks two small screens. The rating test serves a PNG from a local HttpServer and gives its
 * address to FirebaseRemoteConfig as a local value. It triggers a remote config fetch and waits
 * until the picture file is written. It then opens the store rating intent and expects
 * HowToRateOnPlayStoreActivity two seconds later, with a dialog showing that picture. The
 * permission test starts RequestPermissionsActivity for the camera permission and expects a denial
 * to end it with RESULT_CANCELED and a grant with RESULT_OK.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import app.overlay.AppUtils;
import app.overlay.Preferences;
import app.overlay.RemoteConfigManager;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Small screens: the how-to-rate screen after the store opens, and RequestPermissionsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rateScreenOpensAfterTheStoreIntent() throws Exception {
        // PREFS_CACHE is static, so its maps and loaded flag are reset to make the provider set up
        // below start without values cached by an earlier test.
        DataContentProvider.PREFS_CACHE.normalPrefs.clear();
        DataContentProvider.PREFS_CACHE.ephemeralPrefs.clear();
        DataContentProvider.PREFS_CACHE.isLoaded = false;
        // The providers are registered by hand under their authorities, since this test does not
        // have them installed at startup.
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dalnonia.dalnonia.firebaseinitprovider");
        Preferences.setAgreedTermsAndPrivacy(app);

        // The "how to rate" picture comes from the resource address, a server on 127.0.0.1.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG is enough, because the test only checks that the dialog's image view gets a
        // drawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // when the config value is written.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same PNG, with status 200 and its exact length as the content
        // length.
        server.createContext("/", exchange -> {
            byte[] body = png.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            File values = File.createTempFile("remote-config", ".properties");
            try (FileWriter writer = new FileWriter(values)) {
                // The key bufap is set to the server's base address, from which how_to_rate.png is
                // expected to be fetched.
                writer.write("bufap=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
            }
            // The property names the file of local values, and reset is called after it is set so
            // the instance does not keep values from before.
            System.setProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY, values.getPath());
            FirebaseRemoteConfig.getInstance().reset();
            // The remote config update fetches the picture ahead of time.
            RemoteConfigManager.triggerFetch(app);
            File picture = AppUtils.getCacheFile(app, "how_to_rate.png");
            // Waits until the cached file has content; the server stays up until then and is
            // stopped only in the finally block.
            AdsRemovalJobTest.idleUntil(() -> picture.length() > 0);
        } finally {
            // The server is stopped and the property cleared even when the wait fails, so later
            // tests see neither.
            server.stop(0);
            System.clearProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY);
        }

        AppUtils.openPlayStoreRating(app);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is started first and addresses this package through the market scheme.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // Two seconds later the instructions come up over the store.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(HowToRateOnPlayStoreActivity.class.getName(), rate.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(HowToRateOnPlayStoreActivity.class, rate).setup().get();
        // The latest dialog is the one the screen opened during setup, and its image view is
        // expected to hold the picture fetched above.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((ImageView) dialog.findViewById(R.id.how_to_rate_image)).getDrawable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the positive button, idling lets any posted dismissal run before the finishing
        // check.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deniedPermissionIsReturnedAsDenied() {
        // who 0 and who 7 are passed as given; the result code depends only on the grant.
        Activity denied = requestCamera(0);
        // Request code 1001, the code requestCamera checked, comes back with the denial, and the
        // screen finishes with RESULT_CANCELED.
        denied.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());

        Activity granted = requestCamera(7);
        granted.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(granted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
    }

    /** Starts the screen as a caller would, for the camera permission; the system shows its prompt. */
    private Activity requestCamera(int who) {
        Bundle args = new Bundle();
        args.putString("permission", Manifest.permission.CAMERA);
        args.putInt("who", who);
        Intent intent = new Intent(app, RequestPermissionsActivity.class).putExtra("bundle", args);
        // setup runs onCreate, where the screen asks for the permission at once; the shadow
        // records the request instead of showing a prompt.
        Activity activity = Robolectric.buildActivity(RequestPermissionsActivity.class, intent).setup().get();
        // The request must use code 1001 and exactly the one permission passed under the bundle's
        // permission key.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        return activity;
    }
}
