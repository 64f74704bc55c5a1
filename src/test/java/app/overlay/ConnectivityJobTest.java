/*
 * Simulates going offline and back online to check that a log transfer requested without network
 * waits as one pending ConnectivityReceiver callback, ignores a connectivity broadcast without
 * extras, and runs once a broadcast with EXTRA_NO_CONNECTIVITY false arrives. The transfer is
 * checked by a single body reaching the local server at /log and by the queued debug entry leaving
 * the logging table.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalnonia.dalnonia.DataContentProvider;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.server.AppServerReplacement;

/**
 * ConnectivityReceiver (declared in the manifest for CONNECTIVITY_CHANGE) runs the work queued
 * with runWhenNetworkReady once the network is back: here an immediate log transfer
 * (LogTransferScheduler) that was requested while offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private AppServerReplacement server;
    private String savedServerAddress;

    @Before
    public void startProcess() throws IOException {
        // A new process, as Android starts it (see DataLayerProcess).
        DataLayerProcess.start(false);
        // The pending callback list is static, so it is emptied to make the size checks count only
        // this test's callback.
        ConnectivityReceiver.pendingCallbacks.clear();
        // A fresh local server per test; its address replaces the remote server address until the
        // test ends.
        server = new AppServerReplacement(0);
        savedServerAddress = RemoteConfigManager.serverAddress.getAndSet(server.address());
        // Fetched before the transfer, so the device id already exists when the transfer runs.
        DeviceIdProvider.getDeviceId(context);
    }

    @After
    public void stopServer() {
        server.close();
        RemoteConfigManager.serverAddress.set(savedServerAddress);
    }

    /**
     * Replaces the active network with a Wi-Fi entry whose detailed state matches: CONNECTED for
     * connected, DISCONNECTED for anything else.
     */
    private void setNetwork(NetworkInfo.State state) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void transferRequestedOfflineRunsWhenTheConnectivityBroadcastArrives() {
        Analytics.logDebug(context, "queued while offline");
        // Logging is asynchronous, so the entry must be in the table before the transfer is
        // requested.
        await(() -> logHas("dbg:queued while offline"));
        setNetwork(NetworkInfo.State.DISCONNECTED);

        // Requested while disconnected, so it must be parked as exactly one callback instead of
        // sending.
        LogTransferScheduler.scheduleLogTransfer(context, false, true);
        await(() -> ConnectivityReceiver.pendingCallbacks.size() == 1);
        assertFalse(ConnectivityReceiver.isNetworkAvailable());

        setNetwork(NetworkInfo.State.CONNECTED);
        // A broadcast without extras is ignored.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ConnectivityReceiver.pendingCallbacks.size());

        // An explicit false for EXTRA_NO_CONNECTIVITY is the signal that runs and clears the
        // queued callback.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        ShadowLooper.idleMainLooper();
        assertTrue(ConnectivityReceiver.pendingCallbacks.isEmpty());
        assertTrue(ConnectivityReceiver.isNetworkAvailable());
        // Exactly one body reached /log, so the transfer ran once.
        await(() -> server.bodies("/log").size() == 1);
        // After the upload the entry is removed from the logging table.
        await(() -> !logHas("dbg:queued while offline"));
    }

    private boolean logHas(String event) {
        try (android.database.Cursor cursor = context.getContentResolver().query(
                DataContentProvider.LOGGING_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (event.equals(cursor.getString(cursor.getColumnIndex("e")))) return true;
            }
        }
        return false;
    }

    /**
     * Polls the condition, draining the main looper and sleeping 20 ms between tries, and fails
     * after about 500 tries, roughly ten seconds.
     */
    private static void await(BooleanSupplier condition) {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertFalse("timed out", tries > 500);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
