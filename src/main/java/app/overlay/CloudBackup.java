/*
 * Backs up the app's local screenshots, their notes and their label membership to a Drive folder
 * and to a companion server reached through AnalyticsUploader, and pulls remote changes back.
 * startBackupCycle requests a fresh Firebase token, and onTokenResult starts a BackupTask. Its
 * processInBackground waits out any authorization prompt, then repeats runSync while requestSync
 * or addPendingLabel report new work. runSync runs collectChanges, merges the cached Drive
 * metadata, applies server label operations, then deletes, uploads and downloads files and finally
 * pushes label operations. Static fields guarded by mStateLock coordinate tasks, listeners,
 * callbacks and RevokeTask, which waits for mRunning to clear.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonErrorContainer;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.User;
import com.google.common.util.concurrent.RateLimiter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalnonia.dalnonia.CloudProto$FileOperation;
import com.dalnonia.dalnonia.CloudProto$FileOperationList;
import com.dalnonia.dalnonia.CloudProto$SequenceOfFileOperationLists;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.ImageDescription;
import com.dalnonia.dalnonia.ProcessImageActivity;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenInfoProto$FileInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$NotesTitle;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$ThumbnailInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudBackup {
    /**
     * Hash of the app's own signing certificate, computed once by attachActivity; applyAuthHeaders
     * sends it as X-Android-Cert on anonymous Drive downloads, so those requests carry no hash
     * until an activity has been attached.
     */
    public static String certHash;
    /**
     * Package name captured together with certHash and sent as X-Android-Package; both are set
     * only on the first attachActivity call, while certHash is still null.
     */
    public static String packageName;
    /**
     * Holds the activity only weakly so the static field does not keep it alive; it starts as a
     * reference to null, so handleAuthRecovery can call get().get() before any activity was
     * attached and simply does nothing.
     */
    public static final AtomicReference<WeakReference<ProcessImageActivity>> activityRef =
            new AtomicReference<>(new WeakReference<>(null));
    /**
     * Callbacks waiting for the current cycle to end, guarded by mStateLock; notifyCallbacks
     * copies and clears the list, so each registration is answered once and later registrations
     * wait for the next notifyCallbacks call.
     */
    public static final ArrayList<BackupCallback> mCallbacks = new ArrayList<>();
    /**
     * Host registered through setHost; postRefresh uses it to decide whether queued tasks go to
     * the UI thread or run at once.
     */
    public static BackupHost mBackupHost = null;
    /**
     * Run by setHost at once when mHostReady is already true, and by processInBackground at the
     * moment it sets that flag.
     */
    public static Runnable mReadyCallback = null;
    /**
     * Reset to false when a task starts and set true only on the path where the minimum-version
     * check fails, so setHost can replay mReadyCallback for a host that registers afterwards.
     */
    public static boolean mHostReady = false;
    /**
     * Run by runSync after collectChanges succeeds, and replayed by setHost when a backup is
     * running and mAuthReadyFlag is set.
     */
    public static Runnable mAuthResolvedCallback = null;
    /**
     * Set after a successful collectChanges and cleared when a task starts; it lets setHost tell a
     * late host that the current run got past authorization.
     */
    public static boolean mAuthReadyFlag = false;
    /**
     * Receives blocked, network-lost and network-back events; readers copy it under mStateLock and
     * call it after unlocking.
     */
    public static BackupListener mListener = null;
    /**
     * Set when Firebase refuses a token because nobody is signed in; setHost replays
     * onBackupBlocked to a listener registered later, and the next task start clears the flag.
     */
    public static boolean mBlockedFlag = false;
    /**
     * True while waitForNetworkOrException waits for connectivity; setHost calls onStateReset when
     * it is set and onAuthResolved only after re-reading it as false.
     */
    public static boolean mAbortedFlag = false;
    /**
     * One reentrant lock guards the shared static state and owns both conditions; reentrancy
     * matters because processInBackground calls notifyCallbacks, which locks again, while already
     * holding it.
     */
    public static final ReentrantLock mStateLock = new ReentrantLock();
    /**
     * Database changes deferred until the UI can refresh; postRefresh either hands runQueuedTasks
     * to the activity or runs and clears the list on the spot when no host is registered.
     */
    public static final ArrayList<Runnable> mQueuedTasks = new ArrayList<>();
    /**
     * Cleanup steps that must only happen after a successful runSync; processInBackground runs and
     * clears them after saving the page token, so a failed round keeps them for a later one.
     */
    public static final ArrayList<Runnable> mAfterSyncTasks = new ArrayList<>();
    /**
     * Shared by all tasks so the combined Drive request rate stays at the configured permits per
     * second; single requests take one permit and batches one per queued call.
     */
    public static final RateLimiter mGlobalRateLimiter;
    @SuppressLint("StaticFieldLeak")
    public static GoogleAccountCredential mCredential;
    /**
     * Separate lock for mCredential alone; the shown code never holds it together with mStateLock.
     */
    public static final Lock mCredentialLock;
    /**
     * True while one task is inside a sync round; tasks wait on mPendingChangesCondition until it
     * is false, so only one round runs at a time, and RevokeTask waits for it to clear before
     * revoking.
     */
    public static boolean mRunning;
    /**
     * Set by RevokeTask and cleared by clearRevoked; while set, waitForNetworkOrException throws,
     * notifyCallbacks forces reschedule off and handleAuthRecovery does not prompt the user.
     */
    public static boolean mRevoked;
    /**
     * Bumped by requestSync; processInBackground compares it before and after each runSync and
     * runs another round when it moved, so requests arriving mid-sync are not lost.
     */
    public static long mSequenceNumber;
    /**
     * Counts Drive requests for the current sync; processInBackground resets it when a sync
     * begins, and it is updated without the lock.
     */
    public static int mHttpRequestCount;
    /**
     * Signalled whenever mRunning or mRevoked changes; tasks waiting to start a round and
     * RevokeTask waiting for a round to end both wait on it.
     */
    public static final Condition mPendingChangesCondition;
    /**
     * Ids recorded by addPendingLabel; collectChanges clears the set, a non-empty set makes that
     * round skip the Drive queries, and processInBackground keeps looping while new ids arrive.
     */
    public static final Set<String> mPendingLabelIds;
    /**
     * Drive API key decoded once at class load; downloadChanged attaches it to anonymous downloads
     * of files owned by other accounts.
     */
    public static final String apiKey;
    /**
     * Key pair used to encrypt and decrypt file descriptions; readKeyPair fills it once per
     * process from preferences or from the server.
     */
    public static KeyPair mKeyPair;
    /**
     * True from handleAuthRecovery until setAuthState; a task starting meanwhile waits on
     * mHostCondition before syncing.
     */
    public static boolean mAwaitingAuth;
    /**
     * Outcome of the authorization prompt; processInBackground sets it true when it starts, so
     * only a setAuthState(false) arriving while a task waits ends that task without syncing.
     */
    public static boolean mSyncAllowed;
    /**
     * Signalled by handleAuthRecovery and setAuthState to wake a task waiting for the
     * authorization prompt.
     */
    public static final Condition mHostCondition;
    /**
     * Server address copied from remote config by each startBackupCycle and passed to the task's
     * AnalyticsUploader.
     */
    public static String serverAddress;
    /**
     * Minimum app version for cloud sync, copied from remote config; -1 disables sync and sends
     * processInBackground down the host-ready path.
     */
    public static long minVersionForCloud;
    /** The Drive API address the backup talks to (a test points it at its replacement Drive). */
    public static String driveRootUrl = Drive.DEFAULT_ROOT_URL;
    /**
     * MD5 hashes of Firebase user ids; isWhitelistedUser checks membership, and listed users get
     * link-sharing permissions on their uploads.
     */
    public static final Set<String> mAllowedHashes;

    static {
        // Rate limiter for Drive requests, 9 permits per second
        mGlobalRateLimiter = RateLimiter.create(9.0);
        mCredential = null;
        mCredentialLock = new ReentrantLock();
        mRunning = false;
        mRevoked = false;
        mSequenceNumber = 0L;
        mHttpRequestCount = 0;
        mPendingChangesCondition = mStateLock.newCondition();
        mPendingLabelIds = new ArraySet<>(0);
        apiKey = new String(Base64.decode("QUn9FIM8QpXlGxnqDqrLH7yTTs8pJ50dptZDGAWNAmRTZG6xsNoo", Base64.NO_PADDING));
        mKeyPair = null;
        mAwaitingAuth = false;
        mSyncAllowed = true;
        mHostCondition = mStateLock.newCondition();
        serverAddress = null;
        // Until startBackupCycle copies the remote value, -1 keeps any task from syncing.
        minVersionForCloud = -1L;
        mAllowedHashes = new ArraySet<>(0);
        mAllowedHashes.add("b460fbc214c6bc135a07870f2c39a07a");
        mAllowedHashes.add("23eaab7191fd2785a8e664c9329b4f3e");
        mAllowedHashes.add("164b7b40d283de681b571b2a5ef47b0e");
        mAllowedHashes.add("13431308e0ce8501855ae220a254d3cd");
        mAllowedHashes.add("dc4eaf006bbb4183679fe32fdc41f377");
        mAllowedHashes.add("c0675dff7c071665f752d7c746f6196f");
        mAllowedHashes.add("6afa2ba3cfc434a68fe427de8445481c");
    }

    /**
     * Called when a Drive call needs user consent. It marks authorization as pending, so a task
     * that starts later waits in processInBackground until setAuthState clears the flag. Without a
     * live activity nothing happens; with one, the consent intent is launched, or the prompt is
     * declined at once through setAuthState(false) when access is being revoked or the online
     * preference is off.
     */
    public static void handleAuthRecovery(UserRecoverableAuthIOException e) {
        Activity activity = activityRef.get().get();
        if (activity != null) {
            boolean revoked;
            try {
                mStateLock.lock();
                mAwaitingAuth = true;
                revoked = mRevoked;
                // Wakes a task already waiting on the condition so it re-checks the flags.
                mHostCondition.signal();
            } finally {
                mStateLock.unlock();
            }
            if (!revoked && Preferences.isOnlinePref(activity.getApplicationContext())) {
                UserRecoverableAuthException cause = e.getCause();
                activity.startActivityForResult(cause.getIntent(), 1007);
            } else {
                setAuthState(false);
            }
        }
    }

    /**
     * Ends a revocation: clears mRevoked and wakes one waiter on mPendingChangesCondition so a
     * task blocked behind the revoke can re-check.
     */
    public static void clearRevoked() {
        try {
            mStateLock.lock();
            mRevoked = false;
            mPendingChangesCondition.signal();
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Reports whether any row has a dirty time newer than its uploaded time, stopping at the first
     * such row; an empty cursor gives false.
     */
    public static boolean hasPendingUploads(Context context) {
        ThumbnailCursor recentsCursor = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(context, null);
        for (int i = 0; i < recentsCursor.cursor.rowCount; i++) {
            if (recentsCursor.getUploadedTime(i) < recentsCursor.getDirtyTime(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Completion handler for the token request, run on the main thread. A token starts the task on
     * the low-priority executor; a failed or empty result answers the callbacks with failure and
     * no reschedule. An exception also answers them, with reschedule unless its message shows
     * nobody is signed in, in which case the blocked flag is set and the listener told.
     */
    public static void onTokenResult(BackupTask backupTask, Task<GetTokenResult> result) {
        boolean reschedule = true;
        try {
            if (result.isSuccessful() && result.getResult() != null) {
                String token = result.getResult().getToken();
                backupTask.executeOnExecutor(TaskRunner.lowPriorityExecutor, new String[]{token});
            } else {
                notifyCallbacks(false, false);
            }
        } catch (Exception e) {
            // The signed-out case is recognised only by this message text; any other exception
            // keeps reschedule true.
            if (e.getMessage() != null && e.getMessage().contains("Please sign in before trying to get a token.")) {
                BackupListener backupListener;
                try {
                    mStateLock.lock();
                    mBlockedFlag = true;
                    backupListener = mListener;
                } finally {
                    mStateLock.unlock();
                }
                if (backupListener != null) {
                    backupListener.onBackupBlocked();
                }
                reschedule = false;
            }
            notifyCallbacks(false, reschedule);
        }
    }

    /**
     * Starts one backup cycle. Without a credential the callback is answered directly with failure
     * and no reschedule; otherwise it is registered first, so whatever ends the cycle reaches it
     * through notifyCallbacks. Remote config values are copied into the statics that
     * processInBackground reads before the task can run, and a forced Firebase token refresh hands
     * off to onTokenResult.
     */
    public static void startBackupCycle(Context context, BackupCallback callback) {
        GoogleAccountCredential credential;
        try {
            mCredentialLock.lock();
            credential = mCredential;
        } finally {
            mCredentialLock.unlock();
        }
        if (credential == null) {
            callback.onCycleDone(false, false);
            return;
        }
        try {
            mStateLock.lock();
            mCallbacks.add(callback);
        } finally {
            mStateLock.unlock();
        }
        // The task keeps only the application context, weakly, so it does not hold the caller's
        // activity.
        BackupTask backupTask = new BackupTask(context.getApplicationContext(), credential);
        serverAddress = RemoteConfigManager.serverAddress.get();
        minVersionForCloud = RemoteConfigManager.minVersionForCloud.get();
        AppUtils.getVersionCode(context);
        try {
            // Passing true forces a new token instead of a cached one.
            Task<GetTokenResult> task = FirebaseAuth.getInstance().getAccessToken(true);
            OnCompleteListener<GetTokenResult> listener = result -> onTokenResult(backupTask, result);
            task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        } catch (Exception e) {
            // If the token request cannot even be made, every registered callback is answered with
            // failure and reschedule.
            notifyCallbacks(false, true);
        }
    }

    /**
     * Stores the credential and activity for later cycles. The certificate hash and package name
     * are computed only on the first call, while certHash is still null, and a refresh is then
     * scheduled through RefreshRegistry.
     */
    public static void attachActivity(GoogleAccountCredential credential, ProcessImageActivity activity) {
        String accountName = credential.getSelectedAccountName();
        if (certHash == null) {
            Context appContext = activity.getApplicationContext();
            certHash = AppUtils.getSignatureHash(appContext.getPackageManager(), appContext.getPackageName());
            packageName = appContext.getPackageName();
        }
        try {
            mCredentialLock.lock();
            mCredential = credential;
        } finally {
            mCredentialLock.unlock();
        }
        // Weakly held so the static reference does not keep the activity alive.
        activityRef.set(new WeakReference<>(activity));
        RefreshRegistry.scheduleRefresh(activity.getApplicationContext(), false);
    }

    /**
     * Fixed tag, the same one runSync passes to CrashLogger.
     */
    public static String getTag() {
        return "ip";
    }

    /**
     * Records a label id under the lock; duplicates collapse in the set, and the next round treats
     * any entry as a reason to skip the Drive queries and loop again.
     */
    public static void addPendingLabel(String globalId) {
        try {
            mStateLock.lock();
            mPendingLabelIds.add(globalId);
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Answers every registered callback once. The list is copied and cleared under the lock with
     * null entries dropped, and the callbacks run after this method's unlock; while access is
     * being revoked, reschedule is forced to false whatever the caller passed.
     */
    public static void notifyCallbacks(boolean success, boolean reschedule) {
        ArrayList<BackupCallback> callbacks = new ArrayList<>();
        try {
            mStateLock.lock();
            if (mRevoked) {
                reschedule = false;
            }
            for (BackupCallback callback : mCallbacks) {
                if (callback != null) {
                    callbacks.add(callback);
                }
            }
            mCallbacks.clear();
        } finally {
            mStateLock.unlock();
        }
        callbacks.size();
        for (BackupCallback callback : callbacks) {
            callback.onCycleDone(success, reschedule);
        }
    }

    public static String hashString(String str) {
        return AppUtils.hashStringMd5(str);
    }

    /**
     * Ends a pending authorization prompt with the given outcome and wakes a task waiting on
     * mHostCondition; false makes that waiting task finish without syncing.
     */
    public static void setAuthState(boolean authEnabled) {
        try {
            mStateLock.lock();
            mAwaitingAuth = false;
            mSyncAllowed = authEnabled;
            mHostCondition.signal();
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Reads mRunning under the lock so the value is consistent with the writes in
     * processInBackground.
     */
    public static boolean isRunning() {
        try {
            mStateLock.lock();
            return mRunning;
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Adds a callback for the end of a cycle and asks RefreshRegistry for a refresh; if a task is
     * already running, its final notifyCallbacks answers this callback.
     */
    public static void registerCallback(Context context, BackupCallback callback) {
        try {
            mStateLock.lock();
            mCallbacks.add(callback);
        } finally {
            mStateLock.unlock();
        }
        RefreshRegistry.scheduleRefresh(context, true);
    }

    /**
     * Signs out of Firebase at once, then hands the token revocation to RevokeTask on the
     * low-priority executor, which first waits for any running sync round to end.
     */
    public static void revokeAccess(Runnable onRevoked, Runnable onRevokeFailed) {
        FirebaseAuth.getInstance().signOut();
        TaskRunner.executeOnLowPriority(new RevokeTask(onRevoked, onRevokeFailed));
    }

    /**
     * Registers the UI host and its listener, then replays state they missed. Fields are swapped
     * and flags copied under the lock, and the callbacks run afterwards. The ready callback and
     * blocked notice are replayed regardless of other state, while the authorization and network
     * events are replayed only while a backup is running.
     */
    public static void setHost(
            BackupHost host,
            Runnable readyCallback,
            Runnable authResolvedCallback,
            BackupListener listener) {
        boolean authResolved;
        boolean hostReady;
        boolean blocked;
        boolean aborted;
        boolean backupRunning;
        try {
            mStateLock.lock();
            mBackupHost = host;
            mReadyCallback = readyCallback;
            mAuthResolvedCallback = authResolvedCallback;
            mListener = listener;
            authResolved = mAuthReadyFlag;
            hostReady = mHostReady;
            blocked = mBlockedFlag;
            aborted = mAbortedFlag;
            backupRunning = mRunning;
        } finally {
            mStateLock.unlock();
        }
        if (hostReady && readyCallback != null) {
            readyCallback.run();
        }
        if (blocked && listener != null) {
            listener.onBackupBlocked();
        }
        if (backupRunning) {
            if (authResolved && authResolvedCallback != null) {
                authResolvedCallback.run();
            }
            if (listener != null) {
                if (aborted) {
                    listener.onStateReset();
                }
                // Re-read after onStateReset because waitForNetworkOrException may have cleared
                // the flag in between; onAuthResolved goes out only once the network wait is over.
                boolean currentAbort;
                try {
                    mStateLock.lock();
                    currentAbort = mAbortedFlag;
                } finally {
                    mStateLock.unlock();
                }
                if (!currentAbort) {
                    listener.onAuthResolved();
                }
            }
        }
    }

    /**
     * Asks for another sync when the online preference allows it. The sequence number is bumped in
     * any case, so a running task sees the change and loops; only when nothing runs is a refresh
     * scheduled.
     */
    public static void requestSync(Context context) {
        if (!Preferences.isOnlinePref(context)) {
            return;
        }
        boolean running;
        try {
            mStateLock.lock();
            mSequenceNumber += 1L;
            running = mRunning;
        } finally {
            mStateLock.unlock();
        }
        if (!running) {
            RefreshRegistry.scheduleRefresh(context, false);
        }
    }

    /**
     * One instance handles one backup cycle: processInBackground drives runSync, whose helpers
     * share the per-task fields below. The newest modified time and page token are reloaded from
     * preferences each round and written back at its end.
     */
    public static class BackupTask extends BackgroundTask {
        /**
         * Id of the Drive backup folder; collectChanges reads it from preferences when null,
         * searches for the folder by name if still null, and creates one when none is found.
         */
        public String mFolderId = null;
        /**
         * Set whenever sync changed local data; runSync posts a refresh at its end when it is
         * true.
         */
        public boolean mHasChanges = false;
        /**
         * Newest Drive modifiedTime seen, in milliseconds; saveFileMetadata only raises it,
         * processInBackground persists it after every round, and 0 makes collectChanges list every
         * folder file and treat each as changed.
         */
        public long mLastUpdateTime = 0L;
        /**
         * Drive changes-feed token; empty, null or the literal "null" makes collectChanges fetch a
         * new start token instead of reading changes.
         */
        public String mPageToken = "";
        /**
         * Set by resetSyncState; processInBackground repeats its outer loop while it is true, and
         * a lost network clears it.
         */
        public boolean mForceFullSync = false;
        /**
         * Label row ids that flushPendingRowDeletes removes, together with the shared screenshots
         * only they referenced.
         */
        public final Set<Long> mPendingRowDeletes = new ArraySet<>(0);
        /**
         * Server client for this task, created with the Firebase token; it also gathers label
         * deletions and pending file operations across the helpers of one run.
         */
        public AnalyticsUploader mSyncState = null;
        /**
         * Strong reference to the runnable handed to the activity, which receives it only through
         * a WeakReference; without this field it could be collected before running.
         */
        public Runnable mPostRunRunnable = null;
        public final WeakReference<Context> mContextRef;
        /**
         * Drive client authenticated with the account credential; used for the user's own files,
         * uploads, deletes and queries.
         */
        public final Drive mDriveService;
        // Used to access files anonymously with the API key
        public final Drive mDriveServiceNoCredential;
        /**
         * Folder name from resources; collectChanges matches it exactly when searching and uses it
         * when creating the folder.
         */
        public final String mFolderName;
        /**
         * The credential this task was built with; isOwnedByUser and buildRemoteMetadata use its
         * selected account name as the user's email.
         */
        public final GoogleAccountCredential mCredential;

        /**
         * Builds both Drive clients on one transport and JSON factory with the same application
         * name and root URL, so pointing driveRootUrl elsewhere affects both; the second client
         * has no credential and serves anonymous downloads.
         */
        public BackupTask(Context context, GoogleAccountCredential credential) {
            HttpTransport transport;
            if (true) {
                transport = new NetHttpTransport();
            } else {
                transport = new NetHttpTransport();
            }
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            mContextRef = new WeakReference<>(context.getApplicationContext());
            Drive.Builder builder = new Drive.Builder(transport, jsonFactory, credential);
            builder.setApplicationName(context.getString(R.string.app_name));
            builder.setRootUrl(driveRootUrl);
            mDriveService = builder.build();
            Drive.Builder builderNoCred = new Drive.Builder(transport, jsonFactory, null);
            builderNoCred.setApplicationName(context.getString(R.string.app_name));
            builderNoCred.setRootUrl(driveRootUrl);
            mDriveServiceNoCredential = builderNoCred.build();
            mFolderName = context.getString(R.string.dalnonia_drive_folder);
            mCredential = credential;
        }

        /**
         * Runs queued tasks in insertion order while holding mStateLock, then clears the list.
         */
        public static void runQueuedTasks() {
            try {
                mStateLock.lock();
                for (Runnable task : mQueuedTasks) {
                    task.run();
                }
                mQueuedTasks.clear();
            } finally {
                mStateLock.unlock();
            }
        }

        /**
         * Adds a deferred database change under the lock; it runs at the next postRefresh or
         * runQueuedTasks.
         */
        public static void queueTask(Runnable runnable) {
            try {
                mStateLock.lock();
                mQueuedTasks.add(runnable);
            } finally {
                mStateLock.unlock();
            }
        }

        /**
         * Adds a step that processInBackground runs only after a successful round.
         */
        public static void queueAfterSync(Runnable runnable) {
            try {
                mStateLock.lock();
                mAfterSyncTasks.add(runnable);
            } finally {
                mStateLock.unlock();
            }
        }

        /**
         * Takes one rate permit per queued call before sending; Guava charges the wait to the next
         * acquirer, so after a full batch of 100 the following request waits about 100 / 9 ≈ 11
         * seconds. Per-request outcomes go to each request's callback.
         */
        public static void executeBatch(BatchRequest batch) throws IOException {
            mGlobalRateLimiter.acquire(batch.size());
            int requestCount = mHttpRequestCount;
            mHttpRequestCount = batch.size() + requestCount;
            batch.size();
            batch.execute();
        }

        /**
         * Collects the direct children of both payload directories and the screenshot directory;
         * subdirectories are not descended, missing or unreadable directories add nothing, the set
         * drops duplicates, and the returned order follows ArraySet rather than the directories.
         */
        public static File[] listLocalFiles(Context context) {
            ArraySet<File> files = new ArraySet<>(0);
            collectFiles(FileHelper.getPayloadDirectory(context, false), files);
            collectFiles(FileHelper.getPayloadDirectory(context, true), files);
            collectFiles(AppUtils.getScreenshotDir(context), files);
            File[] actualFiles = new File[files.size()];
            int index = 0;
            for (File file : files) {
                actualFiles[index] = file;
                index++;
            }
            return actualFiles;
        }

        // Reads the keypair from the preferences. If it does not exist, a new one is registered with the server.
        public final boolean readKeyPair(Context context)
                throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
            // Once loaded, the pair is reused for the rest of the process.
            if (mKeyPair != null) {
                return true;
            }
            String pubKeyBase64 = Preferences.getPref(context, "pubKey");
            String privKeyBase64 = Preferences.getPref(context, "privKey");
            // Both halves must be stored; if either is missing, or restoring them throws, a new
            // pair is generated below.
            if (pubKeyBase64 != null && privKeyBase64 != null) {
                byte[] encodedPublic = Base64.decode(pubKeyBase64, Base64.URL_SAFE | Base64.NO_WRAP);
                byte[] encodedPrivate = Base64.decode(privKeyBase64, Base64.URL_SAFE | Base64.NO_WRAP);
                try {
                    mKeyPair = SignatureVerifier.restoreKeyPair(encodedPublic, encodedPrivate);
                    String message = "Read the keyPair from prefs. Public = '" + mKeyPair.getPublic() + "' private = '"
                            + mKeyPair.getPrivate() + "'";
                    return true;
                } catch (Exception e) {
                }
            }
            // Both halves of the new pair are sent to the server as "public,private" in URL-safe
            // Base64 without wrapping.
            KeyPair generatedKeyPair = SignatureVerifier.generateKeyPair();
            String cloudInfo = Base64.encodeToString(generatedKeyPair.getPublic().getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP)
                    + "," + Base64.encodeToString(generatedKeyPair.getPrivate().getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);
            String ret = mSyncState.postWithToken("/gosuk", cloudInfo, null);
            // A null reply means the request failed; an empty reply or "ok" keeps the generated
            // pair; any other reply is taken as the pair to use instead.
            if (ret == null) {
                cloudInfo = null;
            } else if (!ret.isEmpty() && !ret.equals("ok")) {
                // The server already holds a key pair for this user
                cloudInfo = ret;
            }
            if (cloudInfo == null) {
                return false;
            }
            // The chosen text must split into exactly two comma-separated parts, otherwise nothing
            // is stored and the round fails.
            String[] keyStrings = cloudInfo.split(",");
            if (keyStrings.length != 2) {
                return false;
            }
            mKeyPair = SignatureVerifier.restoreKeyPair(Base64.decode(keyStrings[0], Base64.URL_SAFE | Base64.NO_WRAP),
                    Base64.decode(keyStrings[1], Base64.URL_SAFE | Base64.NO_WRAP));
            // The pair finally in use is written to preferences, so the next start restores it
            // without contacting the server.
            byte[] encodedPrivate = mKeyPair.getPrivate().getEncoded();
            Preferences.setSharedPrefValue(context, "pubKey",
                    Base64.encodeToString(mKeyPair.getPublic().getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP), false, false);
            Preferences.setSharedPrefValue(context, "privKey",
                    Base64.encodeToString(encodedPrivate, Base64.URL_SAFE | Base64.NO_WRAP), false, false);
            return true;
        }

        /**
         * Hashes the signed-in Firebase uid with MD5 and checks it against mAllowedHashes; without
         * a signed-in user the result is false.
         */
        public final boolean isWhitelistedUser() {
            if (FirebaseAuth.getInstance() != null && FirebaseAuth.getInstance().getUid() != null) {
                String hash = AppUtils.hashStringMd5(FirebaseAuth.getInstance().getUid());
                return mAllowedHashes.contains(hash);
            }
            return false;
        }

        /**
         * Propagates local deletions to Drive. localFiles maps a global id to its deletion record
         * row, and every record is queued for removal after a successful sync. Live copies owned
         * by this account are deleted in batches of up to 100 with per-request errors ignored; a
         * live copy owned by someone else is only marked trashed in the local cache.
         */
        public final void removeDeletedFiles(Context context, Map<String, Long> localFiles,
                Map<String, com.google.api.services.drive.model.File> latestDriveFileOfGlobalId)
                throws IOException {
            ArrayMap<String, Long> cloudIdToRowId = new ArrayMap<>();
            BatchRequest batchRequest = mDriveService.batch();
            JsonBatchCallback<Void> requestCallback = new JsonBatchCallback<Void>() {
                @Override
                public void onSuccess(Void unused, HttpHeaders responseHeaders) {
                }

                @Override
                public void onFailure(GoogleJsonError error, HttpHeaders responseHeaders) {
                }
            };
            for (Map.Entry<String, Long> localFile : localFiles.entrySet()) {
                com.google.api.services.drive.model.File remoteFile = latestDriveFileOfGlobalId.get(localFile.getKey());
                boolean cloudFileExists;
                // No Drive copy to remove, so only the deletion record is dropped after the sync.
                if (remoteFile == null) {
                    queueAfterSync(() -> DataContentProvider.deleteScreenshotDeletion(context, localFile.getValue()));
                    cloudFileExists = false;
                } else {
                    // A copy already in the trash needs no further action.
                    cloudFileExists = !(remoteFile.getTrashed() != null && remoteFile.getTrashed().booleanValue());
                    queueAfterSync(() -> DataContentProvider.deleteScreenshotDeletion(context, localFile.getValue()));
                }
                if (cloudFileExists) {
                    cloudIdToRowId.put(remoteFile.getId(), localFile.getValue());
                    if (isOwnedByUser(remoteFile)) {
                        Drive.Files files = mDriveService.files();
                        String id = remoteFile.getId();
                        Drive.Files.Delete deleteRequest = files.delete(id);
                        deleteRequest.queue(batchRequest, requestCallback);
                        remoteFile.getId();
                        // A Drive batch holds at most 100 calls, so a full batch is sent and a new
                        // one started.
                        if (batchRequest.size() == 100) {
                            executeBatch(batchRequest);
                            batchRequest = mDriveService.batch();
                        }
                        continue;
                    }
                    // Not owned: mark the file to be removed from recents
                    remoteFile.setTrashed(Boolean.TRUE);
                    // Caching the file as trashed keeps later steps, such as downloadChanged, from
                    // treating it as live.
                    saveFileMetadata(context, remoteFile);
                }
            }
            // Sends the last partial batch.
            if (batchRequest.size() > 0) {
                executeBatch(batchRequest);
            }
        }

        /**
         * Recognises a Drive error whose message reads "File not found: <id>." and drops that id
         * from the Drive cache. The substring skips the 16 characters of the prefix and the final
         * dot, so "File not found: abc." removes "abc". Other exceptions and other messages return
         * false.
         */
        public final boolean handleNotFound(Context context, Exception e) {
            boolean isJsonError = e instanceof GoogleJsonResponseException;
            boolean handled = false;
            if (!isJsonError) {
                return false;
            }
            GoogleJsonError errorDetails = ((GoogleJsonResponseException) e).getDetails();
            if (errorDetails != null && errorDetails.getMessage().startsWith("File not found: ")
                    && errorDetails.getMessage().endsWith(".")) {
                DataContentProvider.deleteGoogleDriveCacheEntry(context,
                        errorDetails.getMessage().substring(16, errorDetails.getMessage().length() - 1));
                handled = true;
            }
            return handled;
        }

        /**
         * Applies label changes made elsewhere and reports local label deletions. Deleted labels'
         * cloud ids go to "/dell"; each synced label's checkpoint goes to "/gldi", which answers
         * with the operation lists added since. These are replayed onto each label's lskic list,
         * rows are marked dirty for added or removed members, and the new list and checkpoint are
         * stored. A failed request returns false before later steps run.
         */
        public final boolean updateLocalLabel(Context context, ThumbnailCursor recentsCursor,
                Map<String, com.google.api.services.drive.model.File> altFileMap)
                throws IOException, NoSuchAlgorithmException {
            Map<String, ContentValues> labelDeletionInfo = DataContentProvider.getDeletedLabels(context);
            for (Map.Entry<String, ContentValues> labelDeletionEntry : labelDeletionInfo.entrySet()) {
                String labelId = labelDeletionEntry.getKey();
                // Labels never synced have no cloud id, so only their local deletion record is
                // dropped.
                if (labelDeletionEntry.getValue().containsKey("cloudStorageId")) {
                    String rowLabelCloudStorageId = labelDeletionEntry.getValue().getAsString("cloudStorageId");
                    if (rowLabelCloudStorageId != null) {
                        mSyncState.pendingLabelDeletions.add(rowLabelCloudStorageId);
                        String key = labelDeletionEntry.getKey();
                    }
                }
                String message = "Removing label deletion info for labelRowId '" + labelDeletionEntry.getValue() + "'";
                ContentValues deletionValues = labelDeletionEntry.getValue();
                // The deletion record is removed only after a successful sync, so a failed round
                // reports the label again.
                queueAfterSync(() -> {
                    if (deletionValues.containsKey("_id")) {
                        DataContentProvider.deleteLabelDeletion(context, deletionValues.getAsLong("_id"));
                    }
                });
            }
            AnalyticsUploader syncState = mSyncState;
            boolean deletionsFlushed;
            // Cloud ids are joined with commas, for example "c1,c2"; with nothing to report the
            // request is skipped and counted as done.
            if (syncState.pendingLabelDeletions.size() != 0) {
                StringBuilder builder = new StringBuilder();
                for (String cloudId : syncState.pendingLabelDeletions) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(cloudId);
                }
                deletionsFlushed = syncState.postWithToken("/dell", builder.toString(), null) != null;
            } else {
                deletionsFlushed = true;
            }
            if (!deletionsFlushed) {
                return false;
            }
            ArrayMap<Long, ContentValues> labelValues = new ArrayMap<>();
            // Rows are loaded after the deletion step; tagToRow below maps each tag to its row.
            DataContentProvider.loadLabelRows(context.getContentResolver(), null, null, labelValues);
            ArrayMap<String, ContentValues> tagToRow = new ArrayMap<>();
            ArrayMap<String, Integer> globalIdPosition = new ArrayMap<>();
            Map<String, String> altNameMap = buildNameMap(recentsCursor);
            int totalOwned = 0;
            // globalIdPosition finds a cursor row for a global id; rows without a sharing owner
            // count toward total_owned.
            for (int i = 0; i < recentsCursor.cursor.rowCount; i++) {
                globalIdPosition.put(recentsCursor.getGlobalId(i), i);
                if (recentsCursor.getSharedBy(i) == null) {
                    totalOwned++;
                }
            }
            ArrayMap<String, Integer> globalIdFileCount = new ArrayMap<>();
            for (Map.Entry<Long, ContentValues> labelEntry : labelValues.entrySet()) {
                ContentValues value = labelEntry.getValue();
                tagToRow.put(value.getAsString("tag"), value);
                String labelKnownGlobalIds = value.getAsString("lskic");
                // A null column splits to one empty string, which the isEmpty check skips.
                for (String globalId : (labelKnownGlobalIds == null ? "" : labelKnownGlobalIds).split(",")) {
                    if (!globalId.isEmpty() && globalIdPosition.containsKey(globalId)) {
                        Integer position = globalIdPosition.getOrDefault(globalId, null);
                        if (position != null) {
                            Integer count = globalIdFileCount.getOrDefault(globalId, null);
                            if (count != null && recentsCursor.getSharedBy(position) != null) {
                                globalIdFileCount.put(globalId, globalIdFileCount.containsKey(globalId) ? count.intValue() + 1 : 1);
                            }
                        }
                    }
                }
            }
            ArrayMap<String, CloudProto$SequenceOfFileOperationLists> sequencesByFolder = new ArrayMap<>();
            AnalyticsUploader checkpointState = mSyncState;
            Collection<ContentValues> labelRows = tagToRow.values();
            int total = recentsCursor.cursor.rowCount;
            StringBuilder checkpoints = new StringBuilder();
            // The body lists cloud id and checkpoint per synced label; labels "c1" at 42 and "c2"
            // at 0 give "c1:42,c2:0".
            for (ContentValues values : labelRows) {
                values.getAsString("tag");
                if (values.containsKey("cloudStorageId")) {
                    String cloudStorageId = values.getAsString("cloudStorageId");
                    long checkpoint = values.getAsLong("checkpoint");
                    if (checkpoints.length() > 0) {
                        checkpoints.append(",");
                    }
                    checkpoints.append(cloudStorageId);
                    checkpoints.append(":");
                    checkpoints.append(checkpoint);
                }
            }
            String body = checkpoints.toString();
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("total_owned", String.valueOf(totalOwned));
            params.put("total", String.valueOf(total));
            params.put("version", String.valueOf(4604));
            String response = checkpointState.postWithToken("/gldi", body, params);
            if (response == null) {
                return false;
            }
            try {
                // The reply maps a folder key to an array of [checkpoint, "text@base64"] pairs.
                // deltaStart becomes the highest checkpoint among usable entries: [5,"x@..."] and
                // [9,"y@..."] give 9. Entries whose second element does not split on "@" into two
                // parts are skipped, and a list that fails to parse is dropped while its
                // checkpoint still counts.
                if (response.length() > 0) {
                    JSONObject object = new JSONObject(response);
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String folderKey = keys.next();
                        if (folderKey == null || folderKey.isEmpty()) {
                            continue;
                        }
                        JSONArray jsonArray = object.getJSONArray(folderKey);
                        CloudProto$SequenceOfFileOperationLists.Builder sequence = CloudProto$SequenceOfFileOperationLists.newBuilder();
                        long deltaStart = 0L;
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String item = "  array " + i + ": " + jsonArray.get(i);
                                JSONArray operationEntry = jsonArray.getJSONArray(i);
                                if (operationEntry != null && operationEntry.length() >= 2) {
                                    String[] parts = operationEntry.getString(1).split("@");
                                    if (parts.length == 2) {
                                        String prefix = parts[0];
                                        String encodedList = parts[1];
                                        operationEntry.getLong(0);
                                        deltaStart = Math.max(deltaStart, operationEntry.getLong(0));
                                        byte[] bytes = Base64.decode(encodedList, Base64.URL_SAFE);
                                        try {
                                            CloudProto$FileOperationList list = CloudProto$FileOperationList.parseFrom(bytes);
                                                                                        sequence.addFileOperationLists(list);
                                        } catch (InvalidProtocolBufferException e) {
                                        }
                                    }
                                }
                            }
                        }
                                                sequence.setDeltaStart(deltaStart);
                        sequencesByFolder.put(folderKey, sequence.build());
                        String built = "sequence.build() = " + sequence.build();
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON stops parsing here; sequences built before the error are still
                // applied below.
                CrashLogger.logException(e, "ov", "Error when processing response from server e = " + e + " response = " + response,
                        null);
            }

            // Maps cloud id back to tag so labels unknown locally can be detected.
            ArrayMap<String, String> cloudIdLabelValues = new ArrayMap<>();
            for (Map.Entry<String, ContentValues> labelEntry : tagToRow.entrySet()) {
                if (labelEntry.getValue().containsKey("cloudStorageId")) {
                    cloudIdLabelValues.put(labelEntry.getValue().getAsString("cloudStorageId"), labelEntry.getKey());
                }
            }
            for (Map.Entry<String, CloudProto$SequenceOfFileOperationLists> sequenceEntry : sequencesByFolder.entrySet()) {
                // Keys have the form <cloudId>:<base64 label>
                String[] cloudIdTokens = sequenceEntry.getKey().split(":");
                if (cloudIdTokens.length != 2) {
                    continue;
                }
                String cloudId = cloudIdTokens[0];
                String encodedLabel = cloudIdTokens[1];
                // The label name travels as URL-safe Base64 in the key and is decoded here into
                // the tag.
                String decodedLabel = new String(Base64.decode(encodedLabel, Base64.URL_SAFE | Base64.NO_WRAP));
                // A label created on another device gets a local row here; tagToRow was built
                // before, so later lookups for it fall back to getOrCreateLabelId.
                if (!cloudIdLabelValues.containsKey(cloudId)) {
                    DataContentProvider.getOrCreateLabelId(context.getContentResolver(), decodedLabel, cloudId, null, false);
                }
                // Every id already in the label starts with one +1, so existing membership acts as
                // an earlier add.
                ArrayMap<String, List<Integer>> changeCountMap = new ArrayMap<>();
                ContentValues labelContentValues = tagToRow.getOrDefault(decodedLabel, null);
                if (labelContentValues != null && labelContentValues.containsKey("lskic")) {
                    String labelGlobalIds = labelContentValues.getAsString("lskic");
                    if (labelGlobalIds != null && !labelGlobalIds.isEmpty()) {
                        labelContentValues.getAsString("tag");
                        for (String globalId : labelGlobalIds.split(",")) {
                            List<Integer> changeSequence = changeCountMap.get(globalId);
                            if (changeSequence == null) {
                                changeSequence = new ArrayList<>();
                                changeCountMap.put(globalId, changeSequence);
                            }
                            changeSequence.add(Integer.valueOf(1));
                        }
                    }
                }
                for (CloudProto$FileOperationList operations : sequenceEntry.getValue().getFileOperationListsList()) {
                    GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
                    for (CloudProto$FileOperation operation : operations.getFileOperationList()) {
                        CloudProto$FileOperation.OperationType fileOp = operation.getOperation();
                        com.google.api.services.drive.model.File globalIdDriveFile = new com.google.api.services.drive.model.File();
                        // Operations with empty or unparsable Drive JSON, or without a Drive id or
                        // global id, are ignored.
                        if (operation.getJsonGdriveFile().length() == 0) {
                            continue;
                        }
                        operation.getJsonGdriveFile();
                        JsonParser parser = jsonFactory.createJsonParser(operation.getJsonGdriveFile());
                        try {
                            parser.parse(globalIdDriveFile);
                        } catch (Exception e) {
                            continue;
                        }
                        String globalId = operation.getGlobalId();
                        if (globalIdDriveFile.getId() == null || globalId == null) {
                            continue;
                        }
                        // Ordinal 0 appends +1 and ordinal 1 appends -1 to the global id's
                        // history; other ordinals leave it unchanged.
                        int ordinal = fileOp.ordinal();
                        if (ordinal == 0) {
                            List<Integer> changeSequence = changeCountMap.getOrDefault(globalId, null);
                            if (changeSequence == null) {
                                changeSequence = new ArrayList<>();
                                changeCountMap.put(globalId, changeSequence);
                            }
                            changeSequence.add(Integer.valueOf(1));
                            changeCountMap.getOrDefault(globalId, null).toString();
                            globalIdDriveFile.getId();
                            // A file that is not known yet gets a synthetic name and is cached and
                            // added to the caller's map, so downloadChanged can fetch it later.
                            if (!altFileMap.containsKey(globalId)) {
                                String defaultName = altNameMap.get(globalId);
                                // For example, id "123p" with no local name gives
                                // "dalnonia_123p.png". With local name "clip" it gives
                                // "dalnonia_123p_clip.mp4". Ids ending in "p" are named as PNG
                                // files and all other ids as JPG.
                                globalIdDriveFile.setName("dalnonia_" + globalId
                                        + (defaultName == null ? "" : "_" + defaultName)
                                        + (defaultName != null ? ".mp4" : globalId.endsWith("p") ? ".png" : ".jpg"));
                                altFileMap.put(globalId, globalIdDriveFile);
                                saveFileMetadata(context, globalIdDriveFile);
                            }
                        } else if (ordinal == 1) {
                            List<Integer> changeSequence = changeCountMap.getOrDefault(globalId, null);
                            if (changeSequence == null) {
                                changeSequence = new ArrayList<>();
                                changeCountMap.put(globalId, changeSequence);
                            }
                            changeSequence.add(Integer.valueOf(-1));
                            changeCountMap.getOrDefault(globalId, null).toString();
                        }
                    }
                }
                // A global id belongs to the label when its net change count is positive
                ArrayList<String> labelsToInclude = new ArrayList<>();
                // Values are summed only when they differ from the previous one, so repeats
                // collapse: [1] and [1,1] give 1 and keep the id, [1,-1] gives 0 and drops it,
                // [1,-1,1] gives 1, while [-1,1] gives 0.
                for (Map.Entry<String, List<Integer>> changeCountEntry : changeCountMap.entrySet()) {
                    List<Integer> changes = changeCountEntry.getValue();
                    int lastCount = 0;
                    int includeCount = 0;
                    for (int i = 0; i < changes.size(); i++) {
                        int currentCount = changes.get(i);
                        if (currentCount != lastCount) {
                            includeCount += currentCount;
                            lastCount = currentCount;
                        }
                    }
                    if (includeCount > 0) {
                        labelsToInclude.add(changeCountEntry.getKey());
                    }
                }
                TextUtils.join(",", labelsToInclude.toArray());
                // For a label created just above, getOrCreateLabelId supplies the row id.
                ContentValues contentValues = tagToRow.getOrDefault(decodedLabel, null);
                long contentValuesRowId;
                if (contentValues == null) {
                    contentValuesRowId = DataContentProvider.getOrCreateLabelId(context.getContentResolver(), decodedLabel, null, null, false);
                } else {
                    contentValuesRowId = contentValues.getAsLong("_id");
                }
                String labelGlobalIds;
                if (contentValues == null) {
                    labelGlobalIds = "";
                } else {
                    labelGlobalIds = contentValues.getAsString("lskic");
                }
                if (labelGlobalIds == null) {
                    labelGlobalIds = "";
                }
                // Current members come from the stored comma list; an empty list yields one empty
                // string, which matches no global id.
                ArraySet<String> currLabelSet = new ArraySet<>(Arrays.asList(labelGlobalIds.split(",")));
                ArrayList<String> matchingRowSelIds = new ArrayList<>();
                // Newly included ids that have a local row are collected by row id for the add
                // marker.
                for (String globalId : labelsToInclude) {
                    if (!currLabelSet.contains(globalId)) {
                        Integer idx = globalIdPosition.get(globalId);
                        if (idx != null) {
                            matchingRowSelIds.add(String.valueOf(recentsCursor.getId(idx.intValue())));
                        }
                    }
                }
                // Members no longer included but present locally are collected for the remove
                // marker.
                ArrayList<String> selIdsToDelete = new ArrayList<>();
                ArrayList<String> globalIdsToDelete = new ArrayList<>();
                ArraySet<String> globalIdSet = new ArraySet<>(0);
                globalIdSet.addAll(labelsToInclude);
                for (String globalId : currLabelSet) {
                    if (!globalIdSet.contains(globalId)) {
                        Integer idx = globalIdPosition.get(globalId);
                        if (idx != null) {
                            selIdsToDelete.add(String.valueOf(recentsCursor.getId(idx.intValue())));
                            if (globalIdFileCount.containsKey(globalId)) {
                                globalIdsToDelete.add(globalId);
                            }
                        }
                    }
                }
                // Markers combine a sign with the label row id: for label row 7, additions pass
                // "+7" and removals "-7", each with the affected screenshot row ids.
                if (matchingRowSelIds.size() > 0 || selIdsToDelete.size() > 0) {
                    if (matchingRowSelIds.size() > 0) {
                        String previousImageId = "+" + contentValuesRowId;
                        DataContentProvider.updateMarkDirty(context.getContentResolver(), previousImageId,
                                AppUtils.toStringArray(matchingRowSelIds), false);
                    }
                    if (selIdsToDelete.size() > 0) {
                        String previousImageId = "-" + contentValuesRowId;
                        DataContentProvider.updateMarkDirty(context.getContentResolver(), previousImageId,
                                AppUtils.toStringArray(selIdsToDelete), false);
                    }
                    for (String globalId : globalIdsToDelete) {
                        Integer count = globalIdFileCount.get(globalId);
                        if (count == null) {
                            continue;
                        }
                        globalIdFileCount.put(globalId, count.intValue() - 1);
                        if (count.intValue() == 0) {
                            if (globalIdPosition.get(globalId) != null) {
                                Integer idx = globalIdPosition.get(globalId);
                                if (idx != null) {
                                    String cloudStorageId = DataContentProvider.getCloudStorageId(context.getContentResolver(),
                                            recentsCursor.getId(idx));
                                    if (cloudStorageId != null) {
                                        context.getContentResolver().delete(DataContentProvider.GOOGLE_DRIVE_CACHE_URI, cloudStorageId, null);
                                    }
                                }
                            }
                            if (globalIdPosition.get(globalId) != null) {
                                Integer idx = globalIdPosition.get(globalId);
                                if (idx != null) {
                                    long rowId = recentsCursor.getId(idx);
                                    queueTask(() -> DataContentProvider.deleteScreenshotEntry(context, rowId));
                                }
                            }
                        }
                    }
                }
                // Sorting makes the new list independent of map iteration order before it is
                // compared with the stored one.
                Collections.sort(labelsToInclude);
                String newLabelGlobalIds = TextUtils.join(",", labelsToInclude.toArray());
                // Only a different member list is written, and that write sets mHasChanges.
                if (!labelGlobalIds.equals(newLabelGlobalIds)) {
                    ContentResolver contentResolver = context.getContentResolver();
                    String[] selectionArgs = {newLabelGlobalIds};
                    contentResolver.update(DataContentProvider.LABELS_STATE_URI, null,
                            String.valueOf(contentValuesRowId), selectionArgs);
                    this.mHasChanges = true;
                }
                AnalyticsUploader sequenceState = mSyncState;
                long deltaStart = sequenceEntry.getValue().getDeltaStart();
                // Stores the highest checkpoint from the reply so the next "/gldi" request asks
                // only for later operations.
                DataContentProvider.updateLabelCheckpoint(sequenceState.context.getContentResolver(), cloudId, deltaStart);
            }
            for (ContentValues labelContentValue : tagToRow.values()) {
                long rowid = labelContentValue.getAsLong("_id");
                long dirtyCount = labelContentValue.containsKey("ltDirty") ? labelContentValue.getAsLong("ltDirty").longValue() : 0L;
                if (dirtyCount != (labelContentValue.containsKey("ltUploaded")
                        ? labelContentValue.getAsLong("ltUploaded").longValue() : 0L)) {
                    DataContentProvider.updateUploadedCounter(context.getContentResolver(), "labels", rowid, dirtyCount);
                }
            }
            return true;
        }

        /**
         * For a downloaded video: copies the downloaded file into the screenshot directory under
         * its stripped Drive name, extracts a thumbnail, replaces the downloaded file with the
         * compressed thumbnail, registers the video with the gallery and records its path in
         * fileInfo. Any failed step returns false and the caller skips the file.
         */
        public final boolean copyVideoWithThumbnail(
                com.google.api.services.drive.model.File drivefile, File fileSourceFile,
                ScreenInfoProto$FileInfo.Builder fileInfo) {
            Context context = mContextRef.get();
            if (context == null) {
                return false;
            }
            File screenshotDir = AppUtils.getScreenshotDir(context);
            File videoFile = new File(screenshotDir + "/" + stripPrefix(drivefile.getName()));
            // The canonical-path check rejects names that would land outside the screenshot
            // directory, for example a stripped name "../x.mp4".
            if (!isInsideDirectory(screenshotDir, videoFile)) {
                return false;
            }
            // Copies in 10000-byte chunks; the loop ends when read returns -1 at end of file.
            byte[] buf = new byte[10000];
            try {
                // copy video file
                try (FileOutputStream fos = new FileOutputStream(videoFile)) {
                    try (FileInputStream fis = new FileInputStream(fileSourceFile)) {
                        int len;
                        do {
                            len = fis.read(buf, 0, 10000);
                            if (len > 0) {
                                fos.write(buf, 0, len);
                            }
                        } while (len > 0);
                    }
                }
            } catch (IOException e) {
                String message = "Exception when trying to copy video and generate thumbnail e = " + e + "\n"
                        + Log.getStackTraceString(e);
                return false;
            }
            Size videoSize = AppUtils.getVideoSize(context, videoFile.getPath());
            if (videoSize == null) {
                return false;
            }
            Bitmap thumbnail = VideoThumbnails.extractDefaultThumbnail(videoSize, videoFile.getPath());
            if (thumbnail == null) {
                return false;
            }
            // The downloaded file must be deleted before the thumbnail takes its place; a failed
            // delete leaves the video copy but reports failure.
            if (!fileSourceFile.delete()) {
                return false;
            }
            try {
                // the source file is replaced by the video thumbnail
                if (fileSourceFile.createNewFile()) {
                    try (FileOutputStream fos = new FileOutputStream(fileSourceFile)) {
                        AppUtils.compressBitmap(thumbnail, Preferences.getJpgQuality(context), fos);
                    }
                    FileHelper.saveFilePathToGallery(context, videoFile.getPath());
                }
                ScreenInfoProto$ThumbnailInfo.Builder thumbInfo = ScreenInfoProto$ThumbnailInfo.newBuilder(fileInfo.getThumbnailInfo());
                String path = videoFile.getPath();
                                thumbInfo.setVideoPath(path);
                                fileInfo.setThumbnailInfo(thumbInfo.build());
                return true;
            } catch (IOException e) {
                String message = "Exception when trying to update tempFile e = " + e + "\n" + Log.getStackTraceString(e);
                return false;
            }
        }

        /**
         * Compares each listed owner's email with the selected account name; a file without owner
         * data counts as not owned.
         */
        public final boolean isOwnedByUser(com.google.api.services.drive.model.File file) {
            if (file.getOwners() == null) {
                return false;
            }
            for (User user : file.getOwners()) {
                if (user.getEmailAddress().equals(mCredential.getSelectedAccountName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Deletes label rows queued in mPendingRowDeletes and the shared screenshots only they
         * referenced. Ids in kept labels count their labels; ids seen only in deleted labels get
         * 0. For example, deleted label A holding "g1,g2" and kept label B holding "g2" give g1→0
         * and g2→1, so only g1's row is a candidate. Afterwards each queued label row is deleted
         * and the set cleared.
         */
        public void flushPendingRowDeletes(Context context) {
            if (mPendingRowDeletes.size() != 0) {
                String[] projection = {"_id", "lskic"};
                ArrayMap<Long, ContentValues> labels = new ArrayMap<>();
                DataContentProvider.loadLabelRows(context.getContentResolver(), projection, null, labels);
                ArrayMap<String, Integer> keptGlobalIds = new ArrayMap<>();
                for (Map.Entry<Long, ContentValues> labelEntry : labels.entrySet()) {
                    String globalIds = labelEntry.getValue().getAsString("lskic");
                    if (globalIds != null && !globalIds.isEmpty()) {
                        for (String globalId : globalIds.split(",")) {
                            Integer count;
                            // Processing order does not matter: a kept label seen first sets 1 and
                            // the deleted label skips the id, while a deleted label seen first
                            // sets 0 and the kept label raises it to 1.
                            if (mPendingRowDeletes.contains(labelEntry.getKey())) {
                                if (keptGlobalIds.containsKey(globalId)) {
                                    continue;
                                }
                                count = 0;
                            } else {
                                count = !keptGlobalIds.containsKey(globalId) ? Integer.valueOf(1)
                                        : Integer.valueOf(keptGlobalIds.get(globalId).intValue() + 1);
                            }
                            keptGlobalIds.put(globalId, count);
                        }
                        continue;
                    }
                    String message = "There were no global Ids for the label '" + labelEntry.getKey() + "'";
                }
                ThumbnailCursor recentsCursor = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(context, null);
                ArrayMap<String, Integer> globalIdPosition = new ArrayMap<>();
                for (int i = 0; i < recentsCursor.cursor.rowCount; i++) {
                    globalIdPosition.put(recentsCursor.getGlobalId(i), i);
                }
                for (Map.Entry<String, Integer> keptGlobalIdEntry : keptGlobalIds.entrySet()) {
                    if (keptGlobalIdEntry.getValue().intValue() > 0) {
                        continue;
                    }
                    String globalId = keptGlobalIdEntry.getKey();
                    if (!globalIdPosition.containsKey(globalId)) {
                        continue;
                    }
                    int globalIdIndex = globalIdPosition.get(globalId);
                    // The user's own screenshots are kept even when no remaining label references
                    // them; only rows another account shared are deleted.
                    if (recentsCursor.getSharedBy(globalIdIndex) == null) {
                        continue;
                    }
                    recentsCursor.getId(globalIdIndex);
                    DataContentProvider.deleteScreenshotEntry(context, recentsCursor.getId(globalIdIndex));
                }
                for (Long rowSelId : mPendingRowDeletes) {
                    long rowId = rowSelId;
                    context.getContentResolver().delete(DataContentProvider.LABELS_INFO_URI, String.valueOf(rowId), null);
                }
                mPendingRowDeletes.clear();
            }
        }

        /**
         * Lets queued database changes take effect. With a host registered, runQueuedTasks is
         * posted to the activity's UI thread to run when the activity is visible; the host must be
         * a ProcessImageActivity.SyncListener or the cast fails. Without a host, the queued tasks
         * run here under the lock.
         */
        public final void postRefresh() {
            BackupHost backupHost;
            try {
                mStateLock.lock();
                backupHost = mBackupHost;
            } finally {
                mStateLock.unlock();
            }
            if (backupHost != null) {
                // Created once per task and kept in the field, because the activity only gets a
                // weak reference to it.
                if (mPostRunRunnable == null) {
                    mPostRunRunnable = BackupTask::runQueuedTasks;
                }
                WeakReference<Runnable> reference = new WeakReference<>(mPostRunRunnable);
                ProcessImageActivity.SyncListener host = (ProcessImageActivity.SyncListener) backupHost;
                String activityTag = ProcessImageActivity.TAG;
                ProcessImageActivity activity = host.activityRef.get();
                if (activity != null) {
                    activity.runOnUiThread(() -> activity.runWhenVisible(reference));
                }
            } else {
                try {
                    mStateLock.lock();
                    for (Runnable runnable : mQueuedTasks) {
                        runnable.run();
                    }
                    mQueuedTasks.clear();
                } finally {
                    mStateLock.unlock();
                }
            }
        }

        /**
         * One sync round. It gathers Drive changes, rebuilds a per-global-id view of the cached
         * Drive files, then applies server label operations, pushes local deletions, uploads new
         * files, updates files already on Drive, downloads newer remote ones and pushes label
         * membership. Each step can end the round with false; exceptions are caught and classified
         * at the end, so the result is false rather than a thrown exception.
         */
        public final boolean runSync(Context context) {
            Exception error;
            try {
                ArrayList<com.google.api.services.drive.model.File> newFiles = new ArrayList<>();
                ArrayList<com.google.api.services.drive.model.File> changedDriveFiles = new ArrayList<>();
                ArrayList<com.google.api.services.drive.model.File> deletedFiles = new ArrayList<>();
                boolean isOnline;
                long timeElapsed;
                // Collection repeats only when the network was down at the check and the pass,
                // including the wait for reconnection, took over 5 seconds, so the lists reflect
                // the state after reconnecting; a 30-second outage triggers one more collection.
                do {
                    long currentTime = SystemClock.elapsedRealtime();
                    newFiles.clear();
                    changedDriveFiles.clear();
                    deletedFiles.clear();
                    boolean collected;
                    try {
                        collected = collectChanges(context, newFiles, changedDriveFiles, deletedFiles);
                    } catch (UserRecoverableAuthIOException e) {
                        // Consent is needed: the prompt is started and this round ends.
                        handleAuthRecovery(e);
                        return false;
                    }
                    if (!collected) {
                        return false;
                    }
                    // mAuthReadyFlag lets setHost replay this to a host registered later.
                    Runnable authResolvedCallback;
                    try {
                        mStateLock.lock();
                        mAuthReadyFlag = true;
                        authResolvedCallback = mAuthResolvedCallback;
                    } finally {
                        mStateLock.unlock();
                    }
                    if (authResolvedCallback != null) {
                        authResolvedCallback.run();
                    }
                    isOnline = ConnectivityReceiver.isNetworkAvailable();
                    waitForNetworkOrException(context);
                    timeElapsed = SystemClock.elapsedRealtime() - currentTime;
                } while (!isOnline && timeElapsed > 5000L);

                // Files found by collectChanges are cached first, so the cache read below includes
                // them.
                for (com.google.api.services.drive.model.File file : newFiles) {
                    String message = "New file since last update file = " + file.getName() + " id = " + file.getId()
                            + " modified time = " + file.getModifiedTime() + " mRoundNewestLastUpdateTime = "
                            + new DateTime(mLastUpdateTime, 0);
                    saveFileMetadata(context, file);
                }
                if (isCancelled()) {
                    return false;
                }
                // Cached Drive metadata keyed by Drive id; an unreadable cache resets the sync
                // state and ends the round, and the reset makes processInBackground run a full
                // round.
                ArrayMap<String, String> cloudFiles = new ArrayMap<>();
                try {
                    DataContentProvider.loadDriveCacheJson(context, cloudFiles);
                } catch (Exception e) {
                    resetSyncState(context);
                    return false;
                }
                newFiles.clear();
                ArrayMap<String, com.google.api.services.drive.model.File> remoteFiles = new ArrayMap<>();
                ArrayMap<String, com.google.api.services.drive.model.File> latestDriveFileOfGlobalId = new ArrayMap<>();
                GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
                // Keeps one Drive file per global id. The current choice stays when it is live,
                // not older than the candidate, and either owned by this account or the candidate
                // is not; otherwise the candidate replaces it, so an owned copy beats another
                // account's copy whatever their times. A kept choice deletes the candidate's cache
                // row; a replaced choice has its row deleted only if it was owned.
                for (Map.Entry<String, String> cloudFileEntry : cloudFiles.entrySet()) {
                    com.google.api.services.drive.model.File driveFileTemp = new com.google.api.services.drive.model.File();
                    jsonFactory.createJsonParser(cloudFileEntry.getValue()).parse(driveFileTemp);
                    // Also indexed by stripped name; a later entry with the same stripped name
                    // replaces an earlier one.
                    remoteFiles.put(stripPrefix(driveFileTemp.getName()), driveFileTemp);
                    // Cache entries without a global id in their name stay out of the
                    // per-global-id map.
                    String globalId = parseGlobalId(driveFileTemp.getName());
                    if (globalId == null) {
                        if (driveFileTemp.getTrashed() != null && !driveFileTemp.getTrashed()) {
                            driveFileTemp.getName();
                        }
                        continue;
                    }
                    com.google.api.services.drive.model.File cachedFile = latestDriveFileOfGlobalId.getOrDefault(globalId, null);
                    String droppedId;
                    if (cachedFile != null && (cachedFile.getTrashed() == null || !cachedFile.getTrashed())
                            && (cachedFile.getModifiedTime() == null || driveFileTemp.getModifiedTime() == null
                            || cachedFile.getModifiedTime().getValue() >= driveFileTemp.getModifiedTime().getValue())
                            && (isOwnedByUser(cachedFile) || !isOwnedByUser(driveFileTemp))) {
                        driveFileTemp.getId();
                        droppedId = driveFileTemp.getId();
                    } else {
                        latestDriveFileOfGlobalId.put(globalId, driveFileTemp);
                        // Keep the owned version
                        if (cachedFile == null || !isOwnedByUser(cachedFile)) {
                            continue;
                        }
                        cachedFile.getId();
                        droppedId = cachedFile.getId();
                    }
                    context.getContentResolver().delete(DataContentProvider.GOOGLE_DRIVE_CACHE_URI, droppedId, null);
                }
                File[] allLocalFiles = listLocalFiles(context);
                if (isCancelled()) {
                    return false;
                }
                ArrayMap<String, com.google.api.services.drive.model.File> pendingUploads = new ArrayMap<>();
                ThumbnailCursor recentsCursor = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(context, null);
                ArrayMap<String, com.google.api.services.drive.model.File> changedByName = new ArrayMap<>();
                // changedByName is keyed by full Drive name: live changed files first, then live
                // cached files whose name is not yet present.
                for (com.google.api.services.drive.model.File file : changedDriveFiles) {
                    if (file.getTrashed() != null && file.getTrashed()) {
                        file.getId();
                        continue;
                    }
                    file.getName();
                    changedByName.put(file.getName(), file);
                }
                for (com.google.api.services.drive.model.File file : remoteFiles.values()) {
                    if (file.getTrashed() != null && file.getTrashed()) {
                        file.getId();
                        continue;
                    }
                    if (!changedByName.containsKey(file.getName())) {
                        file.getName();
                        changedByName.put(file.getName(), file);
                    }
                }
                // Label operations must succeed before any upload, so deletions and uploads see
                // the current label state.
                if (!updateLocalLabel(context, recentsCursor, latestDriveFileOfGlobalId)) {
                    return false;
                }
                for (com.google.api.services.drive.model.File file : pendingUploads.values()) {
                    saveFileMetadata(context, file);
                }
                ArrayMap<String, DataContentProvider.BasicThumbnailProperties> uploadedThumbnailProperties = new ArrayMap<>();
                for (int i = 0; i < recentsCursor.cursor.rowCount; i++) {
                    DataContentProvider.BasicThumbnailProperties properties = recentsCursor.getProperties(context, i);
                    uploadedThumbnailProperties.put(recentsCursor.getGlobalId(i), properties);
                }
                // Locally deleted screenshots keyed by global id; the local-file loop does not
                // upload them, and downloadChanged skips them when the Drive copy is the user's
                // own.
                Map<String, Long> localFiles = DataContentProvider.getDeletedScreenshotIds(context);
                removeDeletedFiles(context, localFiles, latestDriveFileOfGlobalId);
                if (isCancelled()) {
                    return false;
                }
                // Global ids noted here are skipped by uploadMissing in this round.
                ArrayMap<String, Long> sharedRowIds = new ArrayMap<>();
                ArrayMap<String, String> fileNamesToGlobalIds = new ArrayMap<>();
                // Maps a video file's name to its row's global id, because video names need not
                // start with the global id.
                for (int i = 0; i < recentsCursor.cursor.rowCount; i++) {
                    String payloadPath = recentsCursor.getVideo(i);
                    if (payloadPath != null && !payloadPath.isEmpty()) {
                        fileNamesToGlobalIds.put(new File(payloadPath).getName(), recentsCursor.getGlobalId(i));
                    }
                }
                Map<String, String> altNameMap = buildNameMap(recentsCursor);
                ArrayMap<String, File> newlyUploadedFiles = new ArrayMap<>();
                boolean isWhitelisted = isWhitelistedUser();
                // For each local file the global id comes from the video map or from the name
                // before its first dot, so "123p.png" gives "123p". Video thumbnails and deleted
                // screenshots are skipped; the rest are noted for later steps and, when their row
                // belongs to this account, uploaded unless they already reached Drive.
                for (File file : allLocalFiles) {
                    if (isCancelled()) {
                        return false;
                    }
                    String fileName = file.getName();
                    String globalId;
                    if (fileName != null) {
                        globalId = fileNamesToGlobalIds.getOrDefault(fileName, null);
                        if (globalId == null) {
                            // A name without a dot uses the whole name; a name starting with a dot
                            // gives an empty id.
                            String[] parts = fileName.split("\\.");
                            if (parts.length != 0) {
                                globalId = parts[0];
                            } else {
                                globalId = null;
                            }
                        }
                    } else {
                        globalId = null;
                    }
                    if (globalId == null) {
                        file.getName();
                    } else if (altNameMap.containsKey(globalId) && !AppUtils.isVideoPath(file.getPath())) {
                        String message = "Skipping upload of file " + file + " since it is a video thumbnail";
                    } else if (!localFiles.containsKey(globalId)) {
                        newlyUploadedFiles.put(globalId, file);
                        if (!uploadedThumbnailProperties.containsKey(globalId)) {
                            file.getPath();
                        } else if (!pendingUploads.containsKey(globalId)) {
                            com.google.api.services.drive.model.File existingDriveFile =
                                    latestDriveFileOfGlobalId.getOrDefault(globalId, null);
                            if (uploadedThumbnailProperties.containsKey(globalId)) {
                                DataContentProvider.BasicThumbnailProperties thumbnailProperties =
                                        uploadedThumbnailProperties.getOrDefault(globalId, null);
                                if (thumbnailProperties != null && thumbnailProperties.ownerOrNullIfMe == null) {
                                    // A positive lastModifiedTime marks a row already seen on
                                    // Drive; for a whitelisted user whose Drive copy is not yet
                                    // shared by link, such a row is set aside and marks the round
                                    // as changed.
                                    if (isWhitelisted && !isSharedWithLink(existingDriveFile)) {
                                        if (thumbnailProperties.lastModifiedTime > 0L) {
                                            file.getName();
                                            sharedRowIds.put(globalId, thumbnailProperties.rowSelId);
                                            mHasChanges = true;
                                            continue;
                                        }
                                    } else {
                                        file.getName();
                                        // Files already on Drive are not uploaded here;
                                        // uploadMissing handles their later edits.
                                        if (thumbnailProperties.lastModifiedTime > 0L) {
                                            continue;
                                        }
                                    }
                                    // A new file is uploaded now, and its Drive record replaces
                                    // any earlier one for the global id.
                                    com.google.api.services.drive.model.File newFile =
                                            updateOrUploadFile(context, thumbnailProperties, file, existingDriveFile, false);
                                    String message = "Result of updateOrUpload: driveFile = " + newFile + " pretty: "
                                            + (newFile == null ? null : newFile.toPrettyString());
                                    if (newFile != null) {
                                        latestDriveFileOfGlobalId.put(globalId, newFile);
                                    }
                                }
                            }
                        }
                    }
                }
                // Rows are re-read because uploads changed cloud ids, times and counters.
                ThumbnailCursor updatedCursor = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(context, null);
                uploadedThumbnailProperties.clear();
                for (int i = 0; i < updatedCursor.cursor.rowCount; i++) {
                    DataContentProvider.BasicThumbnailProperties properties = updatedCursor.getProperties(context, i);
                    uploadedThumbnailProperties.put(updatedCursor.getGlobalId(i), properties);
                }
                // Deletions made during the upload step join the map so downloadChanged does not
                // restore them.
                Map<String, Long> newDeletions = DataContentProvider.getDeletedScreenshotIds(context);
                localFiles.putAll(newDeletions);
                if (!uploadMissing(context, newlyUploadedFiles, latestDriveFileOfGlobalId, sharedRowIds, updatedCursor)) {
                    return false;
                }
                if (!downloadChanged(context, localFiles, latestDriveFileOfGlobalId, uploadedThumbnailProperties,
                        changedDriveFiles, pendingUploads)) {
                    return false;
                }
                // update cursor and properties again with new downloads
                ThumbnailCursor downloadedCursor = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(context, null);
                uploadedThumbnailProperties.clear();
                for (int i = 0; i < downloadedCursor.cursor.rowCount; i++) {
                    DataContentProvider.BasicThumbnailProperties properties = downloadedCursor.getProperties(context, i);
                    uploadedThumbnailProperties.put(downloadedCursor.getGlobalId(i), properties);
                }
                if (!uploadLabelChanges(context, downloadedCursor, newlyUploadedFiles, uploadedThumbnailProperties,
                        changedByName, latestDriveFileOfGlobalId)) {
                    return false;
                }
                // Queued tasks mean local data is waiting to be applied, which also calls for a
                // refresh.
                try {
                    mStateLock.lock();
                    if (mQueuedTasks.size() > 0) {
                        mHasChanges = true;
                    }
                } finally {
                    mStateLock.unlock();
                }
                if (mHasChanges) {
                    postRefresh();
                }
                return true;
            } catch (Exception e) {
                error = e;
            }
            // Interruptions from revocation or lost network end quietly. A 404 naming the folder
            // resets all sync state and forgets the folder; a 404 about a single file drops that
            // file from the cache; SSL and unknown-host errors end quietly; everything else is
            // logged with tag "ip".
            if (!(error instanceof InterruptedIOException) && !(error instanceof InterruptedException)) {
                if (error instanceof GoogleJsonResponseException) {
                    if (((GoogleJsonResponseException) error).getStatusCode() == 404) {
                        if (error.getMessage() != null && error.getMessage().contains(mFolderId)) {
                            resetSyncState(context);
                            Preferences.setFolderId(context, null);
                            return false;
                        }
                        if (handleNotFound(context, error)) {
                            return false;
                        }
                    }
                } else if (error instanceof SSLException || error instanceof UnknownHostException) {
                    return false;
                }
                CrashLogger.logException(error, "ip", "Cloud backup", null);
            }
            return false;
        }

        /**
         * Applies a remote description to a local row. The description is decrypted with the key
         * pair and parsed; a missing, undecryptable or unparsable one acts as empty. Remote titles
         * replace local ones only when present, the has-notes flag and note text follow the remote
         * note, and the row is written and mHasChanges set only if title or note differ, so a
         * remote note "hi" over an empty local note is written.
         */
        public final void updateNotesTitle(Context context, long rowid, String encryptedString) {
            String empty = "";
            String decodedString;
            if (encryptedString != null) {
                try {
                    decodedString = SignatureVerifier.decrypt(encryptedString, mKeyPair);
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException
                        | IllegalBlockSizeException | IllegalArgumentException e) {
                    decodedString = "";
                }
            } else {
                decodedString = "";
            }
            // A missing row gives a default title and an empty note.
            Pair noteTitlePair = DataContentProvider.getNoteTitleAndText(context.getContentResolver(), rowid);
            Object first;
            if (noteTitlePair == null || (first = noteTitlePair.first) == null) {
                first = ScreenInfoProto$NotesTitle.newBuilder().build();
            }
            ScreenInfoProto$NotesTitle localTitle = (ScreenInfoProto$NotesTitle) first;
            ImageDescription imageDescription;
            try {
                imageDescription = ImageDescription.parse(decodedString);
                imageDescription.toPrettyString();
            } catch (Exception e) {
                imageDescription = new ImageDescription();
            }
            Object second;
            String localNote;
            if (noteTitlePair != null && (second = noteTitlePair.second) != null) {
                localNote = (String) second;
            } else {
                localNote = "";
            }
            ScreenInfoProto$NotesTitle.Builder notesTitle = ScreenInfoProto$NotesTitle.newBuilder(localTitle);
            if (imageDescription.getTopTitle() != null) {
                notesTitle.setTopTitle(imageDescription.getTopTitle());
            }
            if (imageDescription.getBottomTitle() != null) {
                notesTitle.setBottomTitle(imageDescription.getBottomTitle());
            }
            notesTitle.setHasNotes(imageDescription.getNote() != null && !imageDescription.getNote().isEmpty());
            String remoteNote = imageDescription.getNote() != null ? imageDescription.getNote() : empty;
            // Compares the whole title message, so a change in either title or in the flag alone
            // triggers a write.
            if (!localTitle.equals(notesTitle.build()) || !remoteNote.equals(localNote)) {
                DataContentProvider.updateNoteTitleAndText(context.getContentResolver(), rowid, notesTitle.build(), remoteNote, false);
                mHasChanges = true;
            }
        }

        // Note that modifiedTime can change even when the underlying content was not modified.
        public final void saveFileMetadata(Context context, com.google.api.services.drive.model.File file) {
            // Caches the file's metadata under its Drive id, replacing any previous entry, then
            // raises mLastUpdateTime: with 1000 stored, a file at 1500 makes it 1500 and one at
            // 900 leaves it. Files without a modified time leave it unchanged.
            DataContentProvider.updateDriveCacheEntry(context, file.getId(), file.toString());
            if (file.getModifiedTime() != null) {
                mLastUpdateTime = Math.max(mLastUpdateTime, file.getModifiedTime().getValue());
            }
        }

        /**
         * Pushes local label membership to the server. Labels without a cloud id are registered
         * through "/mkl". Each label's local rows are compared with its lskic list: new members
         * become ADD operations, departed members REMOVE operations, and files owned by another
         * account are first uploaded to this account's Drive. The lists go to "/op" with each
         * label's checkpoint; only after that succeeds do the queued applyLabelUpdate calls store
         * the new lists and counters.
         */
        public final boolean uploadLabelChanges(Context context, ThumbnailCursor imageIds, Map<String, File> localFiles,
                Map<String, DataContentProvider.BasicThumbnailProperties> propertiesMap,
                Map<String, com.google.api.services.drive.model.File> driveFiles,
                Map<String, com.google.api.services.drive.model.File> tagToLatestFile) throws IOException, BadPaddingException,
                NoSuchAlgorithmException, IllegalBlockSizeException, JSONException, NoSuchPaddingException,
                InvalidKeyException, InterruptedException {
            ArrayMap<Long, ContentValues> labelValues = new ArrayMap<>();
            DataContentProvider.loadLabelRows(context.getContentResolver(), null, null, labelValues);
            ArrayMap<Long, String> rowSelIdGlobalId = new ArrayMap<>();
            for (int i = 0; i < imageIds.cursor.rowCount; i++) {
                rowSelIdGlobalId.put(imageIds.getId(i), imageIds.getGlobalId(i));
            }
            AnalyticsUploader syncState = mSyncState;
            Collection<ContentValues> labelRows = labelValues.values();
            ArrayMap<String, ContentValues> pendingTagToRow = new ArrayMap<>();
            ArrayList<String> pendingTags = new ArrayList<>();
            for (ContentValues labelValue : labelRows) {
                if (labelValue.containsKey("cloudStorageId")) {
                    continue;
                }
                String tag = labelValue.getAsString("tag");
                pendingTagToRow.put(tag, labelValue);
                // Tags are sent as URL-safe Base64 without wrapping and joined with commas.
                pendingTags.add(Base64.encodeToString(tag.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            }
            boolean labelsCreated;
            if (pendingTags.size() != 0) {
                String response = syncState.postWithToken("/mkl", TextUtils.join(",", pendingTags), null);
                if (response == null) {
                    labelsCreated = false;
                } else {
                    try {
                        if (response.length() > 0) {
                            JSONObject root = new JSONObject(response);
                            Iterator<String> iterator = root.keys();
                            while (iterator.hasNext()) {
                                String tag = iterator.next();
                                // Reply keys are used as plain tags mapping to new cloud ids; a
                                // missing value gives an empty string from optString.
                                String cloudStorageId = root.optString(tag);
                                DataContentProvider.updateLabelCloudStorageId(syncState.context.getContentResolver(), tag, cloudStorageId);
                                // Updating the in-memory row lets the "/op" body below include
                                // this label in the same round.
                                if (pendingTagToRow.containsKey(tag)) {
                                    pendingTagToRow.get(tag).put("cloudStorageId", cloudStorageId);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        CrashLogger.logException(e, "ov", "Error when processing response from server e = " + e + " response = " + response,
                                null);
                    }
                    labelsCreated = true;
                }
            } else {
                labelsCreated = true;
            }
            if (!labelsCreated) {
                return false;
            }
            ArrayList<Runnable> tasks = new ArrayList<>();
            for (Map.Entry<Long, ContentValues> labelEntry : labelValues.entrySet()) {
                long ltUploaded = 0L;
                ContentValues value = labelEntry.getValue();
                String labelTag = value.getAsString("tag");
                String rowSelIds = value.getAsString("rowSelIds");
                ArraySet<String> globalIds = new ArraySet<>(0);
                if (rowSelIds != null && !rowSelIds.isEmpty()) {
                    // rowSelIds holds local row ids; ids without a row in the cursor are ignored,
                    // and a value that is not a number makes parseLong throw.
                    for (String rowSelId : rowSelIds.split(",")) {
                        if (!rowSelId.isEmpty()) {
                            long rowid = Long.parseLong(rowSelId);
                            if (rowSelIdGlobalId.containsKey(rowid)) {
                                globalIds.add(rowSelIdGlobalId.get(rowid));
                            }
                        }
                    }
                }
                String labelKnownGlobalIds = value.getAsString("lskic");
                if (labelKnownGlobalIds == null) {
                    labelKnownGlobalIds = "";
                }
                ArraySet<String> labelsKnownGlobalIds = new ArraySet<>(Arrays.asList(labelKnownGlobalIds.split(",")));
                CloudProto$FileOperationList.Builder folderOpListBuilder = CloudProto$FileOperationList.newBuilder();
                ArrayMap<String, com.google.api.services.drive.model.File> uploadCache = new ArrayMap<>();
                // Ids without a known Drive file are skipped and stay out of the operation list.
                for (String globalId : globalIds) {
                    if (!labelsKnownGlobalIds.contains(globalId)) {
                        com.google.api.services.drive.model.File driveFile = tagToLatestFile.get(globalId);
                        if (driveFile == null) {
                            continue;
                        }
                        driveFile.getId();
                        User owner = getOwner(driveFile);
                        CloudProto$FileOperation.Builder operationBuilder = CloudProto$FileOperation.newBuilder();
                        CloudProto$FileOperation.OperationType fileOpAdd = CloudProto$FileOperation.OperationType.ADD;
                                                operationBuilder.setOperation(fileOpAdd);
                                                operationBuilder.setGlobalId(globalId);
                        // Own files are described by the minimal metadata from
                        // buildRemoteMetadata.
                        if (owner == null) {
                            driveFile.getId();
                            operationBuilder.setJsonGdriveFile(buildRemoteMetadata(driveFile).toString());
                            folderOpListBuilder.addFileOperation(operationBuilder);
                        } else {
                            // Files owned by others are uploaded to the user's drive first
                            com.google.api.services.drive.model.File uploadedRemoteFile = uploadCache.get(driveFile.getId());
                            // The copy is uploaded once per Drive file within this label; a failed
                            // upload leaves the member out.
                            if (uploadedRemoteFile == null) {
                                driveFile.getId();
                                uploadedRemoteFile = updateOrUploadFile(context, propertiesMap.get(globalId),
                                        localFiles.get(globalId), null, true);
                                if (uploadedRemoteFile == null) {
                                    driveFile.getId();
                                    continue;
                                }
                                uploadCache.put(driveFile.getId(), uploadedRemoteFile);
                            }
                            uploadedRemoteFile.getId();
                            driveFile.getId();
                            operationBuilder.setJsonGdriveFile(buildRemoteMetadata(uploadedRemoteFile).toString());
                            folderOpListBuilder.addFileOperation(operationBuilder);
                        }
                    }
                }
                // Members removed locally produce REMOVE operations carrying only the Drive id;
                // setting the factory makes toString produce JSON.
                for (String globalId : labelsKnownGlobalIds) {
                    if (globalId.isEmpty()) {
                        continue;
                    }
                    if (!globalIds.contains(globalId)) {
                        com.google.api.services.drive.model.File driveFile = tagToLatestFile.get(globalId);
                        if (driveFile != null) {
                            driveFile.getId();
                            com.google.api.services.drive.model.File removedFile = new com.google.api.services.drive.model.File();
                            removedFile.setFactory(GsonFactory.getDefaultInstance());
                            removedFile.setId(driveFile.getId());
                            CloudProto$FileOperation.Builder operationBuilder = CloudProto$FileOperation.newBuilder();
                            CloudProto$FileOperation.OperationType fileOpRemove = CloudProto$FileOperation.OperationType.REMOVE;
                                                        operationBuilder.setOperation(fileOpRemove);
                                                        operationBuilder.setGlobalId(globalId);
                            operationBuilder.setJsonGdriveFile(removedFile.toString());
                            folderOpListBuilder.addFileOperation(operationBuilder);
                        }
                    }
                }
                long ltDirty;
                if (value.containsKey("ltDirty")) {
                    ltDirty = value.getAsLong("ltDirty");
                } else {
                    ltDirty = 0L;
                }
                if (value.containsKey("ltUploaded")) {
                    ltUploaded = value.getAsLong("ltUploaded");
                }
                // A label whose counters differ still gets applyLabelUpdate without any
                // operations, so its counters catch up.
                if (folderOpListBuilder.getFileOperationCount() > 0 || ltDirty != ltUploaded) {
                    long labelId = labelEntry.getKey();
                    long finalLtDirty = ltDirty;
                    // Deferred so the stored list changes only after "/op" succeeds; a failed post
                    // leaves the old list to be compared again next round.
                    tasks.add(() -> applyLabelUpdate(labelTag, labelId, context, globalIds, finalLtDirty));
                    if (folderOpListBuilder.getFileOperationCount() > 0) {
                        AnalyticsUploader opState = mSyncState;
                        CloudProto$FileOperationList operationList = folderOpListBuilder.build();
                        opState.pendingFileOps.put(labelTag, operationList);
                    }
                }
            }
            AnalyticsUploader flushState = mSyncState;
            boolean flushed;
            if (flushState.pendingFileOps.size() != 0) {
                ArrayMap<String, String> tagToCloudId = new ArrayMap<>();
                for (ContentValues labelValue : labelRows) {
                    if (labelValue.containsKey("cloudStorageId")) {
                        tagToCloudId.put(labelValue.getAsString("tag"), labelValue.getAsString("cloudStorageId"));
                    }
                }
                ArrayMap<String, Long> checkPoints = new ArrayMap<>();
                for (ContentValues labelValue : labelRows) {
                    checkPoints.put(labelValue.getAsString("tag"), labelValue.getAsLong("checkpoint").longValue());
                }
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, CloudProto$FileOperationList> entry : flushState.pendingFileOps.entrySet()) {
                    String message = "flushOutput label = '" + entry.getKey() + "' operations = '" + entry.getValue() + "'";
                    if (tagToCloudId.containsKey(entry.getKey())) {
                        String cloudStorageId = tagToCloudId.get(entry.getKey());
                        if (cloudStorageId != null) {
                            // Each entry is "cloudId:checkpoint:operations", for example
                            // "c1:42:<base64>", joined with commas; a missing checkpoint is sent
                            // as 0.
                            String encodedOperations = Base64.encodeToString(entry.getValue().toByteArray(),
                                    Base64.URL_SAFE | Base64.NO_WRAP);
                            if (builder.length() > 0) {
                                builder.append(",");
                            }
                            Long checkPoint = checkPoints.get(entry.getKey());
                            if (checkPoint == null) {
                                checkPoint = 0L;
                            }
                            builder.append(cloudStorageId);
                            builder.append(":");
                            builder.append(checkPoint);
                            builder.append(":");
                            builder.append(encodedOperations);
                            continue;
                        }
                    }
                    // A label still without a cloud id is left out of this request.
                    String key = entry.getKey();
                }
                if (builder.length() != 0) {
                    builder.toString();
                    // The reply maps cloud id to new checkpoint; a missing value is stored as 0 by
                    // optLong.
                    String response = flushState.postWithToken("/op", builder.toString(), null);
                    if (response == null) {
                        flushed = false;
                    } else {
                        try {
                            if (response.length() > 0) {
                                JSONObject object = new JSONObject(response);
                                Iterator<String> iterator = object.keys();
                                while (iterator.hasNext()) {
                                    String cloudStorageId = iterator.next();
                                    long checkpoint = object.optLong(cloudStorageId);
                                    DataContentProvider.updateLabelCheckpoint(flushState.context.getContentResolver(),
                                            cloudStorageId, checkpoint);
                                }
                            }
                        } catch (JSONException e) {
                            CrashLogger.logException(e, "ov",
                                    "Error when processing response from server e = " + e + " response = " + response,
                                    null);
                        }
                        flushed = true;
                    }
                } else {
                    flushed = true;
                }
            } else {
                flushed = true;
            }
            // Local label rows are updated only when the operations reached the server or there
            // were none to send.
            if (flushed) {
                for (Runnable runnable : tasks) {
                    runnable.run();
                }
                return true;
            }
            return false;
        }

        // Returns the drive file after uploading it or its changed description
        public final com.google.api.services.drive.model.File updateOrUploadFile(Context context,
                DataContentProvider.BasicThumbnailProperties thumbnailProperties, File fileToSync,
                com.google.api.services.drive.model.File existingDriveFile, boolean forceUpload)
                throws IOException, InterruptedException {
            // Writes the payload plus trailer to a temporary file, decides whether the content
            // must go up, updates or creates the Drive file, then syncs the encrypted description.
            // Returns the resulting Drive file, the existing one when nothing was uploaded, or
            // null when the temporary file or its content cannot be produced. Once created, the
            // temporary file is deleted on every path.
            long rowid = thumbnailProperties.rowSelId;
            long localDirtyCounter = thumbnailProperties.dirtyCounter;
            File tempFile = ShareController.createShareTempFile(context);
            if (tempFile == null) {
                return null;
            }
            try (FileOutputStream tempFileWritable = new FileOutputStream(tempFile)) {
                if (!writeFileInfo(context, thumbnailProperties, fileToSync, tempFileWritable)) {
                    return null;
                }
                boolean changed;
                // Forced uploads always go; an own file goes when no Drive copy exists or the MD5
                // of the full temporary file differs from Drive's checksum; a file owned by
                // someone else is not uploaded unless forced.
                if (!forceUpload) {
                    if (thumbnailProperties.ownerOrNullIfMe == null) {
                        // Hashing the exact bytes Drive would receive lets an unchanged payload
                        // and trailer skip the upload.
                        String tempFileHash = AppUtils.computeMd5(new FileChunkProvider(tempFile), null);
                        if (existingDriveFile == null) {
                            changed = true;
                        } else {
                            changed = !tempFileHash.equals(existingDriveFile.getMd5Checksum());
                        }
                    } else {
                        changed = false;
                    }
                } else {
                    changed = true;
                }
                String cipherText = "";
                com.google.api.services.drive.model.File driveFile;
                if (changed) {
                    FileContent mediaContent = new FileContent(
                            fileToSync.getName().endsWith(".mp4") ? "video/mp4" : "image/*", tempFile);
                    fileToSync.getName();
                    if (existingDriveFile != null) {
                        existingDriveFile.getId();
                    }
                    com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
                    // An existing Drive file gets new content under its id; otherwise a new file
                    // is created in the backup folder.
                    if (existingDriveFile != null) {
                        waitForNetworkOrException(context);
                        Drive.Files files = mDriveService.files();
                        String id = existingDriveFile.getId();
                        Drive.Files.Update request = files.update(id, newFile, mediaContent);
                        request.setFields("id, name, parents, trashed, modifiedTime, md5Checksum, description, owners(emailAddress), size, appProperties, permissions(id,type,role)");
                        driveFile = executeWithRetry(request);
                        fileToSync.getName();
                        driveFile.getId();
                    } else {
                        // Only videos carry the global id in the name: "clip.mp4" with global id
                        // "123p" becomes the name prefix followed by "123p_clip.mp4", which
                        // parseGlobalId maps back to "123p".
                        newFile.setName(buildThumbnailName(fileToSync.getName(),
                                thumbnailProperties.videoPath == null ? "" : thumbnailProperties.globalId));
                        newFile.setParents(Collections.singletonList(mFolderId));
                        newFile.setViewersCanCopyContent(Boolean.TRUE);
                        newFile.setAppProperties(null);
                        waitForNetworkOrException(context);
                        Drive.Files files = mDriveService.files();
                        Drive.Files.Create request = files.create(newFile, mediaContent);
                        request.setFields("id, name, parents, trashed, modifiedTime, md5Checksum, description, owners(emailAddress), size, appProperties, permissions(id,type,role)");
                        driveFile = executeWithRetry(request);
                        String message = "Uploaded file '" + fileToSync.getName() + "' File ID: " + driveFile.getId()
                                + " The modified time was " + driveFile.getModifiedTime();
                        // Save file ID to db
                        ContentResolver contentResolver = context.getContentResolver();
                        // The new Drive id is stored on the row so later rounds update this file
                        // instead of creating another.
                        String cloudStorageId = driveFile.getId();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("cloudStorageId", cloudStorageId);
                        contentResolver.update(DataContentProvider.SCREENSHOT_ID_URI, contentValues, String.valueOf(rowid),
                                new String[]{"0"});
                    }
                    saveFileMetadata(context, driveFile);
                    // Storing Drive's modified time lets downloadChanged skip this file, since it
                    // fetches only files newer than the stored time.
                    DataContentProvider.updateLastModifiedTimeDown(context.getContentResolver(), "scsel", rowid,
                            driveFile.getModifiedTime().getValue());
                    // Copies the dirty counter read at the start into the uploaded counter, so
                    // edits made during the upload leave the row dirty.
                    DataContentProvider.updateUploadedCounter(context.getContentResolver(), "scsel", rowid, localDirtyCounter);
                    ContentResolver contentResolver = context.getContentResolver();
                    String md5 = driveFile.getMd5Checksum();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("md5", md5);
                    contentResolver.update(DataContentProvider.SCREENSHOT_ID_URI, contentValues, String.valueOf(rowid),
                            new String[]{"0"});
                } else {
                    driveFile = existingDriveFile;
                }
                // Handle the NotesTitle object, stored encrypted in the file description
                if (driveFile != null) {
                    // The description carries the titles and note, encrypted with the key pair; an
                    // encryption failure leaves an empty string.
                    ImageDescription imageDescription = buildImageDescription(context, rowid);
                    try {
                        cipherText = SignatureVerifier.encrypt(imageDescription.toString(), mKeyPair);
                    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                            | IllegalBlockSizeException | BadPaddingException ignored) {
                    }
                    // The description is sent only when it differs from Drive's copy.
                    boolean descriptionChanged = driveFile.getDescription() == null
                            || !driveFile.getDescription().equals(cipherText);
                    boolean markUploaded = true;
                    if (descriptionChanged) {
                        com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
                        newFile.setDescription(cipherText);
                        try {
                            Drive.Files files = mDriveService.files();
                            String id = driveFile.getId();
                            Drive.Files.Update request = files.update(id, newFile);
                            request.setFields("id, name, parents, trashed, modifiedTime, md5Checksum, description, owners(emailAddress), size, appProperties, permissions(id,type,role)");
                            com.google.api.services.drive.model.File uploadedFile = executeWithRetry(request);
                            saveFileMetadata(context, uploadedFile);
                            ContentResolver resolver = context.getContentResolver();
                            DataContentProvider.updateLastModifiedTimeDown(resolver, "scsel", rowid, uploadedFile.getModifiedTime().getValue());
                            DataContentProvider.updateUploadedCounter(resolver, "scsel", rowid, localDirtyCounter);
                            markUploaded = false;
                        } catch (GoogleJsonResponseException e) {
                            // On 403 the row is still marked uploaded, so the update is not
                            // retried; on 404 the stored time and cache entry are cleared; other
                            // errors leave the row dirty.
                            if (e.getStatusCode() != 403) {
                                if (e.getStatusCode() == 404) {
                                    DataContentProvider.updateLastModifiedTimeDown(context.getContentResolver(), "scsel", rowid, 0L);
                                    String cloudStorageId = driveFile.getId();
                                    context.getContentResolver().delete(DataContentProvider.GOOGLE_DRIVE_CACHE_URI, cloudStorageId, null);
                                }
                                markUploaded = false;
                            }
                        }
                    }
                    // Reached with true when no description update was needed or the update was
                    // refused with 403.
                    if (markUploaded) {
                        DataContentProvider.updateUploadedCounter(context.getContentResolver(), "scsel", rowid, localDirtyCounter);
                    }
                }
                return driveFile;
            } finally {
                tempFile.delete();
            }
        }

        /**
         * Gate before Drive calls. A revocation in progress aborts with InterruptedException.
         * Without network it reports the outage to the listener and waits on
         * ConnectivityReceiver's condition, then either resumes and tells the listener, or throws
         * InterruptedException, which runSync treats as a quiet end.
         */
        public final void waitForNetworkOrException(Context context) throws InterruptedException {
            boolean revoked;
            try {
                mStateLock.lock();
                revoked = mRevoked;
            } finally {
                mStateLock.unlock();
            }
            if (revoked) {
                throw new InterruptedException("Interrupting backup due to revoking access");
            }
            if (!ConnectivityReceiver.isNetworkAvailable()) {
                BackupListener listener;
                try {
                    mStateLock.lock();
                    mAbortedFlag = true;
                    listener = mListener;
                } finally {
                    mStateLock.unlock();
                }
                if (listener != null) {
                    listener.onStateReset();
                }
                ConnectivityReceiver.notifyNetworkChanged(context);
                boolean retry = true;
                try {
                    long startTime = SystemClock.elapsedRealtime();
                    ConnectivityReceiver.lock.lock();
                    while (!ConnectivityReceiver.networkAvailable) {
                        // Before API 26 it waits without timeout and gives up on the first wakeup
                        // without Wi-Fi.
                        if (Build.VERSION.SDK_INT < 26) {
                            ConnectivityReceiver.condition.await();
                            if (!ConnectivityReceiver.wifiAvailable) {
                                retry = false;
                                break;
                            }
                        } else {
                            // Give up after 5 minutes, waiting at most 60 seconds per attempt
                            if (SystemClock.elapsedRealtime() - startTime > 300000L
                                    || ConnectivityReceiver.condition.await(60000L, TimeUnit.MILLISECONDS)
                                    && !ConnectivityReceiver.wifiAvailable) {
                                // The condition reads as elapsed time over five minutes, or a
                                // signal without Wi-Fi: a 60-second timeout only re-notifies and
                                // loops, so a six-minute outage ends at the first check past
                                // 300000 ms.
                                retry = false;
                                break;
                            }
                            ConnectivityReceiver.notifyNetworkChanged(context);
                        }
                    }
                } finally {
                    ConnectivityReceiver.lock.unlock();
                }
                if (!retry) {
                    throw new InterruptedException("Interrupting backup due to no network");
                }
                BackupListener backupListener;
                try {
                    mStateLock.lock();
                    mAbortedFlag = false;
                    backupListener = mListener;
                } finally {
                    mStateLock.unlock();
                }
                if (backupListener != null) {
                    backupListener.onAuthResolved();
                }
            }
        }

        /**
         * Task body for one cycle, with the Firebase token as first parameter. After clearing the
         * per-cycle flags it creates the server client, waits out an authorization prompt and
         * checks the minimum version. It then takes mRunning, runs runSync repeatedly while rounds
         * succeed and new requests or label changes arrived, releases mRunning, and repeats while
         * mForceFullSync is set. Every path ends in notifyCallbacks, which reschedules only after
         * a failure with network available.
         */
        @Override
        public Object processInBackground(Object... params) {
            String[] tokens = (String[]) params;
            try {
                mStateLock.lock();
                mAuthReadyFlag = false;
                mHostReady = false;
                mBlockedFlag = false;
                mAbortedFlag = false;
            } finally {
                mStateLock.unlock();
            }
            if (tokens != null && tokens.length != 0) {
                String token = tokens[0];
                if (token != null) {
                    Context context = mContextRef.get();
                    if (context != null) {
                        mSyncState = new AnalyticsUploader(context, token, serverAddress);
                        long minVersionCode;
                        try {
                            mStateLock.lock();
                            mSyncAllowed = true;
                            minVersionCode = minVersionForCloud;
                            // Wait while the user resolves an authorization request
                            while (true) {
                                // While a prompt is open the task waits; an interrupted wait falls
                                // through and ends the task like a refusal.
                                if (mAwaitingAuth) {
                                    try {
                                        mHostCondition.await();
                                        continue;
                                    } catch (InterruptedException e) {
                                    }
                                } else if (mSyncAllowed) {
                                    break;
                                }
                                notifyCallbacks(false, false);
                                return null;
                            }
                        } finally {
                            mStateLock.unlock();
                        }
                        // Sync needs a configured minimum and an app version at least that high:
                        // minimum 100 with version 120 syncs, while -1 or version 90 takes the
                        // host-ready path.
                        if (minVersionCode != -1L && AppUtils.getVersionCode(context) >= minVersionForCloud) {
                            mHttpRequestCount = 0;
                            boolean success = true;
                            do {
                                mForceFullSync = false;
                                boolean interrupted = false;
                                try {
                                    mStateLock.lock();
                                    // Waits until no other task is in a round, so rounds do not
                                    // overlap; RevokeTask waits on the same condition.
                                    while (mRunning) {
                                        mPendingChangesCondition.await();
                                    }
                                    mRunning = true;
                                    mPendingChangesCondition.signal();
                                } catch (InterruptedException e) {
                                    success = false;
                                    interrupted = true;
                                } finally {
                                    mStateLock.unlock();
                                }
                                if (!interrupted && !isCancelled()) {
                                    long sequenceNumber;
                                    long newSequenceNumber;
                                    int pendingCount;
                                    do {
                                        try {
                                            mStateLock.lock();
                                            sequenceNumber = mSequenceNumber;
                                        } finally {
                                            mStateLock.unlock();
                                        }
                                        // Reloaded each round because the previous round persisted
                                        // new values.
                                        String prefLastUpdatedTime = Preferences.getPref(context, "lastUpdateTime");
                                        mLastUpdateTime = prefLastUpdatedTime == null ? 0L : Long.parseLong(prefLastUpdatedTime);
                                        mPageToken = Preferences.getPref(context, "lastChangePageToken");
                                        success = runSync(context);
                                        // Subscribes to the user's topic and to "label:<cloud id>"
                                        // for each synced label.
                                        TopicSubscriptionManager.subscribe(FirebaseAuth.getInstance().getUid());
                                        ArrayMap<Long, ContentValues> subscribedLabels = new ArrayMap<>();
                                        DataContentProvider.loadLabelRows(context.getContentResolver(), null, null, subscribedLabels);
                                        for (ContentValues labelContentValue : subscribedLabels.values()) {
                                            if (!labelContentValue.containsKey("cloudStorageId")) {
                                                continue;
                                            }
                                            TopicSubscriptionManager.subscribe("label:" + labelContentValue.getAsString("cloudStorageId"));
                                        }
                                        // The time is saved even after a failure, while the page
                                        // token is saved only on success, so a failed round
                                        // replays the same changes feed next time.
                                        Preferences.setSharedPrefValue(context, "lastUpdateTime", String.valueOf(mLastUpdateTime), false, false);
                                        if (success) {
                                            Preferences.setSharedPrefValue(context, "lastChangePageToken", mPageToken, false, false);
                                            try {
                                                mStateLock.lock();
                                                for (Runnable task : mAfterSyncTasks) {
                                                    task.run();
                                                }
                                                mAfterSyncTasks.clear();
                                            } finally {
                                                mStateLock.unlock();
                                            }
                                        }
                                        // Check for changes that arrived while syncing
                                        try {
                                            mStateLock.lock();
                                            newSequenceNumber = mSequenceNumber;
                                            pendingCount = mPendingLabelIds.size();
                                        } finally {
                                            mStateLock.unlock();
                                        }
                                        // Losing the network ends the inner loop and cancels a
                                        // forced full round.
                                        if (!ConnectivityReceiver.isNetworkAvailable()) {
                                            mForceFullSync = false;
                                            break;
                                        }
                                    } while (success && (sequenceNumber != newSequenceNumber || pendingCount > 0));
                                }
                                try {
                                    mStateLock.lock();
                                    mRunning = false;
                                    mPendingChangesCondition.signal();
                                } finally {
                                    mStateLock.unlock();
                                }
                            } while (mForceFullSync);
                            // Reschedule is requested only when the cycle failed while the network
                            // is still available.
                            notifyCallbacks(false, !success && ConnectivityReceiver.isNetworkAvailable());
                            int requestCount = mHttpRequestCount;
                            return null;
                        }
                        // Current version is too old for cloud backup
                        Runnable readyCallback;
                        try {
                            mStateLock.lock();
                            mHostReady = true;
                            readyCallback = mReadyCallback;
                        } finally {
                            mStateLock.unlock();
                        }
                        if (readyCallback != null) {
                            readyCallback.run();
                        }
                    }
                }
            }
            notifyCallbacks(false, false);
            return null;
        }

        /**
         * Adds the app's package name and signing-certificate hash to a request made with the API
         * key, the headers Google checks for keys restricted to Android apps.
         */
        public final <T> void applyAuthHeaders(DriveRequest<T> request) {
            request.getRequestHeaders().set("X-Android-Cert", certHash);
            request.getRequestHeaders().set("X-Android-Package", packageName);
        }

        /**
         * Handles rows already known on Drive. Rows listed in rowSelIdsToUpload, or lacking a
         * Drive file or a local file, are skipped. For whitelisted users a file not yet shared by
         * link gets an "anyone, reader, not discoverable" permission. Rows whose dirty time is
         * newer than their uploaded time are uploaded: own files update the Drive copy, others
         * become a new own copy.
         */
        public final boolean uploadMissing(Context context, Map<String, File> allFiles,
                Map<String, com.google.api.services.drive.model.File> latestDriveFileOfGlobalId,
                Map<String, Long> rowSelIdsToUpload, ThumbnailCursor cursor)
                throws IOException, InterruptedException {
            boolean isWhitelisted = isWhitelistedUser();
            for (int i = 0; i < cursor.cursor.rowCount; i++) {
                if (rowSelIdsToUpload.containsKey(cursor.getGlobalId(i))) {
                    cursor.getId(i);
                } else if (!latestDriveFileOfGlobalId.containsKey(cursor.getGlobalId(i))
                        || !allFiles.containsKey(cursor.getGlobalId(i))) {
                    cursor.getGlobalId(i);
                } else {
                    cursor.getId(i);
                    cursor.getDirtyTime(i);
                    cursor.getUploadedTime(i);
                    cursor.getSharedBy(i);
                    com.google.api.services.drive.model.File remoteFile = latestDriveFileOfGlobalId.get(cursor.getGlobalId(i));
                    if (isWhitelisted && !isSharedWithLink(remoteFile)) {
                        try {
                            Drive.Permissions permissions = mDriveService.permissions();
                            String id = remoteFile.getId();
                            Permission permission = new Permission();
                            permission.setType("anyone");
                            permission.setRole("reader");
                            permission.setAllowFileDiscovery(Boolean.FALSE);
                            Drive.Permissions.Create request = permissions.create(id, permission);
                            request.setFields("*");
                            executeWithRetry(request);
                        } catch (Exception e) {
                            // A vanished file skips its row; any other failure ends the step with
                            // false.
                            if (handleNotFound(context, e)) {
                                continue;
                            }
                            return false;
                        }
                    }
                    // Upload the changed metadata
                    if (cursor.getDirtyTime(i) > cursor.getUploadedTime(i)) {
                        cursor.getId(i);
                        cursor.getDirtyTime(i);
                        cursor.getUploadedTime(i);
                        File fileToUpdate = allFiles.get(cursor.getGlobalId(i));
                        // A file owned by another account cannot be updated, so existingDriveFile
                        // is null and a new own copy is created.
                        boolean owned = isOwnedByUser(remoteFile);
                        com.google.api.services.drive.model.File driveFile = !owned ? null : remoteFile;
                        boolean forceUpload = !owned;
                        updateOrUploadFile(context, cursor.getProperties(context, i), fileToUpdate, driveFile, forceUpload);
                        if (isCancelled()) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Downloads Drive files newer than the local rows. Each candidate must carry the name
         * prefix and be live, and a locally deleted screenshot is skipped when the Drive copy is
         * the user's own. Existing rows with an older or equal time are skipped, and a matching
         * MD5 only refreshes notes and time. Otherwise the file is downloaded, its trailer parsed
         * and a new row inserted and linked to every label listing its global id.
         */
        public final boolean downloadChanged(Context context, Map<String, Long> localFiles,
                Map<String, com.google.api.services.drive.model.File> latestDriveFileOfGlobalId,
                Map<String, DataContentProvider.BasicThumbnailProperties> rowSelIdsAndProperties,
                List<com.google.api.services.drive.model.File> recentlyReceivedFiles,
                Map<String, com.google.api.services.drive.model.File> pendingUploads) throws IOException, InterruptedException {
            ArrayMap<Long, ContentValues> labels = new ArrayMap<>();
            DataContentProvider.loadLabelRows(context.getContentResolver(), null, null, labels);
            // Maps each global id to the label rows listing it, for marking new rows after import.
            ArrayMap<String, List<Long>> labelsByGlobalId = new ArrayMap<>();
            for (ContentValues labelContentValues : labels.values()) {
                String globalIds = labelContentValues.getAsString("lskic");
                if (globalIds == null) {
                    globalIds = "";
                }
                String[] globalIdArray = globalIds.split(",");
                long labelRowId = labelContentValues.getAsLong("_id");
                for (String globalId : globalIdArray) {
                    if (labelsByGlobalId.get(globalId) == null) {
                        labelsByGlobalId.put(globalId, new ArrayList<>());
                    }
                    labelsByGlobalId.get(globalId).add(Long.valueOf(labelRowId));
                }
            }
            ArrayMap<String, com.google.api.services.drive.model.File> updatedScreenshots = new ArrayMap<>();
            updatedScreenshots.putAll(latestDriveFileOfGlobalId);
            // Pending entries win over latest ones with the same global id.
            updatedScreenshots.putAll(pendingUploads);
            for (Map.Entry<String, com.google.api.services.drive.model.File> cloudFileEntry : updatedScreenshots.entrySet()) {
                if (isCancelled()) {
                    return false;
                }
                com.google.api.services.drive.model.File file = cloudFileEntry.getValue();
                if (!file.getName().startsWith("dalnonia_")) {
                    continue;
                }
                if (file.getTrashed() != null && file.getTrashed()
                        || localFiles.containsKey(cloudFileEntry.getKey()) && getOwner(file) == null) {
                    file.getName();
                    continue;
                }
                String globalId = cloudFileEntry.getKey();
                if (rowSelIdsAndProperties.containsKey(globalId)) {
                    DataContentProvider.BasicThumbnailProperties existingThumbnailProperties = rowSelIdsAndProperties.get(globalId);
                    // A file without a modified time passes this check and goes on to the checksum
                    // comparison.
                    if (file.getModifiedTime() != null
                            && file.getModifiedTime().getValue() <= existingThumbnailProperties.lastModifiedTime) {
                        continue;
                    }
                    file.getName();
                    ContentResolver contentResolver = context.getContentResolver();
                    long rowid = existingThumbnailProperties.rowSelId;
                    String[] projection = {"md5"};
                    String localChecksum = null;
                    try (Cursor cursor = contentResolver.query(DataContentProvider.SCREENSHOT_ID_URI, projection,
                            String.valueOf(rowid), null, null)) {
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            localChecksum = cursor.getString(cursor.getColumnIndex("md5"));
                        }
                    } catch (SQLiteException e) {
                        CrashLogger.logException(e, DataContentProvider.TAG, "DCP getCurrentCheckSumOrNull", null);
                        localChecksum = null;
                    }
                    file.getMd5Checksum();
                    // Same content: only the notes of own files and the stored time are updated.
                    if (localChecksum != null && localChecksum.equals(file.getMd5Checksum())) {
                        file.getId();
                        if (isOwnedByUser(file)) {
                            updateNotesTitle(context, existingThumbnailProperties.rowSelId, file.getDescription());
                        }
                        if (file.getModifiedTime() != null) {
                            DataContentProvider.updateLastModifiedTimeDown(context.getContentResolver(), "scsel",
                                    existingThumbnailProperties.rowSelId, file.getModifiedTime().getValue());
                        }
                        continue;
                    }
                } else {
                    file.getName();
                    file.getId();
                    file.toPrettyString();
                }
                File tempFile = ShareController.createShareTempFile(context);
                try {
                    boolean downloaded;
                    try (FileOutputStream tempFileWritable = new FileOutputStream(tempFile)) {
                        try {
                            // Downloads bypass executeWithRetry, so the permit and counter are
                            // taken here.
                            mGlobalRateLimiter.acquire(1);
                            mHttpRequestCount++;
                            Drive.Files.Get request;
                            // Own files use the account credential; others are fetched anonymously
                            // with the API key and app headers.
                            if (isOwnedByUser(file)) {
                                request = mDriveService.files().get(file.getId());
                            } else {
                                request = mDriveServiceNoCredential.files().get(file.getId());
                                request.setKey(apiKey);
                                applyAuthHeaders(request);
                            }
                            waitForNetworkOrException(context);
                            request.executeMediaAndDownloadTo(tempFileWritable);
                            downloaded = true;
                        } catch (HttpResponseException e) {
                            String message = "Error while trying to download a file e = " + e;
                            // A 404 drops the cache entry and skips the file; a 403 mentioning
                            // automated queries skips it.
                            if (e.getStatusCode() == 404) {
                                String cloudStorageId = file.getId();
                                context.getContentResolver().delete(DataContentProvider.GOOGLE_DRIVE_CACHE_URI, cloudStorageId, null);
                                downloaded = false;
                            } else if (e.getStatusCode() == 403 && e.toString().contains("automated queries")) {
                                downloaded = false;
                            } else {
                                downloaded = true;
                            }
                        } catch (Exception e) {
                            // A "File not found" error skips the file; anything else ends the step
                            // by propagating.
                            if (!handleNotFound(context, e)) {
                                throw e;
                            }
                            downloaded = false;
                        }
                    }
                    if (!downloaded) {
                        continue;
                    }
                    tempFile.length();
                    // Fewer than 5 bytes cannot hold the 4-byte length and the terminator.
                    if (tempFile.length() < 5L) {
                        file.getName();
                        continue;
                    }
                    // Layout: payload, gzipped FileInfo, 4-byte FileInfo length, terminating byte
                    try (RandomAccessFile raf = new RandomAccessFile(tempFile, "r")) {
                        raf.seek(raf.length() - 1L);
                        raf.read();
                        ByteBuffer bb = ByteBuffer.allocate(4);
                        // For a 1000-byte file the length sits at bytes 995–998 and the terminator
                        // at 999; a length of 200 puts the gzipped FileInfo at 795–994 and the
                        // payload at 0–794.
                        int infoLengthPosition = (int) (raf.length() - 1L - bb.capacity());
                        bb.capacity();
                        raf.seek(infoLengthPosition);
                        int capacity = bb.capacity();
                        byte[] lengthBytes = new byte[capacity];
                        raf.read(lengthBytes, 0, capacity);
                        bb.put(lengthBytes, 0, bb.capacity());
                        ((Buffer) bb).rewind();
                        int length = bb.getInt();
                        // A length longer than what precedes it marks a foreign or damaged file,
                        // which is skipped.
                        if (length > infoLengthPosition) {
                            continue;
                        }
                        int compressedPbStart = infoLengthPosition - length;
                        int compressedPbLength = infoLengthPosition - compressedPbStart;
                        ScreenInfoProto$FileInfo fileInfo;
                        try {
                            byte[] compressedMsgBuf = new byte[compressedPbLength];
                            raf.seek(compressedPbStart);
                            raf.read(compressedMsgBuf, 0, compressedPbLength);
                            ByteArrayInputStream bais = new ByteArrayInputStream(compressedMsgBuf);
                            try (GZIPInputStream gzipInputStream = new GZIPInputStream(bais)) {
                                byte[] buffer = new byte[1024];
                                ByteArrayOutputStream decompressedStream = new ByteArrayOutputStream();
                                while (true) {
                                    int bytesRead = gzipInputStream.read(buffer);
                                    if (bytesRead == -1) {
                                        break;
                                    }
                                    decompressedStream.write(buffer, 0, bytesRead);
                                }
                                fileInfo = ScreenInfoProto$FileInfo.parseFrom(decompressedStream.toByteArray());
                            }
                            fileInfo.getGlobalDocid();
                            file.getName();
                        } catch (Exception e) {
                            // The file info could not be read; skip this file
                            continue;
                        }
                        // The payload name inside FileInfo must match the Drive name, otherwise
                        // the file is skipped.
                        if (!matchesVideoName(fileInfo.getThumbnailInfo().getImage().getPayloadFilename(), file.getName())) {
                            file.getName();
                            fileInfo.getThumbnailInfo().getImage().getPayloadFilename();
                            continue;
                        }
                        // Imported files are reported back through the caller's list.
                        recentlyReceivedFiles.add(file);
                        // Videos are copied out and their thumbnail replaces the downloaded file
                        // before import.
                        boolean isVideoFile = AppUtils.isVideoPath(stripPrefix(file.getName()));
                        if (isVideoFile) {
                            ScreenInfoProto$FileInfo.Builder newFileInfoBuilder = ScreenInfoProto$FileInfo.newBuilder(fileInfo);
                            if (!copyVideoWithThumbnail(file, tempFile, newFileInfoBuilder)) {
                                continue;
                            }
                            fileInfo = newFileInfoBuilder.build();
                        }
                        // Only the payload range before the gzipped FileInfo is passed to the row
                        // import.
                        FileChunkProvider baSource = new FileChunkProvider(tempFile, 0, compressedPbStart);
                        User user = getOwner(file);
                        String ownerEmail = user == null ? null : user.getEmailAddress();
                        String thumbnailFileName = stripPrefix(fileInfo.getThumbnailInfo().getImage().getPayloadFilename());
                        String googleDriveFileId = file.getId();
                        long cloudLastModifiedTime;
                        if (file.getModifiedTime() != null) {
                            cloudLastModifiedTime = file.getModifiedTime().getValue();
                        } else {
                            cloudLastModifiedTime = SystemClock.elapsedRealtime();
                        }
                        String md5 = file.getMd5Checksum();
                        long rowid = DataContentProvider.insertImportedScreenshot(context, thumbnailFileName,
                                googleDriveFileId, cloudLastModifiedTime, globalId, fileInfo, md5, baSource, ownerEmail,
                                isVideoFile);
                        isOwnedByUser(file);
                        if (isOwnedByUser(file)) {
                            updateNotesTitle(context, rowid, file.getDescription());
                        }
                        List<Long> labelRowIds = labelsByGlobalId.get(globalId);
                        if (labelRowIds != null) {
                            labelRowIds.toString();
                        }
                        // Marks the new row with every label listing it: labels 7 and 9 give
                        // "+7,+9" with the row id as the argument.
                        if (labelRowIds != null) {
                            labelRowIds.toString();
                            String[] selectionArgs = {String.valueOf(rowid)};
                            StringBuilder nextImageIds = new StringBuilder();
                            for (Long labelId : labelRowIds) {
                                long id = labelId;
                                if (nextImageIds.length() > 0) {
                                    nextImageIds.append(",");
                                }
                                nextImageIds.append("+");
                                nextImageIds.append(id);
                            }
                            DataContentProvider.updateMarkDirty(context.getContentResolver(),
                                    nextImageIds.toString(), selectionArgs, false);
                        }
                        // Each import posts a refresh so the UI picks it up.
                        postRefresh();
                    }
                } finally {
                    try {
                        tempFile.delete();
                    } catch (Exception ignored) {
                    }
                }
            }
            return true;
        }

        // Retries Drive requests that hit the user rate limit or an unknown host
        public final <T> T executeWithRetry(DriveRequest<T> request) throws IOException {
            // Each attempt takes a rate permit. Only unknown-host errors and Drive errors with
            // reason userRateLimitExceeded are retried, for at most 10 attempts and only while a
            // context exists and the network may be used. The pause grows by 100 ms per failure,
            // from 100 to 900 ms, about 4.5 seconds over nine retries.
            int tries = 0;
            while (true) {
                try {
                    mGlobalRateLimiter.acquire(1);
                    mHttpRequestCount++;
                    return request.execute();
                } catch (IOException e) {
                    boolean unknownHost = e instanceof UnknownHostException;
                    boolean jsonError = e instanceof GoogleJsonResponseException;
                    if (!unknownHost && !jsonError) {
                        throw e;
                    }
                    if (jsonError) {
                        GoogleJsonError errorDetails = ((GoogleJsonResponseException) e).getDetails();
                        boolean userRateLimitExceeded = false;
                        if (errorDetails != null) {
                            for (GoogleJsonError.ErrorInfo errorInfo : errorDetails.getErrors()) {
                                if (errorInfo.getReason().equals("userRateLimitExceeded")) {
                                    userRateLimitExceeded = true;
                                    break;
                                }
                            }
                        }
                        if (!userRateLimitExceeded) {
                            throw e;
                        }
                    }
                    if (++tries == 10) {
                        throw e;
                    }
                    Context context = mContextRef.get();
                    if (context == null || !AppUtils.canUseNetwork(context)) {
                        throw e;
                    }
                    SystemClock.sleep(tries * 100L);
                }
            }
        }

        /**
         * Writes the upload format: payload bytes, gzipped FileInfo, its length as a 4-byte int
         * and a zero byte. FileInfo combines thumbnail info, timestamp, global doc id, optional
         * edits and screen info; missing thumbnail or screen info returns false before anything is
         * written, while a failed payload read returns false after partial output.
         */
        public final boolean writeFileInfo(Context context, DataContentProvider.BasicThumbnailProperties thumbnailProperties,
                File localFile, FileOutputStream writable) throws IOException {
            ScreenInfoProto$FileInfo.Builder fileInfo = ScreenInfoProto$FileInfo.newBuilder();
            ScreenInfoProto$ThumbnailInfo thumbnailInfo = DataContentProvider.getThumbnailInfoById(context.getContentResolver(),
                    thumbnailProperties.rowSelId);
            if (thumbnailInfo == null) {
                return false;
            }
                        fileInfo.setThumbnailInfo(thumbnailInfo);
            long timestamp = thumbnailProperties.timestamp;
                        fileInfo.setTimestamp(timestamp);
            String docid = thumbnailProperties.globalDocId;
                        fileInfo.setGlobalDocid(docid);
            AbstractMessageLite serializedEdits = DataContentProvider.getEdits(context.getContentResolver(), thumbnailProperties.rowSelId);
            if (serializedEdits != null) {
                ByteString editBytes = ByteString.copyFrom(serializedEdits.toByteArray());
                                fileInfo.setEditsSerialized(editBytes);
            }
            ScreenInfoProto$ScreenInfo screenInfo = DataContentProvider.getScreenInfo(context.getContentResolver(),
                    thumbnailProperties.docId);
            if (screenInfo == null) {
                return false;
            }
                        fileInfo.setScreenInfo(screenInfo);
            AbstractMessageLite fileInfoMessage = fileInfo.build();
            byte[] buf = new byte[1024];
            byte[] protoBytes = fileInfoMessage.toByteArray();
            ByteArrayOutputStream compressedStream = new ByteArrayOutputStream(protoBytes.length);
            // Closing the GZIP stream finishes the gzip data before the bytes are taken.
            try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(compressedStream)) {
                gzipOutputStream.write(protoBytes);
            }
            byte[] protoCompressed = compressedStream.toByteArray();
            // write payload
            try (FileInputStream readable = new FileInputStream(localFile)) {
                while (true) {
                    int len = readable.read(buf);
                    if (len == -1) {
                        break;
                    }
                    writable.write(buf, 0, len);
                }
            } catch (Exception e) {
                return false;
            }
            writable.write(protoCompressed);
            ByteBuffer infoSize = ByteBuffer.allocate(4);
            // ByteBuffer is big-endian, matching getInt in downloadChanged: 300 is written as 00
            // 00 01 2C.
            infoSize.asIntBuffer().put(protoCompressed.length);
            writable.write(infoSize.array());
            // Terminator byte, read and ignored by downloadChanged.
            writable.write(0);
            return true;
        }

        /**
         * Minimal JSON description of a Drive file for label operations: id, app properties, size,
         * MD5, modified time, this account as owner and, if present, the anyone-with-link reader
         * permission. Setting the factory makes toString produce JSON.
         */
        public final com.google.api.services.drive.model.File buildRemoteMetadata(com.google.api.services.drive.model.File drivefile) {
            com.google.api.services.drive.model.File remoteMetadata = new com.google.api.services.drive.model.File();
            remoteMetadata.setId(drivefile.getId());
            remoteMetadata.setAppProperties(drivefile.getAppProperties());
            remoteMetadata.setSize(drivefile.getSize());
            remoteMetadata.setFactory(GsonFactory.getDefaultInstance());
            for (Permission permission : drivefile.getPermissions()) {
                if (permission.getRole() != null && permission.getType() != null && permission.getId() != null
                        && permission.getRole().equals("reader") && permission.getType().equals("anyone")
                        && permission.getId().equals("anyoneWithLink")) {
                    remoteMetadata.setPermissions(Collections.singletonList(permission));
                }
            }
            User user = new User();
            user.setEmailAddress(mCredential.getSelectedAccountName());
            remoteMetadata.setOwners(Collections.singletonList(user));
            remoteMetadata.setMd5Checksum(drivefile.getMd5Checksum());
            remoteMetadata.setModifiedTime(drivefile.getModifiedTime());
            return remoteMetadata;
        }

        /**
         * Finds what changed on Drive since the last round. It first makes sure the key pair
         * exists, then reads the changes feed from mPageToken or, without a token, fetches a start
         * token to force a full listing. Folder files with the name prefix go into
         * changedDriveFiles and the cache, and removals queue row and cache deletions. Unless
         * label changes are pending or nothing changed, it then locates or creates the folder and
         * lists files modified after mLastUpdateTime into newFiles.
         */
        public final boolean collectChanges(Context context, List<com.google.api.services.drive.model.File> newFiles,
                List<com.google.api.services.drive.model.File> changedDriveFiles,
                List<com.google.api.services.drive.model.File> deletedFiles) throws IOException, ExecutionException,
                InterruptedException, JSONException, IllegalBlockSizeException, NoSuchPaddingException,
                NoSuchAlgorithmException, InvalidKeyException, BadPaddingException {
            // Key algorithm errors are only logged and the round continues; a failed server
            // exchange ends it.
            try {
                if (!readKeyPair(context)) {
                    return false;
                }
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                CrashLogger.logException(e, "ip", "AppData", null);
            }
            if (mFolderId == null) {
                mFolderId = Preferences.getPref(context, "folderId");
            }
            boolean changes;
            try {
                mStateLock.lock();
                changes = mPendingLabelIds.size() > 0;
                mPendingLabelIds.clear();
            } finally {
                mStateLock.unlock();
            }
            boolean pageChanged;
            if (mFolderId != null) {
                String pageToken = mPageToken;
                if (pageToken != null && !pageToken.isEmpty() && !mPageToken.equals("null")) {
                    boolean folderRemoved = false;
                    // With label changes pending the changes feed is skipped this round.
                    if (!changes) {
                        Drive.Changes changesApi = mDriveService.changes();
                        String startToken = mPageToken;
                        Drive.Changes.List request = changesApi.list(startToken);
                        request.setPageSize(1000);
                        request.setFields("newStartPageToken, changes(fileId, file(id, name, parents, trashed, modifiedTime, md5Checksum, description, owners(emailAddress), size, appProperties, permissions(id,type,role)), removed, time)");
                        pageChanged = false;
                        String nextPageToken;
                        pages:
                        do {
                            ChangeList changeList = executeWithRetry(request);
                            // Drive sets newStartPageToken only on the last page, so mPageToken
                            // ends at the token for the next round.
                            mPageToken = changeList.getNewStartPageToken();
                            for (Change change : changeList.getChanges()) {
                                if (change.getFileId() != null && change.getFileId().equals(mFolderId)
                                        && (change.getRemoved() || change.getFile().getTrashed())) {
                                    // Dalnonia folder removed. Rebuilding local sync state.
                                    change.getFileId();
                                    mFolderId = null;
                                    resetSyncState(context);
                                    Preferences.setFolderId(context, null);
                                    Preferences.clearPublicKeyFolderId(context, null);
                                    folderRemoved = true;
                                    break pages;
                                }
                                com.google.api.services.drive.model.File driveFile = change.getFile();
                                if (change.getFile() == null) {
                                    continue;
                                }
                                // Only files in the backup folder whose names carry the prefix are
                                // applied.
                                boolean isOwnedByFolder = driveFile.getParents() != null && driveFile.getParents().contains(mFolderId);
                                boolean isDalnoniaScreenshot = driveFile.getName().startsWith("dalnonia_");
                                // Only files inside the backup folder with the dalnonia_ prefix
                                // are applied. Other changes in the drive are ignored.
                                if (isOwnedByFolder && isDalnoniaScreenshot) {
                                    change.getFileId();
                                    driveFile.getName();
                                    change.toPrettyString();
                                    if (change.getRemoved() || driveFile.getTrashed() != null && driveFile.getTrashed()) {
                                        List<Long> rowIds = DataContentProvider.getIdsByCloudStorageId(context.getContentResolver(),
                                                driveFile.getId());
                                        ArrayMap<String, Long> allRowSelIds = new ArrayMap<>();
                                        for (Long rowSelId : rowIds) {
                                            long rowId = rowSelId;
                                            driveFile.getId();
                                            String globalDocid = parseGlobalId(driveFile.getName());
                                            if (globalDocid == null) {
                                                driveFile.getName();
                                                continue;
                                            }
                                            allRowSelIds.put(globalDocid, rowId);
                                        }
                                        if (allRowSelIds.size() > 0) {
                                            // Row removal is queued so it happens when the host
                                            // refreshes; the file is marked trashed so later steps
                                            // treat it as gone.
                                            queueTask(() -> applyRowDeletions(allRowSelIds, context));
                                        }
                                        queueTask(() -> applyFileDeletion(driveFile, context));
                                        change.getFileId();
                                        driveFile.setTrashed(Boolean.TRUE);
                                    }
                                    changedDriveFiles.add(driveFile);
                                    saveFileMetadata(context, driveFile);
                                    pageChanged = true;
                                }
                            }
                            nextPageToken = changeList.getNextPageToken();
                            request.setPageToken(nextPageToken);
                        } while (nextPageToken != null && nextPageToken.length() > 0);
                    } else {
                        pageChanged = false;
                    }
                    if (folderRemoved) {
                        pageChanged = true;
                    } else if (mPendingRowDeletes.size() > 0) {
                        // Pending label row deletions are queued the same way.
                        queueTask(() -> flushPendingRowDeletes(context));
                    }
                } else {
                    // No usable token: a fresh one is fetched and the round treated as changed, so
                    // the full listing below runs.
                    Drive.Changes changesApi = mDriveService.changes();
                    Drive.Changes.GetStartPageToken request = changesApi.getStartPageToken();
                    mPageToken = executeWithRetry(request).getStartPageToken();
                    pageChanged = true;
                }
            } else {
                pageChanged = true;
            }
            newFiles.addAll(changedDriveFiles);
            // Label changes skip the listing; updateLocalLabel handles them.
            if (changes) {
                return true;
            }
            long maxLastUpdateTime = mLastUpdateTime;
            // Nothing changed and a previous time exists, so the listing is skipped.
            if (!pageChanged && maxLastUpdateTime > 0L) {
                return true;
            }
            if (mFolderId == null) {
                // Query the newest folder that matches the folder name
                Drive.Files files = mDriveService.files();
                Drive.Files.List request = files.list();
                request.setQ("trashed = false and name = '" + mFolderName + "' and mimeType = '"
                        + "application/vnd.google-apps.folder" + "'");
                request.setSpaces("drive");
                request.setPageSize(10);
                // Results come ordered by folder, then modified time.
                request.setOrderBy("folder, modifiedTime");
                request.setFields("nextPageToken, files(id, name)");
                String nextPageToken;
                do {
                    FileList result = executeWithRetry(request);
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        file.getName();
                        if (file.getName().equals(mFolderName)) {
                            Preferences.setFolderId(context, mFolderId = file.getId());
                            break;
                        }
                    }
                    nextPageToken = result.getNextPageToken();
                    request.setPageToken(nextPageToken);
                } while (nextPageToken != null && nextPageToken.length() > 0);
                if (mFolderId == null) {
                    Preferences.clearPublicKeyFolderId(context, null);
                    com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
                    folder.setName(mFolderName);
                    folder.setMimeType("application/vnd.google-apps.folder");
                    folder.setAppProperties(null);
                    Drive.Files folderFiles = mDriveService.files();
                    Drive.Files.Create createRequest = folderFiles.create(folder);
                    createRequest.setFields("id");
                    executeWithRetry(createRequest).getId();
                    // Reset all local sync state related to the drive
                    resetSyncState(context);
                    // After creating the folder and clearing state, the recursive call finds the
                    // new folder by name.
                    return collectChanges(context, newFiles, changedDriveFiles, deletedFiles);
                }
            }
            Drive.Files files = mDriveService.files();
            Drive.Files.List request = files.list();
            // The time is formatted as RFC 3339 in UTC, so only files modified after
            // mLastUpdateTime match.
            request.setQ("('" + mFolderId + "' in parents and " + "name contains '" + "dalnonia_" + "') and "
                    + "modifiedTime > '" + new DateTime(mLastUpdateTime, 0) + "'");
            request.setFields("nextPageToken, files(id, name, parents, trashed, modifiedTime, md5Checksum, description, owners(emailAddress), size, appProperties, permissions(id,type,role))");
            String nextPageToken;
            do {
                FileList result = executeWithRetry(request);
                String message = "Number of files with modified time newer than " + new DateTime(mLastUpdateTime, 0)
                        + " files.getfiles().size() = " + result.getFiles().size();
                for (com.google.api.services.drive.model.File file : result.getFiles()) {
                    if (file.getId().equals(mFolderId)) {
                        if (file.getTrashed() != null && file.getTrashed()) {
                            com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
                            newFile.setTrashed(Boolean.FALSE);
                            Drive.Files folderFiles = mDriveService.files();
                            String folderId = mFolderId;
                            Drive.Files.Update updateFolderRequest = folderFiles.update(folderId, newFile);
                        }
                        continue;
                    }
                    boolean isOwnedByFolder = file.getParents() != null && file.getParents().contains(mFolderId);
                    file.getName();
                    file.getId();
                    if (isOwnedByFolder) {
                        newFiles.add(file);
                    }
                }
                nextPageToken = result.getNextPageToken();
                request.setPageToken(nextPageToken);
            } while (nextPageToken != null && nextPageToken.length() > 0);
            // With no previous time every listed file also counts as changed.
            if (mLastUpdateTime == 0L) {
                changedDriveFiles.addAll(newFiles);
            }
            return true;
        }

        /**
         * Maps each row with a video path to that video's file name, keyed by global id.
         */
        public final Map<String, String> buildNameMap(ThumbnailCursor recentsCursor) {
            ArrayMap<String, String> nameMap = new ArrayMap<>();
            for (int i = 0; i < recentsCursor.cursor.rowCount; i++) {
                String payloadPath = recentsCursor.getVideo(i);
                if (payloadPath != null && !payloadPath.isEmpty()) {
                    nameMap.put(recentsCursor.getGlobalId(i), new File(payloadPath).getName());
                }
            }
            return nameMap;
        }

        /**
         * Deletes the local screenshot rows of a removed Drive file; collectChanges queues it.
         */
        public static void applyRowDeletions(Map<String, Long> allRowSelIds, Context context) {
            for (Long rowSelId : allRowSelIds.values()) {
                CloudBackup.getTag();
                DataContentProvider.deleteScreenshotEntry(context, rowSelId);
            }
        }

        /**
         * Drops a removed Drive file from the cache; collectChanges queues it.
         */
        public static void applyFileDeletion(com.google.api.services.drive.model.File driveFile, Context context) {
            CloudBackup.getTag();
            driveFile.getId();
            DataContentProvider.deleteGoogleDriveCacheEntry(context, driveFile.getId());
        }

        /**
         * Stores a label's new member list, comma-joined, and copies its dirty counter into the
         * uploaded counter.
         */
        public static void applyLabelUpdate(String labelTag, long labelId, Context context, Set<String> globalIds,
                long ltDirty) {
            CloudBackup.getTag();
            DataContentProvider.updateLabelState(context.getContentResolver(), labelId, TextUtils.join(",", globalIds));
            DataContentProvider.updateUploadedCounter(context.getContentResolver(), "labels", labelId, ltDirty);
        }

        /**
         * Adds the direct children of a directory; a null directory or failed listing adds
         * nothing.
         */
        public static void collectFiles(File rootDir, Set<File> files) {
            if (rootDir != null) {
                File[] children = rootDir.listFiles();
                if (children != null) {
                    Collections.addAll(files, children);
                }
            }
        }

        /**
         * Null means the file is the user's own or lists no owners; otherwise the first owner,
         * whose email downloadChanged records as the sharer.
         */
        public final User getOwner(com.google.api.services.drive.model.File drivefile) {
            if (isOwnedByUser(drivefile)) {
                return null;
            }
            List<User> owners = drivefile.getOwners();
            if (owners != null && owners.size() > 0) {
                return owners.get(0);
            }
            return null;
        }

        /**
         * True when a permission has role reader, type anyone and id "anyoneWithLink", the fixed
         * id Drive gives link sharing.
         */
        public final boolean isSharedWithLink(com.google.api.services.drive.model.File file) {
            if (file != null && file.getPermissions() != null) {
                for (Permission permission : file.getPermissions()) {
                    if (permission.getRole() != null && permission.getType() != null && permission.getId() != null
                            && permission.getRole().equals("reader") && permission.getType().equals("anyone")
                            && permission.getId().equals("anyoneWithLink")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Clears the newest time, local cloud data and folder preferences and requests a full
         * round; mFolderId itself is left for callers to reset.
         */
        public final void resetSyncState(Context context) {
            mLastUpdateTime = 0L;
            DataContentProvider.deleteResetCloudInfo(context);
            Preferences.setFolderId(context, null);
            Preferences.clearPublicKeyFolderId(context, null);
            mForceFullSync = true;
        }

        // Builds the drive name for the backup image
        public final String buildThumbnailName(String filePath, String description) {
            // A non-empty description is placed between the prefix and the file name. For example,
            // "a.png" with description "d" becomes "dalnonia_d_a.png".
            return "dalnonia_" + (description.isEmpty() ? "" : description + "_") + filePath;
        }

        // The payload name matches the stripped drive name, or a video drive name contains the payload's base name
        public final boolean matchesVideoName(String thumbnailFileName, String remoteFileName) {
            String[] parts = thumbnailFileName.split("\\.");
            return thumbnailFileName.equals(stripPrefix(remoteFileName))
                    || parts.length > 0 && remoteFileName.endsWith(".mp4") && remoteFileName.contains(parts[0]);
        }

        @Override
        public void onCancelled() {
        }

        public final ImageDescription buildImageDescription(Context context, long rowid) {
            Pair noteTitlePair = DataContentProvider.getNoteTitleAndText(context.getContentResolver(), rowid);
            ImageDescription imageDescription = new ImageDescription();
            if (noteTitlePair != null) {
                Object first = noteTitlePair.first;
                if (first != null) {
                    imageDescription.setTopTitle(((ScreenInfoProto$NotesTitle) first).getTopTitle());
                    imageDescription.setBottomTitle(((ScreenInfoProto$NotesTitle) noteTitlePair.first).getBottomTitle());
                }
                Object second = noteTitlePair.second;
                if (second != null) {
                    imageDescription.setNote((String) second);
                }
            }
            return imageDescription;
        }

        public final String parseGlobalId(String fileName) {
            if (fileName == null) {
                return null;
            }
            String[] parts = fileName.split("\\.");
            // A name made only of dots splits to an empty array.
            if (parts.length == 0) {
                return null;
            }
            if (!parts[0].startsWith("dalnonia_")) {
                return null;
            }
            String[] nameParts = parts[0].split("_");
            if (nameParts.length < 2) {
                return null;
            }
            // The global id is the second underscore-separated field before the first dot.
            // "dalnonia_123p_clip.mp4" yields "123p". A name without the prefix yields null.
            return nameParts[1];
        }

        public final String stripPrefix(String fileName) {
            if (fileName.startsWith("dalnonia_")) {
                String[] parts = fileName.split("_");
                // Only the last underscore field is kept. "dalnonia_123_note_x.png" becomes
                // "x.png", so a payload name containing "_" loses everything before its last
                // underscore.
                fileName = parts[parts.length - 1];
            }
            return fileName;
        }

        /**
         * Canonical paths resolve "..", and the appended separator keeps "/a/bc" from counting as
         * inside "/a/b". I/O errors count as outside.
         */
        private static boolean isInsideDirectory(File dir, File file) {
            try {
                String base = dir.getCanonicalPath();
                String path = file.getCanonicalPath();
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return path.startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Revokes the account's access: marks revocation, waits for any sync round to end, revokes the
     * credential's token through Google's OAuth revocation endpoint and finally clears the flag.
     */
    public static class RevokeTask extends BackgroundTask {
        public final Runnable mOnRevoked;
        public final Runnable mOnRevokeFailed;

        @Override
        public Object processInBackground(Object... params) {
            Void[] unused = (Void[]) params;
            try {
                mStateLock.lock();
                mRevoked = true;
                mPendingChangesCondition.signal();
                while (mRunning) {
                    try {
                        mPendingChangesCondition.await();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            } finally {
                mStateLock.unlock();
            }
            GoogleAccountCredential credential;
            try {
                mCredentialLock.lock();
                credential = mCredential;
            } finally {
                mCredentialLock.unlock();
            }
            // Without a credential there is nothing to revoke, so success is reported.
            if (credential != null) {
                try {
                    AsyncTask task = PageLoader.create("https://accounts.google.com/o/oauth2/revoke?token=" + credential.getToken(), null);
                    if (task != null) {
                        // Blocks this background thread for the result; any exception, including
                        // unboxing a null result, runs onRevokeFailed.
                        boolean success = (Boolean) task.get();
                        if (success && mOnRevoked != null) {
                            mOnRevoked.run();
                        }
                        if (!success && mOnRevokeFailed != null) {
                            mOnRevokeFailed.run();
                        }
                    }
                } catch (Exception e) {
                    if (mOnRevokeFailed != null) {
                        mOnRevokeFailed.run();
                    }
                }
            } else if (mOnRevoked != null) {
                mOnRevoked.run();
            }
            // Sync may proceed again once the revocation finished.
            clearRevoked();
            return null;
        }

        public RevokeTask(Runnable onRevoked, Runnable onRevokeFailed) {
            mOnRevoked = onRevoked;
            mOnRevokeFailed = onRevokeFailed;
        }

        /**
         * A cancelled revocation still clears the flag so sync is not left blocked.
         */
        @Override
        public void onCancelled() {
            super.onCancelled();
            clearRevoked();
        }
    }

    /**
     * Default does nothing; success reports the cycle's outcome and reschedule whether another
     * cycle should be planned.
     */
    public static class BackupCallback {
        public void onCycleDone(boolean success, boolean reschedule) {
        }
    }

    /**
     * Backup state events: onBackupBlocked when nobody is signed in, onStateReset when the network
     * drops mid-sync, onAuthResolved when it returns or on replay.
     */
    public abstract static class BackupListener {
        public abstract void onBackupBlocked();

        public abstract void onAuthResolved();

        public abstract void onStateReset();
    }

    /**
     * Marker type for the UI host; postRefresh casts it to ProcessImageActivity.SyncListener.
     */
    public interface BackupHost {
    }
}
