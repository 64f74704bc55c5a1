/*
 * Runs CloudBackup's Drive backup cycle in-process against two local HTTP replacements, one for
 * Drive and one for the app's server. Setup starts the data layer and points Firebase Remote
 * Config at a local properties file that carries the app server's address. It waits until
 * RemoteConfigManager has read those values, redirects CloudBackup to the Drive replacement,
 * reports wifi and turns the online preference on. Each test stores captures, signs in, attaches a
 * credential to a ProcessImageActivity and waits for a DoneCallback. It then asserts on the
 * requests and files the replacements recorded. Teardown puts CloudBackup's static fields and the
 * auth state back to their defaults.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import app.overlay.CloudBackup;
import app.overlay.DataLayerProcess;
import app.overlay.FileHelper;
import app.overlay.Preferences;
import app.overlay.RemoteConfigManager;
import app.overlay.ThumbnailCursor;
import app.server.AppServerReplacement;
import app.server.DriveReplacement;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The Drive backup cycle against a replacement Drive and the app's server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class})
public class CloudBackupJobTest {
    // The Drive replacement is built with this account and token, and signIn registers the same
    // token for the account, so the two match.
    private static final String EMAIL = "ann@example.com";
    private static final String DRIVE_TOKEN = "drive-token-ann";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServerReplacement appServer;
    private DriveReplacement drive;
    private File remoteValues;

    @Before
    public void startTheServersAndTurnBackupOn() throws Exception {
        // A new process, as Android starts it: the providers first, then the app.
        DataLayerProcess.start(true);
        // Both servers are given port 0 and are reached only through address(), never through a
        // fixed port.
        appServer = new AppServerReplacement(0);
        drive = new DriveReplacement(0, EMAIL, DRIVE_TOKEN);
        // Remote Config reads its values from this temporary file, named through a system
        // property; the minimum cloud version is set to 1.
        remoteValues = File.createTempFile("remote-config", ".properties");
        try (FileWriter writer = new FileWriter(remoteValues)) {
            writer.write("dalnonia_server_address=" + appServer.address() + "\n");
            writer.write("dalnonia_min_version_for_cloud=1\n");
        }
        System.setProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY, remoteValues.getPath());
        // Resetting the singleton drops values left by an earlier test before the fetch reads the
        // new file.
        FirebaseRemoteConfig.getInstance().reset();
        RemoteConfigManager.triggerFetch(app);
        // The fetch completes asynchronously, so the test polls until both values have reached
        // RemoteConfigManager before any cycle can use the server address.
        waitFor(() -> appServer.address().equals(RemoteConfigManager.serverAddress.get())
                && RemoteConfigManager.minVersionForCloud.get() == 1);
        // driveRootUrl is static, which is why stopTheServers puts it back to
        // Drive.DEFAULT_ROOT_URL.
        CloudBackup.driveRootUrl = drive.address();
        // With no connected network the cycle waits, as offlineTheCycleWaitsForTheNetwork shows,
        // so most tests start online.
        setWifi(true);
        // The user chose Drive backup in the settings.
        Preferences.setOnlinePref(app, true);
    }

    @After
    public void stopTheServers() {
        // Sign-out, the cleared token and the nulled static credential and key pair stop one
        // test's login or keys from reaching the next.
        FirebaseAuth.getInstance().signOut();
        GoogleAuthUtil.setTokenForTesting(EMAIL, null);
        CloudBackup.mCredential = null;
        CloudBackup.mKeyPair = null;
        CloudBackup.driveRootUrl = Drive.DEFAULT_ROOT_URL;
        drive.close();
        appServer.close();
        System.clearProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY);
        remoteValues.delete();
    }

    // Replaces the shadow ConnectivityManager's active network with a wifi NetworkInfo that is
    // either connected or disconnected.
    private void setWifi(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    // Polls every 20 ms for up to 30 s, idling the main looper each round so that work the
    // background cycle posts to the main thread runs; it fails with "timed out" once the deadline
    // passes.
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Signs in as the sign-in screen leaves it: a Firebase user and a Google account with a token. */
    private static void signIn() {
        GoogleAuthUtil.setTokenForTesting(EMAIL, DRIVE_TOKEN);
        FirebaseAuth.signInForTesting("uid-ann", EMAIL, "firebase-token-ann");
    }

    /** The credential ProcessImageActivity builds in onCreate and fills in attachGoogleAccount. */
    private GoogleAccountCredential credential() {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(app,
                Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
        credential.setBackOff(new ExponentialBackOff());
        credential.setSelectedAccount(new Account(EMAIL, "com.dalnonia.dalnonia"));
        return credential;
    }

    /** Attaches the account as the library does on resume, and waits for the cycle it starts. */
    private void attachAndRunCycle() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // get() without setup() builds the activity without running its lifecycle; it is handed
        // over only as the activity to attach.
        ProcessImageActivity library = Robolectric.buildActivity(ProcessImageActivity.class).get();
        CloudBackup.attachActivity(credential(), library);
        // The registered callback is the only completion signal, so waitFor blocks here until the
        // cycle ends.
        CloudBackup.registerCallback(app, new DoneCallback(done));
        waitFor(done::get);
    }

    /** A later cycle, as the app asks for one when its data changes (FileHelper.requestSync). */
    private void runNextCycle() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        CloudBackup.registerCallback(app, new DoneCallback(done));
        waitFor(done::get);
    }

    // Ignores success and reschedule and only records that a cycle ended, so each test judges the
    // outcome from the servers' records.
    static final class DoneCallback extends CloudBackup.BackupCallback {
        final AtomicBoolean done;

        DoneCallback(AtomicBoolean done) {
            this.done = done;
        }

        @Override
        public void onCycleDone(boolean success, boolean reschedule) {
            done.set(true);
        }
    }

    // Reads the Drive file id the provider stored for the row; it is null until the row has been
    // uploaded, which the offline test polls on.
    private String cloudId(long rowId) {
        return DataContentProvider.getCloudStorageId(app.getContentResolver(), rowId);
    }

    @Test
    public void twoCapturesAreUploadedOnceAndTheSecondCycleSendsNothingNew() throws Exception {
        long first = ReminderJobTest.storeCapture(app, Color.RED);
        long second = ReminderJobTest.storeCapture(app, Color.BLUE);
        signIn();

        attachAndRunCycle();

        // Each capture becomes one "dalnonia_" file from its own multipart POST, and both sit in
        // one folder named by dalnonia_drive_folder.
        assertEquals(2, drive.filesNamed("dalnonia_").size());
        assertEquals(2, drive.requests("POST", "/upload/drive/v3/files").size());
        assertNotNull(drive.files.get(cloudId(first)));
        assertNotNull(drive.files.get(cloudId(second)));
        assertEquals(1, drive.filesNamed(app.getString(R.string.dalnonia_drive_folder)).size());
        // The user's key pair was registered with the app's server.
        assertEquals(1, appServer.bodies("/gosuk").size());

        runNextCycle();

        // The request log is cumulative, so still two POSTs and no PATCH on the first file id
        // means the second cycle uploaded and updated nothing.
        assertEquals(2, drive.requests("POST", "/upload/drive/v3/files").size());
        assertEquals(0, drive.requests("PATCH", "/upload/drive/v3/files/" + cloudId(first)).size());
        assertEquals(2, drive.filesNamed("dalnonia_").size());
    }

    @Test
    public void captureDeletedLocallyIsDeletedOnDrive() throws Exception {
        long kept = ReminderJobTest.storeCapture(app, Color.RED);
        long deleted = ReminderJobTest.storeCapture(app, Color.BLUE);
        signIn();
        attachAndRunCycle();
        String deletedId = cloudId(deleted);
        assertNotNull(drive.files.get(deletedId));

        // The local delete is found on the next cycle and sent as a single Drive batch request,
        // leaving the kept file in place.
        DataContentProvider.deleteScreenshotEntry(app, deleted);
        runNextCycle();

        assertEquals(null, drive.files.get(deletedId));
        assertNotNull(drive.files.get(cloudId(kept)));
        assertEquals(1, drive.requests("POST", "/batch/drive/v3").size());
    }

    @Test
    public void fileAddedOnDriveByAnotherDeviceIsDownloadedIntoTheProvider() throws Exception {
        // The "other device's" file is built from a capture made here, then removed locally so
        // that only Drive holds it.
        signIn();
        // The other device's upload: a capture it made, in the form its backup writes to Drive.
        long made = ReminderJobTest.storeCapture(app, Color.GREEN);
        DataContentProvider.BasicThumbnailProperties properties =
                DataContentProvider.getBasicPropertiesForSelection(app, made).getProperties(app, 0);
        ScreenInfoProto$Image image =
                DataContentProvider.getThumbnailInfoById(app.getContentResolver(), made).getImage();
        File sent = File.createTempFile("upload", ".bin");
        try (FileOutputStream out = new FileOutputStream(sent)) {
            // writeFileInfo writes the bytes a backup uploads for this capture into sent and
            // returns true on success; the test uses them as the Drive file's content.
            assertTrue(new CloudBackup.BackupTask(app, credential()).writeFileInfo(app, properties,
                    FileHelper.findPayloadFile(app, image.getPayloadFilename(), image.getIsExternalStorage()), out));
        }
        File payload = FileHelper.findPayloadFile(app, image.getPayloadFilename(), image.getIsExternalStorage());
        byte[] originalImage = Files.readAllBytes(payload.toPath());
        // This device never had it: neither the row nor the image file.
        app.getContentResolver().delete(DataContentProvider.CLEAR_ALL_DATA_URI, null, null);
        // Deleting the image file too means the later assertion can pass only if the cycle wrote
        // the file again from Drive.
        assertTrue(payload.delete());
        // The folder is added first so that its id can be given as the new file's parent, with the
        // "dalnonia_" prefix the upload test also counts.
        DriveReplacement.StoredFile folder = drive.addFile(app.getString(R.string.dalnonia_drive_folder),
                "application/vnd.google-apps.folder", null, new byte[0]);
        DriveReplacement.StoredFile added = drive.addFile("dalnonia_" + image.getPayloadFilename(), "image/*",
                folder.id, Files.readAllBytes(sent.toPath()));

        attachAndRunCycle();

        // One row means the download created exactly one entry, and its cloud id and global id tie
        // it to the Drive file and the original capture.
        ThumbnailCursor rows = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(app, null);
        assertEquals(1, rows.cursor.rowCount);
        assertEquals(added.id, cloudId(rows.getId(0)));
        ScreenInfoProto$Image downloaded =
                DataContentProvider.getThumbnailInfoById(app.getContentResolver(), rows.getId(0)).getImage();
        assertEquals(image.getWidth(), downloaded.getWidth());
        assertEquals(image.getPayloadFilename(), downloaded.getPayloadFilename());
        assertEquals(properties.globalId, rows.getGlobalId(0));
        // The restored capture holds exactly the image, without the backup's trailing file info.
        assertArrayEquals(originalImage, Files.readAllBytes(FileHelper.findPayloadFile(app,
                downloaded.getPayloadFilename(), downloaded.getIsExternalStorage()).toPath()));
    }

    @Test
    public void offlineTheCycleWaitsForTheNetwork() throws Exception {
        long capture = ReminderJobTest.storeCapture(app, Color.RED);
        signIn();
        setWifi(false);
        AtomicBoolean done = new AtomicBoolean();
        CloudBackup.attachActivity(credential(), Robolectric.buildActivity(ProcessImageActivity.class).get());
        CloudBackup.registerCallback(app, new DoneCallback(done));
        // With wifi off, idling the looper must neither end the cycle nor let a single request
        // reach Drive.
        ShadowLooper.idleMainLooper();
        assertFalse(done.get());
        assertEquals(0, drive.requests.size());

        // The system's connectivity broadcast reaches the app's receiver.
        setWifi(true);
        // EXTRA_NO_CONNECTIVITY false marks the broadcast as the network coming back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // The capture reaches Drive (a cycle that ended offline may have said done already).
        waitFor(() -> cloudId(capture) != null && drive.files.get(cloudId(capture)) != null);
        // done may already be true from the offline attempt; this waits for the cycle that ran
        // online in case it was not.
        waitFor(done::get);
    }

    @Test
    public void choosingNoBackupTurnsTheBackupOff() throws Exception {
        ReminderJobTest.storeCapture(app, Color.RED);
        signIn();
        // setup() takes the screen through create, start and resume, so its buttons are laid out
        // and clickable.
        BackupSelectionActivity screen = Robolectric.buildActivity(BackupSelectionActivity.class).setup().get();

        // The no-backup button opens a confirmation dialog; only its positive button turns the
        // preference off.
        screen.findViewById(R.id.button_no_backup).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertFalse(Preferences.isOnlinePref(app));
        // Attaching again after the choice must start no cycle: Drive still records zero requests.
        CloudBackup.attachActivity(credential(), Robolectric.buildActivity(ProcessImageActivity.class).get());
        ShadowLooper.idleMainLooper();
        assertEquals(0, drive.requests.size());
    }

    @Test
    public void withNobodySignedInNothingIsSent() throws Exception {
        ReminderJobTest.storeCapture(app, Color.RED);
        // The Drive account is on the device, but nobody is signed in to the app.
        GoogleAuthUtil.setTokenForTesting(EMAIL, DRIVE_TOKEN);

        attachAndRunCycle();

        assertEquals(0, drive.requests.size());
        for (String syncPath : new String[] {"/gosuk", "/gldi", "/mkl", "/dell", "/op"}) {
            assertEquals(syncPath, 0, appServer.bodies(syncPath).size());
        }
    }
}
