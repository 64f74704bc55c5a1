/*
 * Exercises the analytics log pipeline end to end. Entries written through Analytics land in the
 * provider's log table, and the uploader is queued as unique work. Running that worker posts the
 * entries as a protobuf to a local server and then removes them. Setup starts a fresh data-layer
 * process, points RemoteConfigManager's server address at the local server, installs a new
 * WorkManager delegate and creates the device id first. Teardown undoes these so the next test
 * sees the saved address and no delegate. Writes and uploads finish off the test thread, so tests
 * poll with await.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;


import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.overlay.DataLayerProcess;
import app.overlay.Analytics;
import app.overlay.DeviceIdProvider;
import app.overlay.RemoteConfigManager;
import app.server.AppServerReplacement;

/**
 * Analytics.log -> provider "logging" (table log) -> scheduleLogUploader -> LogTransferWorker
 * (WorkManager unique work) -> AnalyticsUploader -> the app's server (its replacement on 127.0.0.1,
 * whose address comes through the remote config flag dalnonia_server_address).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsLogUploadJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AppServerReplacement server;
    /**
     * serverAddress is static and shared across tests, so the value in place before the test is
     * kept here and restored in teardown.
     */
    private String savedServerAddress;

    @Before
    public void pointTheAppAtTheServerReplacement() throws IOException {
        // A new process, as Android starts it (see DataLayerProcess).
        DataLayerProcess.start(false);
        // 0 is passed as the port; the address actually in use is read back with address().
        server = new AppServerReplacement(0);
        // The app reads the server's address from the remote config flag dalnonia_server_address.
        savedServerAddress = RemoteConfigManager.serverAddress.getAndSet(server.address());
        // WorkManager as WorkManagerTestInitHelper sets it up (work-testing is not served): a fresh
        // instance for this test's application, configured by the application.
        Configuration configuration = ((Configuration.Provider) context).getWorkManagerConfiguration();
        // As the delegate, this instance is what WorkManager.getInstance returns for the rest of
        // the test. Its task executor comes from the application's own configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // The device id is made (and its first-run log entry written) before the entries under test.
        DeviceIdProvider.getDeviceId(context);
    }

    @After
    public void stopServer() {
        // Removing the delegate leaves the next test to install its own WorkManager instance.
        WorkManagerImpl.setDelegate(null);
        server.close();
        RemoteConfigManager.serverAddress.set(savedServerAddress);
    }

    @Test
    public void logEntriesAreUploadedByTheWorkerAndThenDeleted() throws Exception {
        // Both calls store their event; the debug entry is stored with a dbg: prefix, as the
        // awaited values show.
        Analytics.log(context, "capture saved", null);
        Analytics.logDebug(context, "second event");
        await(() -> storedEvents().contains("capture saved") && storedEvents().contains("dbg:second event"));

        // Logging enqueues the uploader under the unique name uploadLogsWorker. A single ENQUEUED
        // entry shows that two log calls did not add a second work item.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("uploadLogsWorker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // The worker is run directly instead of waiting on WorkManager, so the upload happens
        // inside the test.
        assertEquals(ListenableWorker.Result.success(), runUploadWorker());
        await(() -> server.bodies("/log").size() == 1);
        // The body is a LogEntries message whose id is the device id and whose entries carry the
        // event strings.
        LoggingProto$LogEntries sent = LoggingProto$LogEntries.parseFrom(server.bodies("/log").get(0));
        assertEquals(DeviceIdProvider.getDeviceId(context), sent.getId());
        List<String> sentEvents = new ArrayList<>();
        for (LoggingProto$LogEntry entry : sent.getLogEntryList()) {
            sentEvents.add(entry.getEvent());
        }
        assertTrue(sentEvents.contains("capture saved"));
        assertTrue(sentEvents.contains("dbg:second event"));
        // Once they are sent, both entries must leave the table.
        await(() -> !storedEvents().contains("capture saved") && !storedEvents().contains("dbg:second event"));
    }

    @Test
    public void entriesAreDeletedWithoutUploadWhenAnalyticsIsOff() throws Exception {
        Analytics.log(context, "before opt-out", null);
        await(() -> storedEvents().contains("before opt-out"));
        // With consent withdrawn, the next worker run empties the table and sends nothing to /log.
        Analytics.setConsent(context, false);

        assertEquals(ListenableWorker.Result.success(), runUploadWorker());
        assertTrue(storedEvents().isEmpty());
        Analytics.log(context, "after opt-out", null);
        // A fixed 300 ms pause gives any asynchronous write time to land before checking that none
        // happened.
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertTrue("nothing is logged once the user opted out", storedEvents().isEmpty());
        assertTrue(server.bodies("/log").isEmpty());
    }

    @Test
    public void aRunOverAnEmptyLogDoesNotBlockTheNextUpload() throws Exception {
        // Deletes through the provider, with the current time in milliseconds as the selection
        // string, so the worker then runs over an empty log.
        context.getContentResolver().delete(DataContentProvider.LOGGING_URI,
                String.valueOf(System.currentTimeMillis()), null);
        // The empty run must still succeed. The later upload reaching the server shows that it
        // left the uploader able to send.
        assertEquals(ListenableWorker.Result.success(), runUploadWorker());

        Analytics.log(context, "later event", null);
        await(() -> storedEvents().contains("later event"));
        runUploadWorker();
        await(() -> server.bodies("/log").size() == 1);
    }

    /** Creates the worker as WorkManager does (default WorkerFactory) and runs it. */
    private ListenableWorker.Result runUploadWorker() {
        WorkerFactory factory = WorkerFactory.getDefaultWorkerFactory();
        // Empty input data, a run attempt count of 1 and a single-thread background executor. The
        // factory passed is the same one used to create the worker.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.singletonList(LogTransferWorker.class.getName()), new WorkerParameters.RuntimeExtras(),
                1, Executors.newSingleThreadExecutor(), null, factory, null, null);
        ListenableWorker worker = factory.createWorkerWithDefaultFallback(context,
                LogTransferWorker.class.getName(), parameters);
        // doWork runs synchronously on the test thread; the cast holds because LogTransferWorker
        // is created as a plain Worker.
        return ((Worker) worker).doWork();
    }

    /**
     * Collects column e of every row in the log table; it returns an empty list if the query gives
     * no cursor.
     */
    private List<String> storedEvents() {
        List<String> events = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(DataContentProvider.LOGGING_URI, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                events.add(cursor.getString(cursor.getColumnIndex("e")));
            }
        }
        return events;
    }

    /**
     * Idles the main looper and sleeps 20 ms per retry, failing after 500 retries (about 10 s plus
     * idling). An interrupt becomes an AssertionError because BooleanSupplier cannot throw.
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
