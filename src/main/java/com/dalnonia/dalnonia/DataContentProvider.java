/*
 * Serves the app's data through one content provider. A UriMatcher turns path segments into
 * integer codes, and query, insert, update and delete dispatch on those codes to SQLite tables
 * reached through the FileHelper in dalnoniaDb, usually under FileHelper.dbLock with
 * FileHelper.releaseDatabase in finally. The static helpers wrap ContentResolver calls against the
 * public URIs, so other code reads and writes this data through the provider. Binary data (the
 * screenshot buffer, gen_payload streams and share images) moves through pipes: openAssetFile and
 * openFile hand out one end, and background tasks run writeDataToPipe on the other, with
 * PAYLOAD_LOCK coordinating the gen_payload writers and readers. Preferences live in PREFS_CACHE
 * under its own lock, while log entries and unpersisted preference changes are queued and drained
 * by background tasks that stop once their queue stays empty.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.BackgroundTask;
import app.overlay.ChunkedReader;
import app.overlay.CrashLogger;
import app.overlay.FileHelper;
import app.overlay.FixedRowCursor;
import app.overlay.Preferences;
import app.overlay.Promo;
import app.overlay.ThumbnailCursor;
import app.overlay.ThumbnailRequest;
import app.overlay.RemoteConfigManager;
import app.overlay.TaskRunner;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The provider passes itself to openPipe as the PipeDataWriter, with the open mode string as the
 * argument. writeDataToPipe therefore sees "w" for pipes the caller writes into and any other mode
 * for pipes the caller reads from.
 */
public class DataContentProvider extends ContentProvider implements ContentProvider.PipeDataWriter<Object>  {
    public static final String TAG = DataContentProvider.class.getSimpleName();

    /**
     * A share URI is this base plus "/" and a URL_SAFE Base64 protobuf holding the row id and the
     * crop edges. The path is not registered in URI_MATCHER, so query and writeDataToPipe
     * recognise it by its "/share" prefix.
     */
    public static final Uri SHARE_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/share");
    public static final Uri BROWSE_INFO_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/browseInfo");
    public static final Uri BROWSE_PHOTO_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/brosephoto");
    public static final Uri SCREENSHOT_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/mScreenshot");
    public static final Uri SCREENSHOT_PARAMS_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/mScreenshot?");
    /**
     * The trailing slash lets getScreenshotUri and the screenshot insert append a row id directly,
     * so id 42 gives ".../sfrid/42". The static query helpers instead use this base URI and pass
     * the id as the selection string.
     */
    public static final Uri SCREENSHOT_ID_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/sfrid/");
    public static final Uri STORAGE_ID_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/sfstorid");
    /**
     * The alarm insert appends the new alarm id after the "?", or -1 when the upsert failed.
     */
    public static final Uri ALARM_INFO_QUERY_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/ais?");
    public static final Uri SCREEN_INFO_SEARCH_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/scinfosearch");
    public static final Uri BY_DOC_ID_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/bydocid");
    public static final Uri SELECTION_HASH_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/slfh");
    public static final Uri SELECTION_DOC_ID_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/slfdocid");
    /**
     * writeScreenshotToTempInMemoryStorage writes to this URI through openOutputStream, and
     * readScreenshotBuffer reads it back. The bytes live in SHARED_DATA_STREAM inside the
     * provider's process, and a query on this URI reports their size.
     */
    public static final Uri SCREENSHOT_BUFFER_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/tims");
    public static final Uri ALARM_INFO_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/ais");
    public static final Uri LABELS_INFO_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/labelsInfo");
    public static final Uri LABELS_STATE_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/labelsState");
    public static final Uri UPLOADED_INFO_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/uploadedInfo");
    public static final Uri ALARM_IDS_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/aifs");
    public static final Uri SHARED_PREFS_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/sharedPrefs");
    public static final Uri SHARED_PREFS_CP_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/shPrefCp");
    public static final Uri ADS_REQUEST_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/adsRequest");
    public static final Uri AD_CLEAR_CACHE_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/adClearCache");
    public static final Uri PROMOS_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/promos");
    public static final Uri BACKLOG_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/backlog");
    /**
     * Payload URIs have the form base/hash/id and, like share URIs, are matched by the
     * "/gen_payload" path prefix. Only the last segment, a random long, is used as the key into
     * GEN_PAYLOAD_STREAMS.
     */
    public static final Uri GEN_PAYLOAD_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/gen_payload");
    public static final Uri LAST_DB_TIMESTAMP_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/lastDbTimestamp");
    public static final Uri IMPORT_FROM_CLOUD_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/importFromCloud");
    public static final Uri DELETIONS_INFO_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/deletionsInfo");
    public static final Uri GOOGLE_DRIVE_CACHE_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/googleDriveCacheInfo");
    public static final Uri LABEL_DATA_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/labelData");
    public static final Uri USER_PROFILE_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/userProfile");
    public static final Uri USER_ROW_IDS_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/userRowIds");
    public static final Uri RESET_CLOUD_INFO_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/resetCloudInfo");
    public static final Uri PENDING_INVITATIONS_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/pendingInvitations");
    public static final Uri PROCESSING_STATE_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/ldscproc");
    public static final Uri CLEAR_ALL_DATA_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/clearAllDataBase");
    public static final Uri LOGGING_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/logging");
    public static final Uri SCHEDULE_LOG_UPLOADER_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/scheduleLogUploader");
    public static final Uri SCHEDULE_AD_FETCHER_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/scheduleAdFetcher");
    public static final Uri RECEIVED_CHANGES_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/urcv");

    /**
     * Notified whenever a preference value changes. Outside the main process, a
     * ContentChangeObserver registered here reloads the preference cache.
     */
    public static final Uri CONFIGURATION_CHANGES_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/changesInConfiguration");
    public static final Uri AD_CHANGES_URI = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/changesInAds");

    /**
     * These are the values URI_MATCHER returns for the paths registered below. Each must stay
     * unique, and a code with no registration is never produced by a match.
     */
    private static final int BROWSE_INFO_CODE = 2;
    private static final int BROWSE_PHOTO_CODE = 3;
    private static final int SCREENSHOT_CODE = 4;
    private static final int SCREEN_INFO_SEARCH_CODE = 6;
    private static final int BY_DOC_ID_CODE = 7;
    private static final int SELECTION_HASH_CODE = 8;
    private static final int SCREENSHOT_BUFFER_CODE = 9;
    private static final int SCREENSHOT_ID_CODE = 10;
    private static final int ALARM_INFO_CODE = 11;
    private static final int ALARM_IDS_CODE = 12;
    private static final int SHARED_PREFS_CODE = 13;
    private static final int BACKLOG_CODE = 14;
    private static final int SELECTION_DOC_ID_CODE = 16;
    private static final int LAST_DB_TIMESTAMP_CODE = 17;
    private static final int LABELS_INFO_CODE = 18;
    private static final int UPLOADED_INFO_CODE = 19;
    private static final int IMPORT_FROM_CLOUD_CODE = 20;
    private static final int DELETIONS_INFO_CODE = 21;
    private static final int GOOGLE_DRIVE_CACHE_CODE = 22;
    private static final int LABELS_STATE_CODE = 23;
    private static final int LABEL_DATA_CODE = 25;
    private static final int STORAGE_ID_CODE = 26;
    private static final int USER_PROFILE_CODE = 27;
    private static final int USER_ROW_IDS_CODE = 28;
    private static final int RESET_CLOUD_INFO_CODE = 29;
    private static final int PENDING_INVITATIONS_CODE = 30;
    private static final int PROCESSING_STATE_CODE = 31;
    private static final int CLEAR_ALL_DATA_CODE = 32;
    private static final int LOGGING_CODE = 33;
    private static final int SCHEDULE_LOG_UPLOADER_CODE = 35;
    private static final int AD_CLEAR_CACHE_CODE = 38;
    private static final int PROMOS_CODE = 39;
    private static final int RECEIVED_CHANGES_CODE = 40;
    private static final int SHARED_PREFS_CP_CODE = 41;

    /**
     * Unregistered paths, share and gen_payload URIs among them, match as NO_MATCH and end up in
     * each method's default branch.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "browseInfo", BROWSE_INFO_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "brosephoto", BROWSE_PHOTO_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "mScreenshot", SCREENSHOT_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "scinfosearch", SCREEN_INFO_SEARCH_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "bydocid", BY_DOC_ID_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "slfh", SELECTION_HASH_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "slfdocid", SELECTION_DOC_ID_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "tims", SCREENSHOT_BUFFER_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "sfrid", SCREENSHOT_ID_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "ais", ALARM_INFO_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "aifs", ALARM_IDS_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "sharedPrefs", SHARED_PREFS_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "shPrefCp", SHARED_PREFS_CP_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "backlog", BACKLOG_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "lastDbTimestamp", LAST_DB_TIMESTAMP_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "labelsInfo", LABELS_INFO_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "labelsState", LABELS_STATE_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "uploadedInfo", UPLOADED_INFO_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "importFromCloud", IMPORT_FROM_CLOUD_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "deletionsInfo", DELETIONS_INFO_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "googleDriveCacheInfo", GOOGLE_DRIVE_CACHE_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "labelData", LABEL_DATA_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "sfstorid", STORAGE_ID_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "userProfile", USER_PROFILE_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "userRowIds", USER_ROW_IDS_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "resetCloudInfo", RESET_CLOUD_INFO_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "pendingInvitations", PENDING_INVITATIONS_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "ldscproc", PROCESSING_STATE_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "clearAllDataBase", CLEAR_ALL_DATA_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "logging", LOGGING_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "adClearCache", AD_CLEAR_CACHE_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "scheduleLogUploader", SCHEDULE_LOG_UPLOADER_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "promos", PROMOS_CODE);
        URI_MATCHER.addURI("com.dalnonia.dalnonia.DataContentProvider", "urcv", RECEIVED_CHANGES_CODE);
    }

    /**
     * One lock covers both maps below, since ArrayMap does no synchronisation of its own.
     * getLabelFacesBitmap holds it only around single lookups and puts, never while querying or
     * drawing.
     */
    public static final Lock BITMAP_CACHE_LOCK = new ReentrantLock();
    /**
     * Creator profiles keyed by the email stored in a label's createdBy column. Only profiles that
     * were found get stored, so an unknown creator is queried again on each call that misses
     * BITMAP_CACHE.
     */
    public static final Map<String, ContentValues> USER_CACHE = new ArrayMap<>();
    /**
     * Maps a label id to its face strip. A null bitmap is stored as well, and because the lookup
     * uses containsKey, a cached null counts as a hit just like a bitmap.
     */
    public static final Map<Long, Bitmap> BITMAP_CACHE = new ArrayMap<>();
    /**
     * Lists the profile columns copied into USER_CACHE entries besides _id. Blob and string values
     * are kept and other types are skipped.
     */
    public static final List<String> USER_PROFILE_COLUMNS = new ArrayList<>(Collections.singletonList("photo"));
    public static final PreferenceCache PREFS_CACHE = new PreferenceCache();
    /**
     * Holds the whole screenshot buffer from the most recent complete write. Each write replaces
     * it rather than appending, and it stays null until the first write, which the size query
     * reports as 0.
     */
    public static final AtomicReference<ByteArrayOutputStream> SHARED_DATA_STREAM = new AtomicReference<>(null);
    @SuppressLint("UseSparseArrays")
    public static final HashMap<Long, ByteArrayOutputStream> GEN_PAYLOAD_STREAMS = new HashMap<>();
    public static final Lock PAYLOAD_LOCK = new ReentrantLock();
    /**
     * Signalled with signalAll whenever a payload is stored, so readers waiting for other ids wake
     * up as well and wait again.
     */
    public static final Condition PAYLOAD_AVAILABLE = PAYLOAD_LOCK.newCondition();

    public static final Lock LOG_LOCK = new ReentrantLock();
    public static final Condition LOG_AVAILABLE = LOG_LOCK.newCondition();
    /**
     * A one-element array serves as a mutable flag telling addLogEntry whether a LogWriterTask is
     * running. It is read and written only while LOG_LOCK is held.
     */
    public static final boolean[] LOG_WRITER_RUNNING = new boolean[1];
    /**
     * addLogEntry appends entries, and the single running LogWriterTask pops them in arrival
     * order.
     */
    public static final LinkedList<Analytics.LogEntry> LOG_QUEUE = new LinkedList<>();

    public static final Lock PREFS_LOCK = new ReentrantLock();
    public static final Condition PREFS_AVAILABLE = PREFS_LOCK.newCondition();
    /**
     * Plays the same role as LOG_WRITER_RUNNING, for PreferencesWriterTask and guarded by
     * PREFS_LOCK.
     */
    public static final boolean[] PREFS_WRITER_RUNNING = new boolean[1];
    /**
     * Key and value pairs to upsert into the upref table. They are drained in order, so a later
     * change of the same key is written after an earlier one.
     */
    public static final LinkedList<Pair<String, String>> PREFS_QUEUE = new LinkedList<>();

    /**
     * The projection used when a ThumbnailCursor is built, either for one selection or for a
     * search.
     */
    public static final String[] SCREEN_INFO_COLUMNS = new String[]{
            "_id", "docid", "tmb", "tmbsz", "tmblt", "ts", "noteTitleProto", "globalId", "globalDocId",
            "ltDirty", "ltUploaded", "lmodTimeDown", "lmodTimeComments", "sharedBy", "edits", "video"};

    /**
     * Byte chunks received through brosephoto inserts, kept per key in arrival order. Each insert
     * appends to the list of every key it carries and starts a new list for a key seen for the
     * first time.
     */
    public final HashMap<String, Vector<byte[]>> pendingChunks = new HashMap<>();
    /**
     * onCreate sets this when it is still null. Every database branch copies it into a local
     * helper before locking.
     */
    public FileHelper dalnoniaDb = null;

    @SuppressLint("UseSparseArrays")
    public static long[] getSelectionIds(Context context, String query, long[] searchResults) {
        Set<Long> uniqueIds = null;
        if (searchResults != null) {
            HashMap<Long, Long[]> idsMap = new HashMap<>();
            // The null set makes fillSelectionIdsMap collect the local ids of all selections
            // itself.
            fillSelectionIdsMap(context, idsMap, null);

            HashMap<Long, Integer> hits = new HashMap<>();
            for (long resultId : searchResults) {
                Long[] labelIds = idsMap.get(resultId);
                if (labelIds != null) {
                    for (Long labelId : labelIds) {
                        // Each counted id starts at 1, so every id seen passes the check below;
                        // only being present matters.
                        Integer count = hits.get(labelId);
                        hits.put(labelId, count == null ? 1 : count + 1);
                    }
                }
            }

            uniqueIds = new ArraySet<>(0);
            for (Map.Entry<Long, Integer> pair : hits.entrySet()) {
                if (pair.getValue() > 0) {
                    uniqueIds.add(pair.getKey());
                }
            }
        }

        // Returned unchanged when the cursor is null or the query throws SQLiteException, so a
        // failure looks like an empty result.
        long[] resultArray = new long[0];
        String[] ids = new String[]{"_id"};
        try (Cursor cursor = context.getContentResolver().query(
                SCREEN_INFO_SEARCH_URI, ids, AppUtils.normalizeSearchQuery(query), null, null)) {
            if (cursor == null) {
                return resultArray;
            }
            // Sized for all rows, filled from the front with the rows that pass, then trimmed to
            // the filled length by copyOf.
            resultArray = new long[cursor.getCount()];
            int index = 0;
            for (int i = 0; i < cursor.getCount(); ++i) {
                cursor.moveToPosition(i);
                int selId = cursor.getInt(cursor.getColumnIndex("_id"));
                if (uniqueIds == null || uniqueIds.contains((long) selId)) {
                    resultArray[index++] = selId;
                }
            }
            return Arrays.copyOf(resultArray, index);
        } catch (SQLiteException exc) {
            CrashLogger.logException(exc, TAG, "DCP getIdsOfSelectionsForQuery", null);
        }
        return resultArray;
    }

    /**
     * Clears result, then fills it from the labels rows (_id and rowSelIds) through
     * FileHelper.fillLabelAssignments, restricted to localSelectionIds. Without a set, the ids of
     * all selections from an empty search are used. A null labels cursor leaves result empty.
     */
    public static void fillSelectionIdsMap(Context context, Map<Long, Long[]> result, Set<Long> localSelectionIds) {
        String[] keys = new String[]{"_id", "rowSelIds"};
        result.clear();

        try (Cursor cursor = context.getContentResolver().query(
                LABELS_INFO_URI, keys, null, null, null)) {

            if (localSelectionIds == null) {
                // This nested provider query runs while the labels cursor is still open.
                ThumbnailCursor selections = getBasicPropertiesOfSelectionsForQuery(context, null);
                Set<Long> ids = new ArraySet<>(0);
                localSelectionIds = ids;
                for (int i = 0; i < selections.cursor.rowCount; i++) {
                    ids.add(selections.getId(i));
                }
            }

            if (cursor != null) {
                FileHelper.fillLabelAssignments(cursor, result, localSelectionIds);
            }
        }
    }

    /**
     * Looks up the selections of the document whose hash matches. The provider maps the hash to a
     * doc id and returns that document's rows with _id, tmb and ts, newest first. When no document
     * matches, it returns a null cursor, and this method then returns null.
     */
    public static ScreenInfoProto$SelectionInfoList getSelectionInfoList(ContentResolver resolver, String hash) {

        int tmbIx, selIx;

        ScreenInfoProto$SelectionInfoList.Builder selectionInfoListBuilder = ScreenInfoProto$SelectionInfoList.newBuilder();

        try (Cursor cursor = resolver.query(
                SELECTION_HASH_URI, null, hash, null, null)) {
            if (cursor == null) return null;
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                tmbIx = cursor.getColumnIndex("tmb");
                selIx = cursor.getColumnIndex("_id");
                // A row whose tmb blob fails to parse is logged and left out; the other rows are
                // still added.
                try {
                    ScreenInfoProto$SelectionInfoAndData.Builder builder = ScreenInfoProto$SelectionInfoAndData.newBuilder();
                    // Without a tmb column, only the row id is set on the entry.
                    if (tmbIx >= 0) {
                        ScreenInfoProto$ThumbnailInfo tmbInfo = ScreenInfoProto$ThumbnailInfo.parseFrom(cursor.getBlob(tmbIx));
                        builder.setSelectionInfo(tmbInfo.getSelectionInfo());
                    }
                    long selId = cursor.getLong(selIx);
                    builder.setSelId(selId);
                    selectionInfoListBuilder.addSelectionInfoAndData(builder.build());
                } catch (InvalidProtocolBufferException exc) {
                    CrashLogger.logException(exc, TAG, "DCP getListSelectionForScreenshot", null);
                }
            }
        }

        return selectionInfoListBuilder.build();
    }

    /*
        Returns the number of screenshots in the database.
    */
    public static int getSelectionCount(Context context) {
        // Any exception, including a failed query, counts as zero selections.
        try {
            return getBasicPropertiesOfSelectionsForQuery(context, null).cursor.rowCount;
        } catch (Exception exc) {
            return 0;
        }
    }

    /**
     * Returns the set of selection ids that have alarms, or null if there are none.
     */
    public static Set<Long> getAlarmSelectionIds(Context context) {
        // Uses the ALARM_IDS path with no selection, which returns every alarm row, newest first.
        // A null cursor and zero rows both give null, while a cursor without a sid column gives an
        // empty set.
        try (Cursor cursor = context.getContentResolver().query(
                ALARM_IDS_URI, null, null, null, null)) {
            if (cursor == null) return null;
            if (cursor.getCount() == 0) return null;

            int sidIndex = cursor.getColumnIndex("sid");
            Set<Long> result = new ArraySet<>(0);
            if (sidIndex != -1) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    result.add(cursor.getLong(sidIndex));
                }
            }
            return result;
        }
    }

    /**
     * Each branch takes the cache lock through ensurePreferencesLoaded and releases it in finally,
     * so the early return for a missing key still unlocks. A key mapped to null and a missing key
     * both give null.
     */
    public static String getPreference(Context context, String key, boolean local) {
        if (local) {
            try {
                ensurePreferencesLoaded(context);
                if (!PREFS_CACHE.ephemeralPrefs.containsKey(key)) {
                    return null;
                }
                return PREFS_CACHE.ephemeralPrefs.get(key);
            } finally {
                releasePreferencesLock();
            }
        }
        try {
            ensurePreferencesLoaded(context);
            if (!PREFS_CACHE.normalPrefs.containsKey(key)) {
                return null;
            }
            return PREFS_CACHE.normalPrefs.get(key);
        } finally {
            releasePreferencesLock();
        }
    }

    /**
     * Fills counts[1] with the number of own selections and counts[0] with how many of them are uploaded.
     */
    public static void countUploadedSelections(Context context, int[] counts) {
        // Own selections are those with a null sharedBy, and one counts as uploaded when its dirty
        // and uploaded times are equal. Example: own rows with times (5, 5), (6, 4) and (2, 2)
        // plus one shared row give counts {2, 3}. After the cloud reset sets ltDirty 1 and
        // ltUploaded 0, none counts as uploaded.
        if (counts.length != 2) {
            throw new IllegalArgumentException("You have to pass an array with two elements");
        }
        ThumbnailCursor selections = getBasicPropertiesOfSelectionsForQuery(context, null);
        counts[0] = 0;
        counts[1] = 0;
        for (int i = 0; i < selections.cursor.rowCount; i++) {
            if (selections.getSharedBy(i) == null) {
                counts[1]++;
                if (selections.getDirtyTime(i) == selections.getUploadedTime(i)) {
                    counts[0]++;
                }
            }
        }
    }

    /**
     * The selection id goes in as the selection string, which the provider turns into an "_ID =="
     * filter.
     */
    public static String getCloudStorageId(ContentResolver resolver, long selectionId) {
        String[] columns = { "cloudStorageId" };
        try (Cursor cursor = resolver.query(SCREENSHOT_ID_URI, columns, String.valueOf(selectionId), null, null)) {
            if (cursor == null) {
                return null;
            }
            // With no matching row, moveToFirst fails and null is returned.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex("cloudStorageId"));
        } catch (SQLiteException exc) {
            CrashLogger.logException(exc, TAG, "DCP getStorageProviderIdForSelection", null);
        }
        return null;
    }

    /**
     * The result round-trips through parseIdFromUri: 42 gives ".../sfrid/42", whose last segment
     * parses back to 42.
     */
    public static Uri getScreenshotUri(long rowSelId) {
        final String id = String.valueOf(rowSelId);
        return Uri.parse(SCREENSHOT_ID_URI + id);
    }

    /**
     * URL_SAFE together with NO_WRAP keeps the Base64 text free of '/', '+' and line breaks, so it
     * stays a single path segment. query and getScreenshotStream decode it with the same flags,
     * and four zero edges mean the whole image.
     */
    public static Uri getShareUri(long rowSelId, int left, int top, int right, int bottom) {
        ScreenInfoProto$UriParameters.Builder builder = ScreenInfoProto$UriParameters.newBuilder();
        builder.setRowSelId(rowSelId);
        builder.setLeft(left);
        builder.setTop(top);
        builder.setRight(right);
        builder.setBottom(bottom);
        return Uri.parse(SHARE_URI + "/" + Base64.encodeToString(builder.build().toByteArray(),
                Base64.URL_SAFE | Base64.NO_WRAP));
    }

    /**
     * Only the row id is set, so the four edges decode as zero and the share serves the whole
     * image.
     */
    public static Uri getShareUriForProperties(BasicThumbnailProperties properties) {
        long rowSelId = properties.rowSelId;
        ScreenInfoProto$UriParameters.Builder builder = ScreenInfoProto$UriParameters.newBuilder();
        builder.setRowSelId(rowSelId);
        return Uri.parse(SHARE_URI + "/" + Base64.encodeToString(builder.build().toByteArray(),
                Base64.URL_SAFE | Base64.NO_WRAP));
    }

    /**
     * A null rect becomes four zero edges, which getScreenshotStream treats as the whole image.
     */
    public static Uri getShareUriForRect(long rowSelId, ScreenInfoProto$Rect rect) {
        int left;
        int top;
        int right;
        int bottom;
        if (rect == null) {
            left = 0;
            top = 0;
            right = 0;
            bottom = 0;
        } else {
            left = rect.getLeft();
            top = rect.getTop();
            right = rect.getRight();
            bottom = rect.getBottom();
        }
        return getShareUri(rowSelId, left, top, right, bottom);
    }

    // Locks the preference cache; the caller must call releasePreferencesLock() afterwards.
    public static void ensurePreferencesLoaded(Context ctx) {
        // The lock stays held on every return, even after an interrupt, because await reacquires
        // it before throwing. In the main process the caller blocks until signalPreferencesLoaded
        // sets isLoaded. Elsewhere, the first caller loads the values from the provider and
        // registers the observer while holding the lock, so concurrent callers wait for that load
        // to finish.
        PREFS_CACHE.lock.lock();
        if (DalnoniaApplication.isInMainProcess(ctx)) {
            // The flag is rechecked after each wake-up, because releasePreferencesLock signals
            // this condition too, whether or not anything has been loaded.
            while (!PREFS_CACHE.isLoaded) {
                try {
                    PREFS_CACHE.loaded.await();
                } catch (InterruptedException ignored) {
                    return;
                }
            }
            return;
        }
        if (!PREFS_CACHE.isLoaded) {
            loadSharedPrefsFromProvider(ctx);
            PREFS_CACHE.isLoaded = true;
            PREFS_CACHE.observer = new ContentChangeObserver(ctx, new Handler(Looper.getMainLooper()));
            ctx.getContentResolver().registerContentObserver(CONFIGURATION_CHANGES_URI, true, PREFS_CACHE.observer);
        }
    }

    /**
     * Does nothing on a thread that does not hold the lock. Otherwise it wakes one waiter and
     * drops one hold, so each ensurePreferencesLoaded call needs exactly one matching call here.
     */
    public static void releasePreferencesLock() {
        if (PREFS_CACHE.lock.isHeldByCurrentThread()) {
            PREFS_CACHE.loaded.signal();
            PREFS_CACHE.lock.unlock();
        }
    }

    /**
     * Each row carries key k, value v and type t. Type "e" goes to ephemeralPrefs, "n" to
     * normalPrefs, and anything else is skipped. Values overwrite existing keys, but keys missing
     * from the cursor stay in the cache. The callers in this file run it while holding the cache
     * lock.
     */
    public static void loadPreferencesFromCursor(Context context, Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String type = cursor.getString(cursor.getColumnIndex("t"));
                final String key = cursor.getString(cursor.getColumnIndex("k"));
                final String value = cursor.getString(cursor.getColumnIndex("v"));
                final Map<String, String> destination;
                if (type.equals("e")) {
                    destination = PREFS_CACHE.ephemeralPrefs;
                } else if (type.equals("n")) {
                    destination = PREFS_CACHE.normalPrefs;
                } else {
                    continue;
                }
                destination.put(key, value);
            }
        }
    }

    /**
     * Scans every label and takes the first whose tag equals the given one exactly; for an
     * existing label, a non-null cloudStorageId is written to it by tag. Otherwise a new label is
     * inserted with an empty rowSelIds and with ltDirty set to 1 when add is true, 0 otherwise.
     * Its id is read from the returned URI, and -1 is returned when the insert gives no URI.
     */
    public static long getOrCreateLabelId(
            ContentResolver resolver, String tag, String cloudStorageId, String lastStateIfChanged, boolean add) {
        long labelId = -1;
        String[] ids = new String[]{"_id", "tag"};
        try (Cursor cursor = resolver.query(LABELS_INFO_URI, ids, null, null, null)) {
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String tagFound = cursor.getString(cursor.getColumnIndex("tag"));
                    if (tagFound.equals(tag)) {
                        labelId = cursor.getLong(cursor.getColumnIndex("_id"));
                        break;
                    }
                }
            }
        }

        if (labelId != -1) {
            if (cloudStorageId != null) {
                DataContentProvider.updateLabelCloudStorageId(resolver, tag, cloudStorageId);
            }

            // Label already exists.
            return labelId;
        }

        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("rowSelIds", "");
        values.put("ltDirty", add ? 1 : 0);
        Uri uri = resolver.insert(LABELS_INFO_URI, values);
        if (uri != null) {
            // The labels insert returns the base URI plus "/" and the new id, so the last segment
            // is the id.
            return Long.parseLong(uri.getLastPathSegment());
        }
        return -1;
    }

    /**
     * Stores the bytes under a fresh gen_payload URI of the form base/hash/id. Writing through
     * openOutputStream reaches openAssetFile in "w" mode, whose PipeWriteTask reads the pipe and
     * puts the bytes into GEN_PAYLOAD_STREAMS under the id once the stream is closed. The URI is
     * returned even when the write threw.
     */
    public static Uri saveGenPayload(Context ctx, byte [] payload) {
        long rand;
        do {
            rand = new Random().nextLong();
        } while (rand == 12345L);
        // The hash segment only varies the path by content; lookups use the id in the last
        // segment.
        String hashCode = String.valueOf(Arrays.hashCode(payload));
        Uri uri = Uri.parse(GEN_PAYLOAD_URI + "/" + hashCode + "/" + rand);
        try (OutputStream outputStream = ctx.getContentResolver().openOutputStream(uri)) {
            if (outputStream != null) outputStream.write(payload);
        } catch (Exception exc) {
            CrashLogger.logException(exc, TAG, "DCP1 caught", null);
        }
        return uri;
    }

    /**
     * Reads the row to get its doc id and selection timestamp, then wraps them with the row id in
     * a deletion list of type ITEMS_TO_BE_DELETED. The list is sent Base64-encoded as the only
     * selection argument to the /mScreenshot delete, which ignores the selection string. Nothing
     * happens when the row is not found.
     */
    public static void deleteScreenshotEntry(Context context, long trId) {
        ScreenInfoProto$ThumbnailInfo screenInfo = getThumbnailInfoById(context.getContentResolver(), trId);
        if (screenInfo == null) return;
        ScreenInfoProto$DBEntryDeletionSpecificationList.Builder builder = ScreenInfoProto$DBEntryDeletionSpecificationList.newBuilder();
        ScreenInfoProto$DBEntrySpecification.Builder dbEntryBuilder =
                ScreenInfoProto$DBEntrySpecification.newBuilder();
        dbEntryBuilder.setDocid(screenInfo.getDocid());
        dbEntryBuilder.setRowId(trId);
        long timestamp = screenInfo.getSelectionInfo().getTimestamp();
        dbEntryBuilder.setTimestamp(timestamp);
        builder.addEntry(dbEntryBuilder.build());
        builder.setType(ScreenInfoProto$DBEntryDeletionSpecificationList.DeletionType.ITEMS_TO_BE_DELETED);
        context.getContentResolver().delete(SCREENSHOT_URI, "dsfsw",
                new String[]{Base64.encodeToString(builder.build().toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP)});
    }

    /**
     * Called after the main process has filled normalPrefs. Setting isLoaded releases callers
     * waiting in ensurePreferencesLoaded.
     */
    public static void signalPreferencesLoaded() {
        try {
            PREFS_CACHE.lock.lock();
            PREFS_CACHE.isLoaded = true;
            // signal wakes a single waiter. That waiter's later releasePreferencesLock signals
            // again, so the waiters are woken one after another.
            PREFS_CACHE.loaded.signal();
        } finally {
            PREFS_CACHE.lock.unlock();
        }
    }

    /**
     * Writes the bitmap as a compressed file named by buildStitchFileName in the stitches folder;
     * files "abc" and row 3 give "abc_stitch3.jpg", which loadStitchedBitmap reads back. The
     * quality comes from the user preference, and a write error is logged without telling the
     * caller.
     */
    public static void temporarilySaveStitchedBitmap(Context context, Bitmap bitmap, String files, int row) {
        File dir = getDalnoniaDir(context);
        File targetDir = new File(dir, "stitches");
        // The parent (files/Dalnonia when there is no removable storage) may not exist yet either.
        if (!targetDir.exists()) targetDir.mkdirs();
        File payload = new File(targetDir, buildStitchFileName(files, row));
        try (FileOutputStream fileOutputStream = new FileOutputStream(payload)) {
            AppUtils.compressBitmap(bitmap, Preferences.getJpgQuality(context), fileOutputStream);
        } catch (IOException exc) {
            CrashLogger.logException(exc, TAG, "temporarilySaveStitchedBitmap", null);
        }
    }

    /**
     * Clears result, then stores one ContentValues per labels row, keyed by _id. Values are copied
     * according to their cursor type, so NULL columns are left out, and rows are dropped when the
     * projection has no _id column.
     */
    public static void loadLabelRows(ContentResolver resolver, String[] columns, String selector, Map<Long, ContentValues> result) {
        result.clear();
        try (Cursor cursor = resolver.query(LABELS_INFO_URI, columns, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    ContentValues cv = new ContentValues();
                    for (int j = 0; j < cursor.getColumnCount(); j++) {
                        switch (cursor.getType(j)) {
                            case Cursor.FIELD_TYPE_BLOB:
                                cv.put(cursor.getColumnName(j), cursor.getBlob(j));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                cv.put(cursor.getColumnName(j), cursor.getFloat(j));
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                cv.put(cursor.getColumnName(j), cursor.getLong(j));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                cv.put(cursor.getColumnName(j), cursor.getString(j));
                                break;
                        }
                    }
                    if (cursor.getColumnIndex("_id") != -1) {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        result.put(id, cv);
                    }
                }
            }
        }
    }

    /**
     * A docId of -1 becomes a null selection, which the provider turns back into -1 for
     * queryUnprocessedScreenInfos. Each entry takes _id and bl; a row that fails to read is logged
     * and skipped, and the array is trimmed to the rows that succeeded.
     */
    public static BacklogEntry[] getBackLog(ContentResolver resolver, long docId) {
        BacklogEntry[] entries = new BacklogEntry[0];
        String selection = docId == -1L ? null : String.valueOf(docId);
        try (Cursor cursor = resolver.query(BACKLOG_URI, null, selection, null, null)) {
            if (cursor == null) {
                return entries;
            }
            int count = cursor.getCount();
            entries = new BacklogEntry[count];
            int index = 0;
            for (int i = 0; i < count; i++) {
                try {
                    cursor.moveToPosition(i);
                    BacklogEntry entry = new BacklogEntry();
                    entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
                    entry.backlogLevel = cursor.getInt(cursor.getColumnIndex("bl"));
                    cursor.getLong(cursor.getColumnIndex("ts"));
                    entries[index++] = entry;
                } catch (Exception exc) {
                    CrashLogger.logException(exc, TAG, "DCP getBackLog", null);
                }
            }
            return Arrays.copyOf(entries, index);
        } catch (SQLiteException exc) {
            CrashLogger.logException(exc, TAG, "DCP getBackLog", null);
        }
        return entries;
    }

    /**
     * The query cursor is closed when this method returns, after the ThumbnailCursor has been
     * built from it together with the set of selection ids that have alarms. A null cursor or an
     * SQLiteException gives an empty ThumbnailCursor.
     */
    public static ThumbnailCursor getBasicPropertiesForSelection(Context context, long selectionId) {
        try (Cursor cursor = context.getContentResolver().query(
                SCREENSHOT_ID_URI, SCREEN_INFO_COLUMNS, String.valueOf(selectionId), null, null)) {
            if (cursor == null) {
                return new ThumbnailCursor();
            }
            return new ThumbnailCursor(cursor, getAlarmSelectionIds(context));
        } catch (SQLiteException exc) {
            CrashLogger.logException(exc, TAG, "DCP getBasicPropertiesForSelection", null);
            return new ThumbnailCursor();
        }
    }

    /**
     * The query text is first passed through AppUtils.normalizeSearchQuery. Callers in this file
     * pass null to get every selection.
     */
    public static ThumbnailCursor getBasicPropertiesOfSelectionsForQuery(Context context, String query) {
        try (Cursor cursor = context.getContentResolver().query(
                SCREEN_INFO_SEARCH_URI, SCREEN_INFO_COLUMNS, AppUtils.normalizeSearchQuery(query), null, null)) {
            if (cursor == null) {
                return new ThumbnailCursor();
            }
            return new ThumbnailCursor(cursor, getAlarmSelectionIds(context));
        } catch (SQLiteException exc) {
            CrashLogger.logException(exc, TAG, "DCP getBasicPropertiesOfSelectionsForQuery", null);
            return new ThumbnailCursor();
        }
    }

    /**
     * Builds (and caches) an image of overlapping faces of the creator and users of a label.
     */
    public static Bitmap getLabelFacesBitmap(Context context, long labelId) {
        try {
            BITMAP_CACHE_LOCK.lock();
            if (BITMAP_CACHE.containsKey(labelId)) {
                return BITMAP_CACHE.get(labelId);
            }
        } finally {
            BITMAP_CACHE_LOCK.unlock();
        }

        Bitmap bitmap;
        String[] columns = {"createdBy", "users"};
        String[] selectionArgs = {String.valueOf(labelId)};
        // loadLabelRow returns only the first matching row, or null when the label does not exist.
        ContentValues values = loadLabelRow(context.getContentResolver(), columns, "_id=?", selectionArgs);
        if (values != null) {
            ArraySet<String> userIds = new ArraySet<>(0);
            String createdBy = values.getAsString("createdBy");
            if (createdBy != null) {
                ContentValues profile = null;
                boolean cached;
                try {
                    BITMAP_CACHE_LOCK.lock();
                    cached = USER_CACHE.containsKey(createdBy);
                    if (cached) {
                        profile = USER_CACHE.get(createdBy);
                    }
                } finally {
                    BITMAP_CACHE_LOCK.unlock();
                }
                if (!cached) {
                    String[] emailArgs = {createdBy};
                    // createdBy is matched against the email column, and the profile's _id is what
                    // later selects the creator's photo.
                    try (Cursor cursor = context.getContentResolver().query(USER_PROFILE_URI, null, "email = ?", emailArgs, null)) {
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            profile = new ContentValues();
                            for (String column : USER_PROFILE_COLUMNS) {
                                int columnIndex = cursor.getColumnIndex(column);
                                if (columnIndex == -1) {
                                    continue;
                                }
                                if (cursor.getType(columnIndex) == Cursor.FIELD_TYPE_STRING) {
                                    profile.put(column, cursor.getString(columnIndex));
                                } else if (cursor.getType(columnIndex) == Cursor.FIELD_TYPE_BLOB) {
                                    profile.put(column, cursor.getBlob(columnIndex));
                                }
                            }
                            int idIndex = cursor.getColumnIndex("_id");
                            if (idIndex != -1) {
                                profile.put("_id", cursor.getString(idIndex));
                            }
                            try {
                                BITMAP_CACHE_LOCK.lock();
                                USER_CACHE.put(createdBy, profile);
                            } finally {
                                BITMAP_CACHE_LOCK.unlock();
                            }
                        }
                    }
                }
                if (profile != null && profile.containsKey("_id")) {
                    userIds.add(profile.getAsString("_id"));
                }
            }
            String users = values.getAsString("users");
            if (users != null) {
                // The users value is split on commas, and ArraySet drops duplicates, so a creator
                // who is also listed as a user is drawn once.
                Collections.addAll(userIds, users.split(","));
                String[] photoColumns = {"photo"};
                // Each face is decoded to a square of this pixel size, which is also the height of
                // the strip.
                int size = context.getResources().getDimensionPixelSize(R.dimen.label_faces_length);
                ArrayList<Bitmap> faces = new ArrayList<>();
                for (String userId : userIds) {
                    String[] idArgs = {userId};
                    // A user whose profile row is missing, or whose photo is missing or does not
                    // decode, is left out of the strip.
                    Cursor cursor = context.getContentResolver().query(USER_PROFILE_URI, photoColumns, "_id = ?", idArgs, null);
                    if (cursor != null) {
                        try {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                Bitmap face = ThumbnailRequest.decodeBitmap(cursor.getBlob(cursor.getColumnIndex("photo")),
                                        size, size, false, null);
                                if (face != null) {
                                    faces.add(face);
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                // Pad with a placeholder face so that at least five faces are drawn.
                if (faces.size() < 5) {
                    // One placeholder bitmap fills every padding slot; for example, two real faces
                    // get three placeholder entries.
                    Bitmap placeholder = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_face_black_24dp);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(placeholder);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                    }
                    for (int i = faces.size(); i < 5; i++) {
                        faces.add(placeholder);
                    }
                }
                float faceSize = size;
                // Each face after the first adds 0.8 of a face width, so neighbours overlap by a
                // fifth. Example: five faces at size 40 give (4 × 0.8 + 1) × 40 = 168 pixels. The
                // list always has at least five entries here, so the alpha formula below never
                // divides by zero.
                bitmap = Bitmap.createBitmap((int) (((faces.size() - 1) * 0.8F + 1.0F) * faceSize), size,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                Rect src = new Rect();
                Rect dst = new Rect();
                Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                Paint strokePaint = new Paint();
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(Color.BLACK);
                Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                // SRC_IN keeps each face only where the canvas already has alpha, which the opaque
                // circle drawn just before provides, so the faces come out round.
                facePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                for (int i = 0; i < faces.size(); i++) {
                    // Drawing starts at the right edge with the last list entry. Padding
                    // placeholders therefore sit on the right, and the first real face is drawn
                    // last, on top, at the left edge.
                    Bitmap face = faces.get(faces.size() - 1 - i);
                    src.set(0, 0, face.getWidth(), face.getHeight());
                    int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    float index = i;
                    float diameter = min;
                    // Step i puts the face's right edge i × 0.8 × diameter in from the strip's
                    // right side, where diameter is the strip height. Example: size 40 and i = 2
                    // give right = 168 − 64 = 104 and a destination from 64 to 104.
                    float right = bitmap.getWidth() - index * 0.8F * diameter;
                    dst.set((int) (right - diameter), 0, (int) right, min);
                    // Alpha rises linearly from 20 on the rightmost face to 255 on the leftmost.
                    // With five faces the steps are 20, 78.75, 137.5, 196.25 and 255.
                    float alpha = 235.0F / (faces.size() - 1) * index + 20.0F;
                    float radius = diameter / 2.0F;
                    float centerX = right - radius;
                    canvas.drawCircle(centerX, radius, radius, circlePaint);
                    facePaint.setAlpha(Math.min(255, (int) alpha));
                    canvas.drawBitmap(face, src, dst, facePaint);
                    // The black stroke outlines each circle after its face has been drawn.
                    canvas.drawCircle(centerX, radius, radius, strokePaint);
                }
            } else {
                bitmap = null;
            }
        } else {
            bitmap = null;
        }
        try {
            BITMAP_CACHE_LOCK.lock();
            BITMAP_CACHE.put(labelId, bitmap);
        } finally {
            BITMAP_CACHE_LOCK.unlock();
        }
        return bitmap;
    }

    /**
     * The json column holds base16 text, as updateDriveCacheEntry writes it. Each pair of hex
     * digits becomes one byte, and the bytes become a String in the default charset; "7B7D" gives
     * the bytes 0x7B 0x7D, which read as "{}". Existing entries in fileInfoMap are overwritten per
     * storage id.
     */
    public static void loadDriveCacheJson(Context context, Map<String, String> fileInfoMap) {
        try (Cursor cursor = context.getContentResolver().query(GOOGLE_DRIVE_CACHE_URI, null, null, null, null)) {
            if (cursor == null) return;

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                final String storageId = cursor.getString(cursor.getColumnIndex("_id"));
                final String hexJson = cursor.getString(cursor.getColumnIndex("json"));
                int len = hexJson.length();
                // An odd-length value throws and ends the whole load; entries added before it
                // remain in the map.
                if (len % 2 != 0) {
                    throw new IllegalArgumentException("Hex string has odd number of characters");
                }
                byte[] data = new byte[len / 2];
                for (int index = 0; index < len; index += 2) {
                    // parseInt with radix 16 accepts both upper and lower case digits.
                    data[index / 2] = (byte) Integer.parseInt(hexJson.substring(index, index + 2), 16);
                }
                fileInfoMap.put(storageId, new String(data));
            }
        }
    }

    // Writes width, height and the raw pixels of the bitmap to the in-memory screenshot buffer.
    public static boolean writeScreenshotToTempInMemoryStorage(Context context, Bitmap bitmap) throws IOException {
        // The layout is width, height, then the raw pixels, all in native byte order so
        // readScreenshotBuffer reads them back the same way. The capacity assumes four bytes per
        // pixel: 100 × 50 gives (5000 + 2) × 4 = 20008 bytes. A true result means the bytes went
        // into the pipe; the provider stores them in SHARED_DATA_STREAM when its reader reaches
        // the end.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ByteBuffer buffer = ByteBuffer.allocateDirect((width * height + 2) * 4);
        buffer.order(ByteOrder.nativeOrder());
        buffer.putInt(width);
        buffer.putInt(height);
        // copyPixelsToBuffer writes from the current position, which is 8 after the two ints, so
        // the header is kept.
        bitmap.copyPixelsToBuffer(buffer);
        ((Buffer) buffer).position(0);
        try (OutputStream stream = context.getContentResolver().openOutputStream(SCREENSHOT_BUFFER_URI)) {
            if (stream == null) {
                return false;
            }
            try (WritableByteChannel channel = Channels.newChannel(stream)) {
                channel.write(buffer);
            }
            return true;
        } catch (FileNotFoundException exc) {
            CrashLogger.logException(exc, TAG, "DCP writeScreenshotToTempInMemoryStorage", null);
            return false;
        }
    }

    /**
     * FileHelper receives this as a callback in onCreate. It fills normalPrefs with every entry of
     * the app_user_prefs file, turned into text by String.valueOf so that Boolean true becomes
     * "true", then with whatever FileHelper.readPreferences adds from the database. The finally
     * block marks the cache loaded even if this throws, so main-process callers of
     * ensurePreferencesLoaded stop waiting.
     */
    public final void writePreferencesToDatabase(SQLiteDatabase database) {
        try {
            if (getContext() != null) {
                Map<String, ?> allEntries = getContext().getSharedPreferences("app_user_prefs", Context.MODE_PRIVATE).getAll();
                for (String key : allEntries.keySet()) {
                    Object value = allEntries.get(key);
                    PREFS_CACHE.normalPrefs.put(key, String.valueOf(value));
                }
            }
            FileHelper.readPreferences(database, PREFS_CACHE.normalPrefs);
        } finally {
            signalPreferencesLoaded();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = uri.getPath();
        int result = 0;
        if (path == null) {
            return 0;
        }
        // This path is checked by exact match before the matcher runs. Each selection argument is
        // decoded from URL_SAFE Base64 and parsed as a deletion list for deleteSelections; an
        // argument that fails is printed and skipped. cleanupOrphanRows runs once after all of
        // them.
        if (uri.getPath().equals("/mScreenshot")) {
            FileHelper helper = dalnoniaDb;
            try {
                // Every database branch takes FileHelper.dbLock inside try and calls
                // FileHelper.releaseDatabase in finally, so returns and exceptions inside still
                // release it.
                FileHelper.dbLock.lock();
                for (String selector : selectionArgs) {
                    try {
                        helper.deleteSelections(ScreenInfoProto$DBEntryDeletionSpecificationList.parseFrom(
                                Base64.decode(selector, Base64.URL_SAFE)));
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
                helper.cleanupOrphanRows();
            } finally {
                FileHelper.releaseDatabase();
            }
            return 0;
        }
        switch (URI_MATCHER.match(uri)) {
            case ALARM_INFO_CODE: {
                // selection must be the numeric alarm id; anything else throws
                // NumberFormatException before the lock is taken.
                long alarmId = Long.parseLong(selection);
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    String[] selectionValues = new String[] { String.valueOf(alarmId) };
                    String[] keys = new String[] { "sid" };
                    long selectionId = -1;
                    boolean found = false;
                    // Find the selection the alarm belongs to
                    try (Cursor cursor = helper.getDatabase().query("alarms", keys, "_id =? ", selectionValues, null, null, null)) {
                        if (cursor != null && cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            selectionId = cursor.getLong(cursor.getColumnIndex("sid"));
                            found = true;
                        }
                    } catch (Exception exc) {
                        found = false;
                        CrashLogger.logException(exc, "vv", "delAlarm", null);
                    }
                    // The alarm row is deleted and an alarmsdel record with its id is added in one
                    // transaction, so either both happen or neither does. The owning selection is
                    // notified afterwards either way, using the sid read before the delete.
                    if (found) {
                        try {
                            try {
                                helper.getDatabase().beginTransaction();
                                helper.getDatabase().delete("alarms", "_id =? ", selectionValues);
                                ContentValues values = new ContentValues();
                                values.put("alarmId", alarmId);
                                helper.getDatabase().insert("alarmsdel", null, values);
                                helper.notifyDataChanged();
                                helper.getDatabase().setTransactionSuccessful();
                            } catch (Exception exc) {
                                // The transaction is not marked successful and gets rolled back.
                            } finally {
                                helper.getDatabase().endTransaction();
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        helper.notifySelectionChanged(selectionId);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                return 0;
            }

            case LABELS_INFO_CODE: {
                // selection is the label id and selectionArgs[0] the tag, as deleteLabelByTag
                // passes them; the id is parsed before locking.
                long labelId = Long.parseLong(selection);
                String tag = selectionArgs == null ? null : selectionArgs[0];
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    try {
                        // The cloudStorageId is read first because the row is gone after the
                        // delete; it is copied into the labelsdel record.
                        String selector = "_id == " + labelId;
                        String[] keys = new String[] { "cloudStorageId" };
                        String cloudStorageId = null;
                        try (Cursor cursor = helper.getDatabase().query("labels", keys, selector, null, null, null, null)) {
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                cloudStorageId = cursor.getString(cursor.getColumnIndex("cloudStorageId"));
                            }
                        }
                        try {
                            helper.getDatabase().beginTransaction();
                            helper.getDatabase().delete("labels", selector, null);
                            ContentValues values = new ContentValues();
                            // The labelsdel record is written only when a tag was given, so a
                            // delete without selectionArgs removes the label and leaves no record.
                            if (tag != null) {
                                values.put("tag", tag);
                                if (cloudStorageId != null) {
                                    values.put("cloudStorageId", cloudStorageId);
                                }
                                helper.getDatabase().insert("labelsdel", null, values);
                            }
                            helper.getDatabase().setTransactionSuccessful();
                        } catch (Exception exc) {
                            // The transaction is not marked successful and gets rolled back.
                        } finally {
                            helper.getDatabase().endTransaction();
                        }
                        helper.notifyDataChanged();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                return 0;
            }

            case PROMOS_CODE: {
                int promoId = Integer.parseInt(selection);
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    // Returns the number of deleted rows; selection must parse as an int.
                    return helper.getDatabase().delete("promos", "_ID = " + promoId, null);
                } finally {
                    FileHelper.releaseDatabase();
                }
            }

            case DELETIONS_INFO_CODE: {
                // selectionArgs[0] names the table ("scseldel" or "labelsdel" from the helpers
                // here) and selection the row id. Both are read before locking, so a missing
                // argument or a non-numeric id throws at once.
                String deletionTableName = selectionArgs[0];
                FileHelper helper = dalnoniaDb;
                Long idToDelete = Long.parseLong(selection);
                try {
                    FileHelper.dbLock.lock();
                    result = helper.getDatabase().delete(deletionTableName, "_id = " + idToDelete, null);
                } catch (Exception exc) {
                    // Nothing deleted.
                } finally {
                    FileHelper.releaseDatabase();
                }
                return result;
            }

            case GOOGLE_DRIVE_CACHE_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    try {
                        // A null selection deletes every cache row; otherwise only the row whose
                        // _id equals selection is deleted, with the id bound as an argument.
                        result = helper.getDatabase().delete("driveCache",
                                selection == null ? null : "_id = ?",
                                selection == null ? null : new String[] { selection });
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, "vv", "Google Drive cache", null);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                return result;
            }

            // Resets the cloud state. The drive cache is emptied, and own selections (sharedBy IS
            // NULL) and all labels lose their cloudStorageId and lmodTimeDown, with ltDirty set to
            // 1 and ltUploaded to 0. Because the two times then differ, countUploadedSelections
            // counts none of them as uploaded. Labels also lose lskic and users, and selections
            // lose lmodTimeComments.
            case RESET_CLOUD_INFO_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    helper.getDatabase().delete("driveCache", null, null);
                    ContentValues values = new ContentValues();
                    values.putNull("cloudStorageId");
                    values.put("lmodTimeDown", 0);
                    values.put("lmodTimeComments", 0);
                    values.put("ltDirty", 1);
                    values.put("ltUploaded", 0);
                    helper.getDatabase().update("scsel", values, "sharedBy IS NULL", null);
                    ContentValues cv = new ContentValues();
                    cv.putNull("cloudStorageId");
                    cv.putNull("lskic");
                    cv.put("lmodTimeDown", 0);
                    cv.putNull("users");
                    cv.put("ltDirty", 1);
                    cv.put("ltUploaded", 0);
                    helper.getDatabase().update("labels", cv, null, null);
                } finally {
                    FileHelper.releaseDatabase();
                }
                return 1;
            }

            case PENDING_INVITATIONS_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    // selection and selectionArgs pass through unchanged, so both null deletes
                    // every invitation. The branch returns 1 however many rows went.
                    helper.getDatabase().delete("pendingInvitations", selection, selectionArgs);
                } finally {
                    FileHelper.releaseDatabase();
                }
                return 1;
            }

            case CLEAR_ALL_DATA_CODE:
                try {
                    FileHelper helper = dalnoniaDb;
                    try {
                        FileHelper.dbLock.lock();
                        // clearAllTables runs under the lock, and any exception, including one
                        // from locking, makes the branch return 0.
                        helper.dbHelper.clearAllTables(helper.getDatabase());
                        helper.notifyDataChanged();
                    } finally {
                        FileHelper.releaseDatabase();
                    }
                    return 1;
                } catch (Exception exc) {
                    CrashLogger.logException(exc, TAG, "clearDB", null);
                    return 0;
                }

            case LOGGING_CODE: {
                FileHelper helper = dalnoniaDb;
                // Deletes log rows with ts at or below the given value; selection "1000" removes
                // rows stamped 1000 and earlier.
                long ts = Long.parseLong(selection);
                try {
                    FileHelper.dbLock.lock();
                    try {
                        result = helper.getDatabase().delete("log", "ts <= " + ts, null);
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, "vv", "deleteLogEntriesOlderThanOrAtTimestamp", null);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                return result;
            }

            default:
                // This is where a stored gen_payload entry is removed, keyed by the last path
                // segment. Any other unmatched path throws.
                if (!uri.getPath().startsWith("/gen_payload") || uri.getLastPathSegment() == null) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                long genId = Long.parseLong(uri.getLastPathSegment());
                PAYLOAD_LOCK.lock();
                GEN_PAYLOAD_STREAMS.remove(genId);
                PAYLOAD_LOCK.unlock();
                return 0;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return null;

            case BROWSE_INFO_CODE:
                try {
                    // Each value is written to a cache file named by the MD5 of its key.
                    writeValuesToCacheFiles(values);
                    return null;
                } catch (IOException e) {
                    CrashLogger.logException(e, TAG, "DCP insert", null);
                    return null;
                }

            case BROWSE_PHOTO_CODE:
                // Every value must be a byte array; otherwise the casts below throw
                // ClassCastException, which is not caught here.
                for (Map.Entry<String, Object> entry : values.valueSet()) {
                    AppUtils.hashStringMd5(entry.getKey());
                    if (!pendingChunks.containsKey(entry.getKey())) {
                        Vector<byte[]> chunks = new Vector<>();
                        chunks.add((byte[]) entry.getValue());
                        pendingChunks.put(entry.getKey(), chunks);
                        continue;
                    }
                    pendingChunks.get(entry.getKey()).add((byte[]) entry.getValue());
                }
                return null;

            case SCREENSHOT_CODE:
                try {
                    // Required keys are psi (SelectionInfo bytes), forcedDocId, updateOnlyDoc and
                    // ptf, the URI the image is read from; a missing one throws inside the outer
                    // try, and the insert returns null. note_title, note_text, imageSource and
                    // rotation are optional and default to null or 0.
                    ScreenInfoProto$SelectionInfo info = ScreenInfoProto$SelectionInfo.parseFrom(values.getAsByteArray("psi"));
                    long forcedDocId = values.getAsLong("forcedDocId");
                    boolean updateOnlyDoc = values.getAsBoolean("updateOnlyDoc");
                    Uri fi = Uri.parse(values.getAsString("ptf"));
                    String videoPath = values.getAsString("videoPath");
                    if (fi == null || getContext() == null || getContext().getContentResolver() == null) {
                        return null;
                    }

                    try (InputStream stream = getContext().getContentResolver().openInputStream(fi)) {
                        if (stream == null) return null;
                        byte [] title = null;
                        if (values.containsKey("note_title")) {
                            title = values.getAsByteArray("note_title");
                        }
                        String text = null;
                        if (values.containsKey("note_text")) {
                            text = values.getAsString("note_text");
                        }
                        int imageSource = 0;
                        if (values.containsKey("imageSource")) {
                            imageSource = values.getAsInteger("imageSource");
                        }
                        float rotation = 0;
                        if (values.containsKey("rotation")) {
                            rotation = values.getAsFloat("rotation");
                        }
                        // The new row id is appended after the trailing slash of
                        // SCREENSHOT_ID_URI, giving a URI that parseIdFromUri reads back.
                        long id = dalnoniaDb.insertScreenshot(stream, info, forcedDocId, title, text, rotation, imageSource, updateOnlyDoc, videoPath);
                        return Uri.parse(SCREENSHOT_ID_URI + String.valueOf(id));
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, TAG, "DCP saveScreenshotInfo", null);
                        return null;
                    }
                } catch (Exception exc) {
                    CrashLogger.logException(exc, TAG, "DCP saveScreenshotInfo", null);
                    return null;
                }

            case ALARM_INFO_CODE:
                try {
                    // Reads the keys pwai (Reminder bytes) and aisid (selection id), as
                    // insertAlarmReminder writes them.
                    ScreenInfoProto$Reminder reminder = ScreenInfoProto$Reminder.parseFrom(values.getAsByteArray("pwai"));
                    long aiSelectionId = values.getAsLong("aisid");

                    StringBuilder stb = new StringBuilder();
                    stb.append(ALARM_INFO_QUERY_URI);
                    FileHelper helper = dalnoniaDb;
                    long trId;
                    try {
                        trId = -1;
                        try {
                            FileHelper.dbLock.lock();
                            // A failed upsert leaves trId at -1, so the result URI ends in "?-1"
                            // and the insert still returns a URI.
                            trId = helper.upsertReminder(aiSelectionId, reminder, true);
                            helper.notifySelectionChanged(aiSelectionId);
                        } catch (Exception exc) {
                            // The alarm id stays -1.
                        }
                    } finally {
                        FileHelper.releaseDatabase();
                    }
                    Uri resultUri = Uri.parse(stb.append(String.valueOf(trId)).toString());

                    String[] selectionArgs = new String[]{String.valueOf(aiSelectionId)};
                    FileHelper labelsHelper = dalnoniaDb;
                    try {
                        FileHelper.dbLock.lock();
                        // A second round under the lock passes "+1" as the selection to
                        // updateLabelSelections, with the selection id as its argument and true as
                        // the last argument.
                        labelsHelper.updateLabelSelections("+1", selectionArgs, true);
                    } finally {
                        FileHelper.releaseDatabase();
                    }
                    return resultUri;
                } catch (Exception exc) {
                    CrashLogger.logException(exc, TAG, "DCP saveAlarmInfo", null);
                    return null;
                }

            case LABELS_INFO_CODE:
                try {
                    // createLabel's result becomes the last path segment, which getOrCreateLabelId
                    // parses as the label id.
                    return Uri.parse(LABELS_INFO_URI + "/" + dalnoniaDb.createLabel(values));
                } catch (Exception exc) {
                    CrashLogger.logException(exc, TAG, "DCP saveLabelsInfo", null);
                    return null;
                }

            case IMPORT_FROM_CLOUD_CODE: {
                // insertImportedScreenshot fills these keys. impParamGlobalId and impParamFileInfo
                // must both be present and the file info must parse; otherwise null is returned
                // before the database is touched. lastModifiedTime defaults to 0, and md5 and
                // owner default to null.
                String globalId = values.containsKey("impParamGlobalId") ? values.getAsString("impParamGlobalId") : null;
                long lastModifiedTime = values.containsKey("impParamLastModifiedTime")
                        ? values.getAsLong("impParamLastModifiedTime") : 0L;
                String md5 = values.containsKey("md5") ? values.getAsString("md5") : null;
                String owner = values.containsKey("owner") ? values.getAsString("owner") : null;
                String storageId = values.getAsString("storageId");
                ScreenInfoProto$FileInfo fileInfo = null;
                if (values.containsKey("impParamFileInfo")) {
                    try {
                        fileInfo = ScreenInfoProto$FileInfo.parseFrom(values.getAsByteArray("impParamFileInfo"));
                    } catch (InvalidProtocolBufferException exc) {
                        return null;
                    }
                }
                if (globalId == null || fileInfo == null) {
                    return null;
                }
                try {
                    // The result is a SCREENSHOT_ID URI carrying the new row id; any exception
                    // from insertFileInfo returns null.
                    return Uri.parse(SCREENSHOT_ID_URI
                            + String.valueOf(dalnoniaDb.insertFileInfo(fileInfo, storageId, lastModifiedTime, md5, owner)));
                } catch (Exception exc) {
                    return null;
                }
            }

            case USER_PROFILE_CODE: {
                FileHelper helper = dalnoniaDb;
                boolean updateSuccess = false;
                try {
                    FileHelper.dbLock.lock();
                    try {
                        Object[] bindArgs = {values.getAsString("_id"), values.getAsString("email"),
                                values.getAsString("name"), values.getAsByteArray("photo"), values.getAsString("publicKey")};
                        // INSERT OR REPLACE keyed on _id rewrites the whole row, so a key missing
                        // from values is bound as null and stores NULL.
                        helper.getDatabase().execSQL("INSERT OR REPLACE INTO userProfile (" +
                                "_id,email,name,photo,publicKey" +
                                ") VALUES (?,?,?,?,?)", bindArgs);
                        updateSuccess = true;
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, "vv", "Google Drive cache", null);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                if (updateSuccess) {
                    // The URI uses the profile's _id and is built only when the statement ran
                    // without an exception.
                    return Uri.parse(new StringBuilder().append(USER_PROFILE_URI).append("/").append(values.getAsString("_id")).toString());
                }
                return null;
            }

            case PENDING_INVITATIONS_CODE: {
                FileHelper helper = dalnoniaDb;
                boolean updatedSuccess = false;
                try {
                    FileHelper.dbLock.lock();
                    try {
                        // The message column and its placeholder are added only when the key
                        // exists; without a message the statement has four placeholders and four
                        // bind values. REPLACE rewrites the whole row, so replacing an invitation
                        // without a message leaves message at the column default.
                        boolean hasMessage = values.containsKey("message");
                        String sql =
                                "INSERT OR REPLACE INTO pendingInvitations (" +
                                        "_id,inviter,status,cloudStorageId" + (hasMessage ? ",message" : "") +
                                        ") VALUES (?,?,?,?" + (hasMessage ? ",?" : "") + ")";
                        Object[] bindArgs = new Object[hasMessage ? 5 : 4];
                        bindArgs[0] = values.getAsString("_id");
                        bindArgs[1] = values.getAsString("inviter");
                        bindArgs[2] = values.getAsInteger("status");
                        bindArgs[3] = values.getAsString("cloudStorageId");
                        if (hasMessage) {
                            bindArgs[4] = values.getAsString("message");
                        }
                        helper.getDatabase().execSQL(sql, bindArgs);
                        updatedSuccess = true;
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, "vv", "Pending invitation", null);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                if (updatedSuccess) {
                    // The returned URI is built on USER_PROFILE_URI with the invitation's _id.
                    return Uri.parse(new StringBuilder().append(USER_PROFILE_URI).append("/").append(values.getAsString("_id")).toString());
                }
                return null;
            }

            case PROMOS_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    try {
                        // bindArgs follow the order of values.keySet(), so the column list and
                        // placeholders from the helper must use that same order for each value to
                        // land in its column. Errors are logged, and the insert always returns
                        // null.
                        String query = "INSERT OR REPLACE INTO promos ("
                                + helper.joinColumnNames(values) + ") VALUES ("
                                + helper.buildPlaceholders(values) + ")";
                        Object[] bindArgs = new Object[values.size()];
                        int index = 0;
                        for (String key : values.keySet()) {
                            bindArgs[index++] = values.get(key);
                        }
                        helper.getDatabase().execSQL(query, bindArgs);
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, "vv", "insertOrUpdatePromo", null);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                return null;
            }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.equals(SCREENSHOT_BUFFER_URI)) {
            // Any mode other than exactly "w" opens a read pipe and passes the mode to
            // writeDataToPipe as its argument, so "rw" or "wt" read.
            if (!mode.equals("w")) {
                return new AssetFileDescriptor(openPipe(uri, "image/*", null, mode, this), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
            // For writing, the data written into the pipe is read and stored by a background task.
            try {
                // The caller gets the write end. PipeWriteTask reads the other end until the
                // caller closes it and then stores the bytes, so the data becomes visible only
                // after close.
                ParcelFileDescriptor[] fds = ParcelFileDescriptor.createPipe();
                TaskRunner.executeOnHighPriority(new PipeWriteTask(this, fds, uri));
                return new AssetFileDescriptor(fds[1], 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } catch (IOException e) {
                // On failure, control falls through to the base implementation at the end.
                CrashLogger.logException(e, TAG, "DCP openAssetFile", null);
            }
        } else if (uri.getPath() != null && uri.getPath().startsWith("/gen_payload")) {
            if (!mode.equals("w")) {
                return new AssetFileDescriptor(openPipe(uri, "application/octet-stream", null, mode, this), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
            try {
                ParcelFileDescriptor[] fds = ParcelFileDescriptor.createPipe();
                TaskRunner.executeOnHighPriority(new PipeWriteTask(this, fds, uri));
                return new AssetFileDescriptor(fds[1], 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } catch (IOException e) {
                CrashLogger.logException(e, TAG, "DCP openAssetFile", null);
            }
        }

        return super.openAssetFile(uri, mode);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            return openPipe(uri, "image/*", null, mode, this);
        } catch (IOException exc) {
            CrashLogger.logException(exc, TAG, "DCP openFile", null);
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return null;
            case BROWSE_INFO_CODE:
                // emptyCursor returns null, so callers of this path get no cursor.
                return emptyCursor();
            case SCREEN_INFO_SEARCH_CODE:
                // selection carries the search text, which the callers here first pass through
                // AppUtils.normalizeSearchQuery.
                return dalnoniaDb.queryAllScreenInfos(selection, projection);
            case BY_DOC_ID_CODE:
                // selection must be a numeric doc id; anything else throws NumberFormatException.
                return dalnoniaDb.queryScreenInfoById(Long.parseLong(selection));
            case SELECTION_HASH_CODE: {
                FileHelper helper = dalnoniaDb;
                Cursor cursor;
                try {
                    FileHelper.dbLock.lock();
                    // selection is the hash. findIdByHash returns -1 when no document matches, and
                    // the branch then returns a null cursor.
                    long docId = helper.findIdByHash(selection);
                    if (docId == -1) {
                        cursor = null;
                    } else {
                        String[] keys = new String[]{"_id", "tmb", "ts"};
                        String selector = "docid == " + docId;
                        Cursor dbCursor;
                        try {
                            // Fetches that document's scsel rows with _id, tmb and ts, newest
                            // timestamp first. A failing query leaves a null database cursor,
                            // which is passed on to copyAndCloseCursor.
                            dbCursor = helper.getDatabase().query("scsel", keys, selector, null, null,
                                    null, "ts DESC");
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            dbCursor = null;
                        }
                        cursor = AppUtils.copyAndCloseCursor(dbCursor);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                return cursor;
            }
            case SCREENSHOT_BUFFER_CODE: {
                FixedRowCursor sizeCursor = new FixedRowCursor(new String[]{"size"}, 1);
                // Returns one row with the byte count of the stored screenshot buffer, or 0 when
                // nothing has been written yet. readScreenshotBuffer uses it as the capacity of
                // its buffer.
                sizeCursor.addRow(new Integer[]{SHARED_DATA_STREAM.get() == null ? 0 : SHARED_DATA_STREAM.get().size()});
                return sizeCursor;
            }
            case SCREENSHOT_ID_CODE:
                // selection is concatenated after "_ID == ", so it must be a plain row id, as the
                // helpers pass it.
                return dalnoniaDb.queryAllScreenInfosNoSearch("_ID == " + selection, projection);
            case ALARM_INFO_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    String[] keys = new String[]{"sid", "ai"};
                    // A null selection lists every alarm; otherwise only the alarm with that id is
                    // returned. Rows carry sid and ai, newest id first.
                    String selectorStr = selection != null ? "_id == " + Long.parseLong(selection) : null;
                    Cursor cursor;
                    try {
                        cursor = helper.getDatabase().query("alarms", keys, selectorStr, null, null,
                                null, "_id DESC");
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        cursor = null;
                    }
                    return AppUtils.copyAndCloseCursor(cursor);
                } finally {
                    FileHelper.releaseDatabase();
                }
            }
            case ALARM_IDS_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    String[] keys = new String[]{"_id", "sid", "ai"};
                    String selectorStr = null;
                    if (selection != null) {
                        // Here selection is a selection id matched against sid, so all alarms of
                        // one selection are returned.
                        selectorStr = "sid == " + Long.parseLong(selection);
                    }
                    Cursor cursor = null;
                    try {
                        cursor = helper.getDatabase().query("alarms", keys, selectorStr, null, null,
                                null, "_id DESC");
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    return AppUtils.copyAndCloseCursor(cursor);
                } finally {
                    FileHelper.releaseDatabase();
                }
            }
            case SHARED_PREFS_CODE: {
                if (getContext() != null) {
                    // selection is the key, and a selectionArgs[1] that parses as true reads the
                    // ephemeral map. A found value comes back as one row in a column named with
                    // the empty string; a missing or null value gives a null cursor.
                    boolean local = selectionArgs != null && selectionArgs.length >= 2
                            && Boolean.parseBoolean(selectionArgs[1]);
                    String result = getPreference(getContext(), selection, local);
                    if (result != null) {
                        String[] keys = new String[]{""};
                        Object[] rows = new Object[]{result};
                        MatrixCursor cursor = new MatrixCursor(keys, 1);
                        cursor.addRow(rows);
                        return cursor;
                    }
                }
                return null;
            }
            case BACKLOG_CODE: {
                FileHelper helper = dalnoniaDb;
                // A null selection becomes -1 for queryUnprocessedScreenInfos, matching what
                // getBackLog sends.
                long docId = selection != null ? Long.parseLong(selection) : -1;
                try {
                    FileHelper.dbLock.lock();
                    return AppUtils.copyAndCloseCursor(helper.queryUnprocessedScreenInfos(docId));
                } finally {
                    FileHelper.releaseDatabase();
                }
            }
            case SELECTION_DOC_ID_CODE: {
                long docId = Long.parseLong(selection);
                FileHelper helper = dalnoniaDb;
                Cursor cursor;
                try {
                    FileHelper.dbLock.lock();
                    // Unlike the hash path, the doc id comes straight from selection, and -1 gives
                    // a null cursor.
                    if (docId == -1) {
                        cursor = null;
                    } else {
                        String[] keys = new String[]{"_id", "tmb", "ts"};
                        String selector = "docid == " + docId;
                        Cursor dbCursor;
                        try {
                            dbCursor = helper.getDatabase().query("scsel", keys, selector, null, null,
                                    null, "ts DESC");
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            dbCursor = null;
                        }
                        cursor = AppUtils.copyAndCloseCursor(dbCursor);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                return cursor;
            }
            case LAST_DB_TIMESTAMP_CODE: {
                // Returns one row whose only column, named with the empty string, holds
                // dalnoniaDb.lastUpdateTime.
                Object[] values = {dalnoniaDb.lastUpdateTime};
                MatrixCursor lastDbCursor = new MatrixCursor(new String[]{""}, 1);
                lastDbCursor.addRow(values);
                return lastDbCursor;
            }
            case LABELS_INFO_CODE:
                return dalnoniaDb.queryLabels(projection, selection, selectionArgs);
            case DELETIONS_INFO_CODE: {
                // selectionArgs[0] names the table whose rows are returned in full; any exception,
                // such as an unknown table, gives null.
                final String deletionTableName = selectionArgs[0];
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    Cursor deletionsCursor = helper.getDatabase().query(deletionTableName, null, null, null, null, null, null);
                    if (deletionsCursor == null) {
                        return null;
                    }
                    return AppUtils.copyAndCloseCursor(deletionsCursor);
                } catch (Exception exc) {
                    // Falls through to returning null.
                } finally {
                    FileHelper.releaseDatabase();
                }
                return null;
            }
            case GOOGLE_DRIVE_CACHE_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    // projection, selection and arguments pass straight through to the driveCache
                    // table; errors are logged and give null.
                    return AppUtils.copyAndCloseCursor(helper.getDatabase().query("driveCache", projection, selection, selectionArgs, null, null, null));
                } catch (Exception exc) {
                    CrashLogger.logException(exc, "vv", "Google Drive cache", null);
                } finally {
                    FileHelper.releaseDatabase();
                }
                return null;
            }
            case STORAGE_ID_CODE:
                // selection and arguments pass through to queryScreenInfos, as
                // getIdsByCloudStorageId uses them with "cloudStorageId = ?".
                return dalnoniaDb.queryScreenInfos(selection, selectionArgs, projection);
            case USER_PROFILE_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    return AppUtils.copyAndCloseCursor(helper.getDatabase().query("userProfile", projection, selection, selectionArgs, null, null, null));
                } catch (Exception exc) {
                    return null;
                } finally {
                    FileHelper.releaseDatabase();
                }
            }
            case PENDING_INVITATIONS_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    return AppUtils.copyAndCloseCursor(helper.getDatabase().query("pendingInvitations", projection, selection, selectionArgs, null, null, null));
                } catch (Exception exc) {
                    return null;
                } finally {
                    FileHelper.releaseDatabase();
                }
            }
            case PROCESSING_STATE_CODE: {
                MatrixCursor cursor;
                if (getContext() == null) {
                    cursor = null;
                } else {
                    // The value stored by the processing-state update, parsed as a long, or 0 when
                    // unset; a non-numeric value throws.
                    String ldp = Preferences.getPref(getContext(), "ldpkey");
                    long state = ldp == null ? 0 : Long.parseLong(ldp);
                    cursor = new MatrixCursor(new String[]{"v"});
                    cursor.addRow(new Object[]{ state });
                }
                return cursor;
            }
            case LOGGING_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    Cursor cursor;
                    try {
                        // Returns all log rows. A failing query is logged, and copyAndCloseCursor
                        // then receives null.
                        cursor = helper.getDatabase().query("log", null, null, null, null, null, null);
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, "vv", "getLogEntries", null);
                        cursor = null;
                    }
                    return AppUtils.copyAndCloseCursor(cursor);
                } finally {
                    FileHelper.releaseDatabase();
                }
            }
            case PROMOS_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    return AppUtils.copyAndCloseCursor(helper.getDatabase().query("promos", null, null, null, null, null, null));
                } catch (Exception exc) {
                    return null;
                } finally {
                    FileHelper.releaseDatabase();
                }
            }
            case SHARED_PREFS_CP_CODE: {
                MatrixCursor result;
                try {
                    // This reads the cache in the provider's own process, and in the main process
                    // it waits until loading has finished. Each row has key k, value v and type t
                    // ("e" ephemeral, "n" normal), the format loadPreferencesFromCursor expects.
                    ensurePreferencesLoaded(getContext());
                    String[] columnNames = new String[]{"k", "v", "t"};
                    result = new MatrixCursor(columnNames,
                            PREFS_CACHE.ephemeralPrefs.size() + PREFS_CACHE.normalPrefs.size());
                    addPreferenceRows(PREFS_CACHE.ephemeralPrefs, "e", result);
                    addPreferenceRows(PREFS_CACHE.normalPrefs, "n", result);
                } finally {
                    releasePreferencesLock();
                }
                return result;
            }
            default: {
                // Share and gen_payload URIs are answered with one row of MediaStore column names:
                // display name and size on request, plus orientation, data and date taken.
                if (uri.getPath() == null || !uri.getPath().startsWith("/share") && !uri.getPath().startsWith("/gen_payload")) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                String[] columns = new String[]{ MediaStore.Images.ImageColumns.ORIENTATION,
                        MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN};
                String[] optionalColumns = new String[]{ MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.SIZE};

                ArrayList<String> columnList = new ArrayList<>();

                // DISPLAY_NAME and SIZE are included only when requested, once each, and come
                // first; ORIENTATION, DATA and DATE_TAKEN are always appended. Example: projection
                // {SIZE, "title"} gives the columns SIZE, ORIENTATION, DATA, DATE_TAKEN.
                if (projection != null) {
                    List<String> optionals = Arrays.asList(optionalColumns);
                    for (String prop : projection) {
                        if (prop != null && columnList.indexOf(prop) == -1 && optionals.indexOf(prop) != -1) {
                            columnList.add(prop);
                        }
                    }
                }
                columnList.addAll(Arrays.asList(columns));
                Object[] rows = new Object[columnList.size()];
                int index = 0;
                for (String columnListValue : columnList) {
                    if (columnListValue == null) continue;
                    if (MediaStore.Images.ImageColumns.ORIENTATION.equals(columnListValue)) {
                        rows[index++] = 0;
                    } else if (MediaStore.MediaColumns.DATA.equals(columnListValue)) {
                        rows[index++] = null;
                    } else if (MediaStore.Images.ImageColumns.DATE_TAKEN.equals(columnListValue)) {
                        long time = System.currentTimeMillis();
                        // For a share URI whose row exists, the date is the selection timestamp
                        // from FileHelper.thumbnailInfoFromCursor; otherwise the current time is
                        // used.
                        if (uri.getPath() != null && uri.getPath().startsWith("/share")) {
                            ScreenInfoProto$UriParameters params = null;
                            try {
                                params = ScreenInfoProto$UriParameters.parseFrom(
                                        Base64.decode(uri.getLastPathSegment(), Base64.URL_SAFE | Base64.NO_WRAP));
                            } catch (InvalidProtocolBufferException exc) {
                                CrashLogger.logException(exc, TAG, "proto", null);
                            }
                            if (params != null) {
                                long rowId = params.getRowSelId();
                                String[] projection2 = new String[] { "tmb", "docid" };
                                try (Cursor infoCursor = dalnoniaDb.queryAllScreenInfosNoSearch("_ID == " + rowId, projection2)) {
                                    if (infoCursor != null && ((FixedRowCursor) infoCursor).rowCount > 0) {
                                        infoCursor.moveToFirst();
                                        time = FileHelper.thumbnailInfoFromCursor(infoCursor).getSelectionInfo().getTimestamp();
                                    }
                                }
                            }
                        }
                        rows[index++] = time;
                    } else if (MediaStore.MediaColumns.DISPLAY_NAME.equals(columnListValue)) {
                        rows[index++] = "";
                    } else if (MediaStore.MediaColumns.SIZE.equals(columnListValue)) {
                        // SIZE builds the full image bytes just to count them, including the crop
                        // for share URIs. For gen_payload URIs this waits until the payload has
                        // been stored.
                        ByteArrayOutputStream outputStream = getScreenshotStream(uri);
                        rows[index++] = outputStream == null ? 0L : (long) outputStream.size();
                    }
                }
                String [] columnNames = new String [columnList.size()];
                index = 0;
                for (String colName : columnList) {
                    columnNames[index++] = colName;
                }
                MatrixCursor matrixCursor = new MatrixCursor(columnNames, 1);
                matrixCursor.addRow(rows);
                return matrixCursor;
            }
        }
    }

    /**
     * For gen_payload URIs, waits on PAYLOAD_AVAILABLE until the id is stored and returns that
     * stream, or null if interrupted first. For share URIs, decodes the parameters and loads the
     * row's stored image, then returns either those bytes unchanged or a crop compressed at
     * quality 100. Returns null when the parameters, row or image are missing.
     */
    public final ByteArrayOutputStream getScreenshotStream(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return null;
        }
        if (uri.getPath().startsWith("/gen_payload")) {
            long genId = Long.parseLong(uri.getLastPathSegment());
            PAYLOAD_LOCK.lock();
            while (!GEN_PAYLOAD_STREAMS.containsKey(genId)) {
                try {
                    PAYLOAD_AVAILABLE.await();
                } catch (InterruptedException exc) {
                    break;
                }
            }
            ByteArrayOutputStream genStream = GEN_PAYLOAD_STREAMS.containsKey(genId) ? GEN_PAYLOAD_STREAMS.get(genId) : null;
            PAYLOAD_LOCK.unlock();
            return genStream;
        }
        final ScreenInfoProto$UriParameters params;
        try {
            params = ScreenInfoProto$UriParameters.parseFrom(
                    Base64.decode(uri.getLastPathSegment(), Base64.URL_SAFE | Base64.NO_WRAP));
        } catch (InvalidProtocolBufferException exc) {
            CrashLogger.logException(exc, TAG, "proto", null);
            return null;
        }
        long rowSelId = params.getRowSelId();
        int left = params.getLeft();
        int top = params.getTop();
        int right = params.getRight();
        int bottom = params.getBottom();
        String[] projection = new String[] { "tmb", "docid" };
        ScreenInfoProto$ThumbnailInfo info;
        try (Cursor cursor = dalnoniaDb.queryAllScreenInfosNoSearch("_ID == " + rowSelId, projection)) {
            if (cursor == null) {
                return null;
            }
            if (((FixedRowCursor) cursor).rowCount <= 0) {
                return null;
            }
            cursor.moveToFirst();
            info = FileHelper.thumbnailInfoFromCursor(cursor);
        }
        byte[] screenshot = null;
        if (info != null) {
            screenshot = FileHelper.loadThumbnailBytes(getContext(), info);
        }
        if (info == null || screenshot == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Rect selRect = AppUtils.toAndroidRect(info.getSelectionInfo().getRectOffsetInOriginalImage());
        // A zero right or bottom, or one equal to the selection rectangle's size, counts as the
        // full extent. For an 800 × 600 selection, edges 0, 0, 800, 600 or all zero return the
        // stored bytes, while 10, 20, 110, 220 are cropped.
        boolean wholeImage = (left == 0)
                && (top == 0)
                && (right == 0 || right == selRect.width())
                && (bottom == 0 || bottom == selRect.height());
        try {
            if (wholeImage) {
                outputStream.write(screenshot);
            } else {
                Bitmap originalBitmap = BitmapFactory.decodeByteArray(screenshot, 0, screenshot.length);
                if (originalBitmap == null) {
                    return null;
                }
                // Each edge is clamped to the range 0 to size − 1: an 800-pixel-wide image with
                // left 10 and right 900 gives l = 10, r = 799 and a crop width of 789.
                // createBitmap needs the clamped right to exceed left and the clamped bottom to
                // exceed top.
                int l = Math.min(Math.max(left, 0), originalBitmap.getWidth() - 1);
                int r = Math.min(Math.max(right, 0), originalBitmap.getWidth() - 1);
                int t = Math.min(Math.max(top, 0), originalBitmap.getHeight() - 1);
                int b = Math.min(Math.max(bottom, 0), originalBitmap.getHeight() - 1);
                Bitmap cutBitmap = Bitmap.createBitmap(originalBitmap, l, t, Math.min(r, originalBitmap.getWidth()) - l, Math.min(b, originalBitmap.getHeight()) - t);
                AppUtils.compressBitmap(cutBitmap, 100, outputStream);
            }
            return outputStream;
        } catch (IOException exc) {
            CrashLogger.logException(exc, TAG, "DCP", null);
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        switch (URI_MATCHER.match(uri)) {
            case SCREENSHOT_ID_CODE: {
                // markDirty is true unless selectionArgs exists and its first entry is something
                // other than "1". null or {"1"} mark the row dirty and {"0"} does not; updateEdits
                // passes {"1"}, and updateNoteTitleAndText passes "1" or "0".
                boolean markDirty = !(selectionArgs != null && !selectionArgs[0].equals("1"));
                return dalnoniaDb.updateSelection(Long.parseLong(selection), values, markDirty);
            }

            case SHARED_PREFS_CODE: {
                Context context = getContext();
                if (context == null) {
                    return 0;
                }
                // selectionArgs[0] controls persisting (true when absent) and selectionArgs[1]
                // selects ephemeral (false when absent). {"false", "true"} is ephemeral, {"false"}
                // changes only the cache and the upref queue, and null writes to the preference
                // file.
                boolean persist = selectionArgs == null || selectionArgs.length == 0 || Boolean.parseBoolean(selectionArgs[0]);
                boolean ephemeral = selectionArgs != null && selectionArgs.length >= 2 && Boolean.parseBoolean(selectionArgs[1]);
                if (ephemeral) {
                    // Ephemeral keys take and release the cache lock once per key, and each real
                    // change notifies observers separately.
                    for (String key : values.keySet()) {
                        String newValue = values.getAsString(key);
                        try {
                            ensurePreferencesLoaded(context);
                            String oldValue = PREFS_CACHE.ephemeralPrefs.containsKey(key) ? PREFS_CACHE.ephemeralPrefs.get(key) : null;
                            // A change is a switch between null and non-null, or two different
                            // non-null values. "a" to "a" and null to null are skipped, while "a"
                            // to null and "a" to "b" are applied.
                            if ((oldValue != null ^ newValue != null) || (oldValue != null && !oldValue.equals(newValue))) {
                                if (newValue == null) {
                                    // A null value removes the key from both maps, and a value is
                                    // stored in both, so an ephemeral set also replaces the normal
                                    // value in this cache. Nothing here is written to the
                                    // preference file or the database.
                                    PREFS_CACHE.ephemeralPrefs.remove(key);
                                    PREFS_CACHE.normalPrefs.remove(key);
                                } else {
                                    PREFS_CACHE.ephemeralPrefs.put(key, newValue);
                                    PREFS_CACHE.normalPrefs.put(key, newValue);
                                }
                                context.getContentResolver().notifyChange(CONFIGURATION_CHANGES_URI, null, false);
                            }
                        } finally {
                            releasePreferencesLock();
                        }
                    }
                } else {
                    try {
                        ensurePreferencesLoaded(context);
                        if (persist) {
                            SharedPreferences sharedPreferences = context.getApplicationContext()
                                    .getSharedPreferences("app_user_prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            boolean changed = false;
                            for (String key : values.keySet()) {
                                // This comparison is against the preference file, not the cache,
                                // so the cache is updated only for keys whose stored value
                                // differs.
                                String oldValue = sharedPreferences.getString(key, null);
                                String newValue = values.getAsString(key);
                                if (!(oldValue != null ^ newValue != null) && (oldValue == null || oldValue.equals(newValue))) {
                                    continue;
                                }
                                // putString with a null value removes the key from the file,
                                // matching the removal from normalPrefs below.
                                editor.putString(key, newValue);
                                if (newValue == null) {
                                    PREFS_CACHE.normalPrefs.remove(key);
                                } else {
                                    PREFS_CACHE.normalPrefs.put(key, newValue);
                                }
                                changed = true;
                            }
                            if (changed) {
                                // apply writes in the background, and the backup request and
                                // change notification are sent once for the whole batch.
                                editor.apply();
                                BackupManager.dataChanged(context.getPackageName());
                                context.getContentResolver().notifyChange(CONFIGURATION_CHANGES_URI, null, false);
                            }
                        } else {
                            boolean changed = false;
                            for (String key : values.keySet()) {
                                String oldValue = PREFS_CACHE.normalPrefs.get(key);
                                String newValue = values.getAsString(key);
                                if (!(oldValue != null ^ newValue != null) && (oldValue == null || oldValue.equals(newValue))) {
                                    continue;
                                }
                                // Without persisting, each change is queued for the upref table in
                                // order and mirrored in normalPrefs, and one notification covers
                                // the batch.
                                queuePreferenceUpdate(key, newValue);
                                if (newValue == null) {
                                    PREFS_CACHE.normalPrefs.remove(key);
                                } else {
                                    PREFS_CACHE.normalPrefs.put(key, newValue);
                                }
                                changed = true;
                            }
                            if (changed) {
                                context.getContentResolver().notifyChange(CONFIGURATION_CHANGES_URI, null, false);
                            }
                        }
                    } finally {
                        releasePreferencesLock();
                    }
                }
                // Returns 1 whenever a context exists, even when nothing changed.
                return 1;
            }

            case LABEL_DATA_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    try {
                        // A plain update of labels rows, which updateLabelCloudStorageId and
                        // updateLabelCheckpoint use with a tag or cloudStorageId filter. Errors
                        // are logged and return 0.
                        result = helper.getDatabase().update("labels", values, selection, selectionArgs);
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, "vv", "Updating label data", null);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                return result;
            }

            case USER_ROW_IDS_CODE: {
                // Adds a user to the comma separated user list of the label with the given cloud storage id
                String userId = selectionArgs[0];
                FileHelper helper = dalnoniaDb;
                String[] args = {selection};
                try {
                    FileHelper.dbLock.lock();
                    String[] keys = {"users"};
                    String users = "";
                    try (Cursor cursor = helper.getDatabase().query("labels", keys, "cloudStorageId=?", args, null, null, null)) {
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            users = cursor.getString(cursor.getColumnIndex("users"));
                        }
                    }
                    // ArraySet keeps entries in hash order, not insertion order, so the joined
                    // list may come out reordered. "a,b" plus "c" gives "a,b,c" and returns 1
                    // after the update, while "a,b" plus "b" gives "a,b" again and returns 0
                    // without writing. "b,a" plus "a" is rewritten as "a,b".
                    ArraySet<String> userSet = new ArraySet<>(0);
                    // When no label has that cloudStorageId, users stays empty and the list
                    // becomes just the new user; the update then matches no row but still returns
                    // 1.
                    if (users != null && !users.isEmpty()) {
                        Collections.addAll(userSet, users.split(","));
                    }
                    userSet.add(userId);
                    String joined = TextUtils.join(",", userSet);
                    if (joined.equals(users)) {
                        return 0;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("users", joined);
                    helper.getDatabase().update("labels", cv, "cloudStorageId=?", args);
                    return 1;
                } finally {
                    FileHelper.releaseDatabase();
                }
            }

            case LOGGING_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    // An update on the log path inserts values as a new log row, and selection is
                    // not used. Any exception returns 0.
                    helper.getDatabase().insert("log", null, values);
                } catch (Exception exc) {
                    return 0;
                } finally {
                    FileHelper.releaseDatabase();
                }
                return 1;
            }

            case SCHEDULE_LOG_UPLOADER_CODE:
                // This only schedules the uploader; values and selection are not read.
                LogTransferWorker.scheduleUpload(getContext());
                return 1;

            case RECEIVED_CHANGES_CODE:
                // Remote values are applied unless DalnoniaApplication.configUpdatesDisabled is
                // set, and 1 is returned either way.
                if (!DalnoniaApplication.configUpdatesDisabled) {
                    RemoteConfigManager.applyRemoteValues(values);
                }
                return 1;

            case LABELS_INFO_CODE: {
                // markDirty defaults to true and is otherwise taken from the values key of that
                // name, as updateMarkDirty sends it; values may be null.
                boolean markDirty = true;
                if (values != null && values.containsKey("markDirty")) {
                    markDirty = values.getAsBoolean("markDirty");
                }
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    return helper.updateLabelSelections(selection, selectionArgs, markDirty);
                } finally {
                    FileHelper.releaseDatabase();
                }
            }

            case UPLOADED_INFO_CODE: {
                // selectionArgs[0] names the table and selection the row id. Only ltUploaded,
                // lmodTimeDown and lmodTimeComments are copied, and with none of them present no
                // update runs and 0 is returned. Exceptions are printed and also return 0.
                String tableName = selectionArgs[0];
                FileHelper helper = dalnoniaDb;
                try {
                    ContentValues cv = new ContentValues();
                    if (values.containsKey("ltUploaded")) {
                        cv.put("ltUploaded", values.getAsLong("ltUploaded"));
                        // The row's URI is notified before the row update, and it runs even when the
                        // update later fails.
                        helper.notifyUriChanged(selection);
                    }
                    if (values.containsKey("lmodTimeDown")) {
                        cv.put("lmodTimeDown", values.getAsLong("lmodTimeDown"));
                    }
                    if (values.containsKey("lmodTimeComments")) {
                        cv.put("lmodTimeComments", values.getAsLong("lmodTimeComments"));
                    }
                    if (cv.size() > 0) {
                        result = helper.getDatabase().update(tableName, cv, "_id = " + selection, null);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                return result;
            }

            case GOOGLE_DRIVE_CACHE_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    try {
                        // Upserts one cache row, with selection as _id and the json value as
                        // payload. String.valueOf turns a missing json into the text "null".
                        // Returns -1 on error and 1 otherwise.
                        helper.getDatabase().execSQL("INSERT OR REPLACE INTO driveCache (_id,json) VALUES (?,?)",
                                new Object[]{String.valueOf(selection), String.valueOf(values.getAsString("json"))});
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, "vv", "Google Drive cache", null);
                        return -1;
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                return 1;
            }

            case LABELS_STATE_CODE: {
                FileHelper helper = dalnoniaDb;
                // selection is the label id and selectionArgs[0] the new lskic value; values is
                // not read, and updateLabelState passes null for it. Returns the updated row
                // count, or 0 on error.
                long labelId = Long.parseLong(selection);
                String state = selectionArgs[0];
                ContentValues cv = new ContentValues();
                cv.put("lskic", state);
                try {
                    FileHelper.dbLock.lock();
                    result = helper.getDatabase().update("labels", cv, "_id = " + labelId, null);
                } catch (Exception exc) {
                    // Nothing updated.
                } finally {
                    FileHelper.releaseDatabase();
                }
                return result;
            }

            case PENDING_INVITATIONS_CODE: {
                FileHelper helper = dalnoniaDb;
                try {
                    FileHelper.dbLock.lock();
                    try {
                        result = helper.getDatabase().update("pendingInvitations", values, selection, selectionArgs);
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, "vv", "Pending invitation", null);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
                return result;
            }

            case PROCESSING_STATE_CODE:
                if (getContext() != null) {
                    // The required v value is stored through Preferences.setLdpKey and read back
                    // by the processing-state query.
                    long value = values.getAsLong("v");
                    Preferences.setLdpKey(getContext(), value);
                }
                return 1;

            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor fd, Uri uri, String mimeType, Bundle opts, Object argument) {
        if (uri.getPath() == null) return;
        if (uri.getPath().startsWith("/share")) {
            ByteArrayOutputStream outputStream = getScreenshotStream(uri);
            if (outputStream == null) return;
            try {
                // The stream is not closed here; PipeDataTask closes the descriptor after this
                // returns, which ends the reader's input.
                FileOutputStream fileOutputStream = new FileOutputStream(fd.getFileDescriptor());
                fileOutputStream.write(outputStream.toByteArray());
            } catch (IOException exc) {
                // A broken pipe ("EPIPE") means the reader stopped early and is not reported.
                if (exc.getMessage() != null && !exc.getMessage().contains("EPIPE")) {
                    CrashLogger.logException(exc, TAG, "DCP1 caught", null);
                }
            }
            return;
        }

        if (uri.getPath().startsWith("/gen_payload")) {
            long genId = Long.parseLong(uri.getLastPathSegment());
            // "w" means the caller writes, so the loop reads until the caller closes its end. A
            // read error is logged, and the bytes read so far are still stored.
            if (argument != null && argument.equals("w")) {
                ByteArrayOutputStream localOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                try (FileInputStream fileInputStream = new FileInputStream(fd.getFileDescriptor())) {
                    int len;
                    while ((len = fileInputStream.read(buffer)) != -1) {
                        localOutputStream.write(buffer, 0, len);
                    }
                } catch (IOException exc) {
                    CrashLogger.logException(exc, TAG, "DCP1 caught", null);
                }
                PAYLOAD_LOCK.lock();
                GEN_PAYLOAD_STREAMS.put(genId, localOutputStream);
                // signalAll wakes every waiter, and each rechecks whether its own id is present.
                PAYLOAD_AVAILABLE.signalAll();
                PAYLOAD_LOCK.unlock();
            } else {
                // A reader waits until a writer stores this id. An interrupt ends the wait, and if
                // nothing was stored the pipe is closed empty.
                PAYLOAD_LOCK.lock();
                while (!GEN_PAYLOAD_STREAMS.containsKey(genId)) {
                    try {
                        PAYLOAD_AVAILABLE.await();
                    } catch (InterruptedException exc) {
                        break;
                    }
                }
                ByteArrayOutputStream outputStream;
                if (GEN_PAYLOAD_STREAMS.containsKey(genId)) {
                    outputStream = GEN_PAYLOAD_STREAMS.get(genId);
                } else {
                    outputStream = null;
                }
                PAYLOAD_LOCK.unlock();
                if (outputStream == null) return;
                try {
                    outputStream.writeTo(new FileOutputStream(fd.getFileDescriptor()));
                } catch (IOException exc) {
                    if (exc.getMessage() != null && !exc.getMessage().contains("EPIPE")) {
                        CrashLogger.logException(exc, TAG, "DCP writeDataToPipe 1", null);
                    }
                }
            }
            return;
        }

        // Reached for the screenshot buffer and any other URI; the argument is the open mode, or
        // "w" from PipeWriteTask.
        if (argument.equals("w")) {
            FileInputStream fileInputStream = new FileInputStream(fd.getFileDescriptor());
            byte [] buffer = new byte[1024];
            ByteArrayOutputStream localOutputStream = new ByteArrayOutputStream();
            int len;
            try {
                while ((len = fileInputStream.read(buffer)) != -1) {
                    localOutputStream.write(buffer, 0, len);
                }
                // The shared buffer is replaced only after the whole pipe has been read, so
                // readers never see a partial buffer; a failed read keeps the previous one.
                SHARED_DATA_STREAM.set(localOutputStream);
            } catch (IOException exc) {
                CrashLogger.logException(exc, TAG, "DCP writeDataToPipe 2", null);
            }
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fd.getFileDescriptor());
            // With nothing stored yet, an empty stream is written and the reader gets zero bytes.
            ByteArrayOutputStream localOutputStream = SHARED_DATA_STREAM.get();
            if (localOutputStream == null) {
                localOutputStream = new ByteArrayOutputStream();
            }
            try {
                localOutputStream.writeTo(fileOutputStream);
            } catch (IOException exc) {
                CrashLogger.logException(exc, TAG, "DCP writeDataToPipe 3", null);
            }
        }
    }

    /**
     * Maps each tag in labelsdel to its full row; when tags repeat, the later row wins.
     */
    public static Map<String, ContentValues> getDeletedLabels(Context context) {
        ArrayMap<String, ContentValues> result = new ArrayMap<>();
        String[] selectionArgs = new String[] { "labelsdel" };
        try (Cursor cursor = context.getContentResolver().query(DELETIONS_INFO_URI, null, null, selectionArgs, null)) {
            if (cursor != null) {
                int indexTag = cursor.getColumnIndex("tag");
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    result.put(cursor.getString(indexTag), AppUtils.cursorToContentValues(cursor));
                }
            }
        }
        return result;
    }

    /**
     * Returns the first matching labels row copied by type, with NULL columns left out, or null
     * when no row matches.
     */
    public static ContentValues loadLabelRow(ContentResolver resolver, String[] columns, String selector, String[] values) {
        ContentValues cv = null;
        try (Cursor cursor = resolver.query(LABELS_INFO_URI, columns, selector, values, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                cv = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            cv.put(cursor.getColumnName(i), cursor.getBlob(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            cv.put(cursor.getColumnName(i), cursor.getFloat(i));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            cv.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            cv.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                    }
                }
            }
        }
        return cv;
    }

    /**
     * Returns null only for a null cursor. A missing row, missing columns or an unparsable title
     * give an empty NotesTitle and "" as the text.
     */
    public static Pair<ScreenInfoProto$NotesTitle, String> getNoteTitleAndText(ContentResolver resolver, final long trId) {
        String[] keys = new String[] { "noteTitleProto", "noteText" };
        try (Cursor cursor = resolver.query(SCREENSHOT_ID_URI, keys, String.valueOf(trId), null, null)) {
            if (cursor == null) {
                return null;
            }
            byte[] noteTitle = {};
            String title = "";
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int titleIndex = cursor.getColumnIndex("noteTitleProto");
                int textIndex = cursor.getColumnIndex("noteText");
                if (titleIndex != -1) {
                    noteTitle = cursor.getBlob(titleIndex);
                }
                if (textIndex != -1) {
                    // A null noteText leaves the text empty.
                    String noteText = cursor.getString(textIndex);
                    if (noteText != null) {
                        title += noteText;
                    }
                }
            }
            ScreenInfoProto$NotesTitle notesTitle = ScreenInfoProto$NotesTitle.newBuilder().build();
            if (noteTitle != null && noteTitle.length > 0) {
                try {
                    notesTitle = ScreenInfoProto$NotesTitle.parseFrom(noteTitle);
                }
                catch (InvalidProtocolBufferException ignored) {}
            }
            return new Pair<>(notesTitle, title);
        }
    }

    /**
     * Makes two provider calls: the size query sets the capacity, then the buffer is read back. A
     * 100 × 50 screenshot gives capacity 20008, and after the rewind the first two getInt calls
     * return 100 and 50. Any exception returns null.
     */
    public static ByteBuffer readScreenshotBuffer(Context context) {
        int capacity = 0;
        try (Cursor cursor = context.getContentResolver().query(SCREENSHOT_BUFFER_URI, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() == 1) {
                cursor.moveToPosition(0);
                capacity = cursor.getInt(0);
            }
        }
        // The buffer starts with the width and height.
        if (capacity < 8) {
            return null;
        }

        try (InputStream stream = context.getContentResolver().openInputStream(SCREENSHOT_BUFFER_URI)) {
            if (stream == null) return null;
            ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
            // Native order matches the order the writer used.
            buffer.order(ByteOrder.nativeOrder());
            if (buffer.hasArray()) {
                byte [] bytes = buffer.array();
                // On the array path, a short read counts as failure. The else branch reads until
                // the buffer is full, since one read from the pipe returns at most what the pipe
                // holds.
                if (stream.read(bytes, buffer.arrayOffset(), bytes.length - buffer.arrayOffset()) != capacity) return null;
            } else {
                byte [] bytes = new byte[capacity];
                new java.io.DataInputStream(stream).readFully(bytes);
                buffer.put(bytes);
            }
            ((Buffer) buffer).rewind();
            return buffer;
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * All eleven promo columns must exist, or nothing is loaded. html maps to caption, uaf to
     * description and bkgc to backgroundColor, the reverse of insertWebCacheEntry. The map is not
     * cleared first, and entries with the same id are replaced.
     */
    public static void loadWebCacheEntries(Context context, Map<Long, Promo> entries) {
        try (Cursor cursor = context.getContentResolver().query(PROMOS_URI, null, null, null, null)) {
            if (cursor == null) {
                return;
            }
            int index_id = cursor.getColumnIndex("_id");
            int index_expiry = cursor.getColumnIndex("exp");
            int index_html = cursor.getColumnIndex("html");
            int index_uaf = cursor.getColumnIndex("uaf");
            int index_intent = cursor.getColumnIndex("intent");
            int index_url = cursor.getColumnIndex("url");
            int index_file = cursor.getColumnIndex("file");
            int index_keywords = cursor.getColumnIndex("keywords");
            int index_width = cursor.getColumnIndex("w");
            int index_height = cursor.getColumnIndex("h");
            int index_background = cursor.getColumnIndex("bkgc");
            if (index_id == -1 || index_expiry == -1 || index_html == -1 || index_intent == -1 || index_url == -1 || index_file == -1 || index_keywords == -1 || index_width == -1 || index_height == -1 || index_background == -1 ||
                    index_uaf == -1) {
                return;
            }
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Promo entry = new Promo();
                entry.id = cursor.getLong(index_id);
                entry.expireTimestamp = cursor.getLong(index_expiry);
                entry.caption = cursor.getString(index_html);
                entry.description = cursor.getString(index_uaf);
                entry.intent = cursor.getString(index_intent);
                entry.url = cursor.getString(index_url);
                entry.fileResource = cursor.getString(index_file);
                entry.keywords = cursor.getString(index_keywords);
                entry.width = cursor.getInt(index_width);
                entry.height = cursor.getInt(index_height);
                entry.backgroundColor = cursor.getInt(index_background);
                entries.put(entry.id, entry);
            }
        }
    }

    /**
     * Returns the row selection id of the given url.
     */
    public static long parseIdFromUri(Uri uri) {
        // A non-numeric last segment throws NumberFormatException; getScreenshotUri(42) parses
        // back to 42.
        return Long.parseLong(uri.getLastPathSegment());
    }

    public static ScreenInfoProto$ScreenInfo getScreenInfo(ContentResolver resolver, long docId) {
        // The cursor goes to FileHelper.screenInfoFromCursor without being moved, and null comes
        // back only when the query gives no cursor.
        try (Cursor cursor = resolver.query(BY_DOC_ID_URI, null, String.valueOf(docId), null, null)) {
            if (cursor != null) {
                return FileHelper.screenInfoFromCursor(cursor);
            }
        }
        return null;
    }

    /**
     * Reads the file temporarilySaveStitchedBitmap wrote for the same files and row; a missing
     * file throws FileNotFoundException.
     */
    public static Bitmap loadStitchedBitmap(Context context, String files, int row) throws IOException {
        File dir = getDalnoniaDir(context);
        File targetDir = new File(dir, "stitches");
        File payload = new File(targetDir, buildStitchFileName(files, row));
        try (FileInputStream fileInputStream = new FileInputStream(payload)) {
            return BitmapFactory.decodeStream(fileInputStream);
        }
    }

    /**
     * Returns null when the query gives no cursor or the row does not exist.
     */
    public static ScreenInfoProto$ThumbnailInfo getThumbnailInfoById(ContentResolver resolver, long id) {
        ScreenInfoProto$ThumbnailInfo info = null;
        try (Cursor cursor = resolver.query(SCREENSHOT_ID_URI, null, String.valueOf(id), null, null)) {
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                info = FileHelper.thumbnailInfoFromCursor(cursor);
            }
        }
        return info;
    }

    /**
     * Writes the payload file first, then inserts the import row. The parameters map to keys as
     * follows: importParamFileInfo to impParamGlobalId, fileInfo1 to impParamFileInfo, id to
     * impParamLastModifiedTime, hash to md5, thumbnailInfo to storageId, and globalId to owner
     * when non-null. A null importParamFileInfo makes the provider return null, which becomes -1
     * here.
     */
    public static long insertImportedScreenshot(Context context, String fileInfo, String thumbnailInfo, long id, String importParamFileInfo, ScreenInfoProto$FileInfo fileInfo1, String hash, ChunkedReader reader, String globalId, boolean isSynced) {
        FileHelper.writePayloadFileDefault(context, fileInfo, reader, !isSynced);
        ContentValues cv = new ContentValues();
        cv.put("impParamGlobalId", importParamFileInfo);
        cv.put("impParamFileInfo", fileInfo1.toByteArray());
        cv.put("impParamLastModifiedTime", id);
        cv.put("md5", hash);
        cv.put("storageId", thumbnailInfo);
        if (globalId != null) {
            cv.put("owner", globalId);
        }
        Uri uri = context.getContentResolver().insert(IMPORT_FROM_CLOUD_URI, cv);
        if (uri == null || uri.getLastPathSegment() == null) {
            return -1;
        }
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * cc and format are stored in the cc and lang columns, which loadWebCacheEntries does not read
     * back.
     */
    public static void insertWebCacheEntry(Context context, Promo entry, String cc, String format) {
        ContentValues values = new ContentValues();
        values.put("_id", entry.id);
        values.put("cc", cc);
        values.put("lang", format);
        values.put("exp", entry.expireTimestamp);
        values.put("w", entry.width);
        values.put("h", entry.height);
        values.put("bkgc", entry.backgroundColor);
        values.put("intent", entry.intent);
        values.put("url", entry.url);
        values.put("keywords", entry.keywords);
        values.put("file", entry.fileResource);
        values.put("html", entry.caption);
        values.put("uaf", entry.description);
        context.getContentResolver().insert(PROMOS_URI, values);
    }

    public static void updateDriveCacheEntry(Context context, String storageId, String json) {
        ContentValues values = new ContentValues();
        // Stored as uppercase base16 of the string's default-charset bytes, so "{}" becomes
        // "7B7D"; storageId becomes the row _id through the selection.
        values.put("json", BaseEncoding.base16().encode(json.getBytes()));
        context.getContentResolver().update(GOOGLE_DRIVE_CACHE_URI, values, storageId, null);
    }

    /**
     * Appends under LOG_LOCK and starts a LogWriterTask only when none is running. The writer
     * clears its flag under the same lock when it finds the queue empty, so an entry added after
     * that point starts a new task rather than sitting unread.
     */
    public static void addLogEntry(ContentResolver resolver, Analytics.LogEntry entry) {
        try {
            LOG_LOCK.lock();
            LOG_QUEUE.add(entry);
            if (!LOG_WRITER_RUNNING[0]) {
                LOG_WRITER_RUNNING[0] = true;
                TaskRunner.executeOnLowPriority(new LogWriterTask(resolver));
            }
            // Wakes a writer waiting for entries so it does not wait out its 500 ms timeout.
            LOG_AVAILABLE.signal();
        } finally {
            LOG_LOCK.unlock();
        }
    }

    public static void deleteScreenshotDeletion(Context context, long id) {
        String[] selectionArgs = new String[] { "scseldel" };
        // Removes one record from the scseldel table by its row id.
        context.getContentResolver().delete(DELETIONS_INFO_URI, String.valueOf(id), selectionArgs);
    }

    public static void deleteLabelDeletion(Context context, long id) {
        String[] selectionArgs = new String[] { "labelsdel" };
        // Removes one record from the labelsdel table by its row id.
        context.getContentResolver().delete(DELETIONS_INFO_URI, String.valueOf(id), selectionArgs);
    }

    public static void deleteResetCloudInfo(Context context) {
        // Runs the reset branch of delete, which empties the drive cache and marks all own
        // selections and all labels as not uploaded.
        context.getContentResolver().delete(RESET_CLOUD_INFO_URI, null, null);
    }

    public static void loadSharedPrefsFromProvider(Context context) {
        // When CrashLogger.loggingEnabled is set, nothing is loaded from the provider and the
        // cache stays as it is.
        if (CrashLogger.loggingEnabled) {
            return;
        }
        // A null cursor loads nothing, and an IllegalArgumentException from the resolver is
        // reported as non-fatal, leaving the cache unchanged.
        try (Cursor cursor = context.getContentResolver().query(SHARED_PREFS_CP_URI, null, null, null, null)) {
            loadPreferencesFromCursor(context, cursor);
        } catch (IllegalArgumentException exc) {
            CrashLogger.logNonFatal(exc, TAG, "setSharedPrefValue");
        }
    }

    public static void insertAlarmReminder(ContentResolver resolver, ScreenInfoProto$Reminder reminder, long selId) {
        ContentValues cv = new ContentValues();
        // Uses the keys the alarm insert reads.
        cv.put("pwai", reminder.toByteArray());
        cv.put("aisid", selId);
        resolver.insert(ALARM_INFO_URI, cv);
    }

    public static void deleteGoogleDriveCacheEntry(Context context, String globalId) {
        // A null globalId becomes a null selection, which deletes every cache row.
        context.getContentResolver().delete(GOOGLE_DRIVE_CACHE_URI, globalId, null);
    }

    public static void updateEdits(ContentResolver resolver, long trId, EditorProto$Edits edits) {
        ContentValues cv = new ContentValues();
        cv.put("edits", edits.toByteArray());
        // {"1"} makes the update mark the row dirty.
        String[] selectionArgs = new String[] { "1" };
        resolver.update(SCREENSHOT_ID_URI, cv, String.valueOf(trId), selectionArgs);
    }

    public static void deleteLabelByTag(ContentResolver resolver, String tag) {
        long id = -1;
        String[] columns = new String[] { "_id", "tag" };
        String[] selectionArgs = new String[] { tag };
        // The query already filters by tag, and the loop still compares exactly before taking the
        // id. Passing {tag} to delete makes the label delete write a labelsdel record.
        try (Cursor cursor = resolver.query(LABELS_INFO_URI, columns, "tag = ?", selectionArgs, null)) {
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String tagFound = cursor.getString(cursor.getColumnIndex("tag"));
                    if (tagFound.equals(tag)) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                        break;
                    }
                }
            }
            if (id == -1) {
                // Tag does not exist, nothing to do.
                return;
            }
            resolver.delete(LABELS_INFO_URI, String.valueOf(id), selectionArgs);
        }
    }

    public static void updateProcessingState(Context context, long paywallUntil) {
        ContentValues cv = new ContentValues();
        cv.put("v", paywallUntil);
        // Stored through Preferences.setLdpKey and read back by the processing-state query.
        context.getContentResolver().update(PROCESSING_STATE_URI, cv, null, null);
    }

    public static void deleteUri(Context context, Uri importFromCloudUri) {
        // A plain delete of any URI with no selection; for a gen_payload URI this drops the stored
        // payload.
        context.getContentResolver().delete(importFromCloudUri, null, null);
    }

    public static void deletePromo(Context context, Long promoId) {
        // The id travels as text and must parse as an int in the provider.
        context.getContentResolver().delete(PROMOS_URI, String.valueOf(promoId), null);
    }

    public static void requestLogUpload(Context context) {
        ContentValues cv = new ContentValues();
        // The empty values are not read; the update only schedules the uploader.
        context.getContentResolver().update(SCHEDULE_LOG_UPLOADER_URI, cv, null, null);
    }

    public static void clearStitchedBitmaps(Context context) {
        File dir = getDalnoniaDir(context);
        AppUtils.deleteChildren(new File(dir, "stitches"));
    }

    public static void loadLabelIds(ContentResolver resolver, Map<String, Long> result) {
        // Clears result and maps each tag to its label id; when tags repeat, the last row wins.
        result.clear();
        String[] columns = new String[]{"_id", "tag"};
        try (Cursor cursor = resolver.query(LABELS_INFO_URI, columns, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    result.put(cursor.getString(cursor.getColumnIndex("tag")),
                            cursor.getLong(cursor.getColumnIndex("_id")));
                }
            }
        }
    }

    public static void updateLabelCloudStorageId(ContentResolver resolver, String tag, String cloudStorageId) {
        ContentValues cv = new ContentValues();
        cv.put("cloudStorageId", cloudStorageId);
        // Sets cloudStorageId on every label with that tag.
        resolver.update(LABEL_DATA_URI, cv, "tag=?", new String[] { tag });
    }

    public static void updateLabelCheckpoint(ContentResolver resolver, String cloudStorageId, long timestamp) {
        ContentValues cv = new ContentValues();
        cv.put("checkpoint", timestamp);
        // Sets checkpoint on every label with that cloudStorageId.
        resolver.update(LABEL_DATA_URI, cv, "cloudStorageId=?", new String[] { cloudStorageId });
    }

    public static List<Long> getIdsByCloudStorageId(ContentResolver resolver, String cloudStorageId) {
        ArrayList<Long> result = new ArrayList<>();
        String[] columns = new String[]{"_id"};
        // Uses the query overload that takes a CancellationSignal, passing null for it.
        try (Cursor cursor = resolver.query(STORAGE_ID_URI, columns, "cloudStorageId = ?", new String[]{cloudStorageId}, null, null)) {
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    result.add(cursor.getLong(cursor.getColumnIndex("_id")));
                }
            }
        }
        return result;
    }

    public static void updateLastModifiedTimeDown(ContentResolver resolver, String tableName, long trId, long timestamp) {
        ContentValues cv = new ContentValues();
        cv.put("lmodTimeDown", timestamp);
        // Goes through the uploaded-info update, with the table name as selectionArgs[0].
        resolver.update(UPLOADED_INFO_URI, cv, String.valueOf(trId), new String[] { tableName });
    }

    public static void updateNoteTitleAndText(ContentResolver resolver, long trId, ScreenInfoProto$NotesTitle title, String text, boolean localDirty) {
        ContentValues cv = new ContentValues();
        cv.put("noteTitleProto", title.toByteArray());
        cv.put("noteText", text);
        // localDirty picks "1" or "0", which decides whether the update marks the row dirty.
        String[] selectionArgs = new String[] { localDirty ? "1" : "0" };
        resolver.update(SCREENSHOT_ID_URI, cv, String.valueOf(trId), selectionArgs);
    }

    public static void notifyConfigurationChanged(Context context, ContentValues cv) {
        // The values go to the received-changes update, which applies them unless config updates
        // are disabled.
        context.getApplicationContext().getContentResolver().update(RECEIVED_CHANGES_URI, cv, null, null);
    }

    public static int updateMarkDirty(ContentResolver resolver, String selection, String[] selectionArgs, boolean dirty) {
        // Both selection and selectionArgs are required; otherwise nothing is sent and 0 is
        // returned.
        if (selection != null && selectionArgs != null) {
            ContentValues cv = new ContentValues();
            cv.put("markDirty", dirty);
            return resolver.update(LABELS_INFO_URI, cv, selection, selectionArgs);
        }
        return 0;
    }

    public static void updateLabelState(ContentResolver resolver, long trId, String state) {
        String[] selectionArgs = new String[] { state };
        // values is null here; the new state travels in selectionArgs[0] and the label id in
        // selection.
        resolver.update(LABELS_STATE_URI, null, String.valueOf(trId), selectionArgs);
    }

    public static void updateUploadedCounter(ContentResolver resolver, String tableName, long trId, long timestamp) {
        ContentValues cv = new ContentValues();
        cv.put("ltUploaded", timestamp);
        // Setting ltUploaded also makes the provider call notifyUriChanged for the row.
        resolver.update(UPLOADED_INFO_URI, cv, String.valueOf(trId), new String[] { tableName });
    }

    /**
     * Maps each globalId in scseldel to its record's _id; when globalIds repeat, the later row
     * wins.
     */
    public static Map<String, Long> getDeletedScreenshotIds(Context context) {
        ArrayMap<String, Long> ids = new ArrayMap<>();
        String[] selectionArgs = new String[] { "scseldel" };
        try (Cursor cursor = context.getContentResolver().query(DELETIONS_INFO_URI, null, null, selectionArgs, null)) {
            if (cursor != null) {
                int indexId = cursor.getColumnIndex("_id");
                int indexGlobalId = cursor.getColumnIndex("globalId");
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    ids.put(cursor.getString(indexGlobalId), cursor.getLong(indexId));
                }
            }
        }
        return ids;
    }

    public static File getDalnoniaDir(Context ctx) {
        File dalnoniaDir = AppUtils.getExternalStorageDir(ctx);
        // Falls back to a "Dalnonia" folder under internal files when no external directory is
        // available.
        return dalnoniaDir == null ? new File(ctx.getFilesDir(), "Dalnonia") : dalnoniaDir;
    }

    /**
     * Returns null when there is no cursor, no row, a null blob or one that does not parse.
     */
    public static EditorProto$Edits getEdits(ContentResolver resolver, long trId) {
        String[] keys = new String[] { "edits" };
        try (Cursor cursor = resolver.query(SCREENSHOT_ID_URI, keys, String.valueOf(trId), null, null)) {
            if (cursor == null) return null;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int propertyIndex = cursor.getColumnIndex("edits");
                try {
                    byte[] proto = cursor.getBlob(propertyIndex);
                    if (proto != null) {
                        return EditorProto$Edits.parseFrom(proto);
                    }
                } catch (InvalidProtocolBufferException exc) {
                    exc.printStackTrace();
                }
            }
            return null;
        }
    }

    public static String buildStitchFileName(String files, int row) {
        // Example: "abc" and 3 give "abc_stitch3.jpg".
        return files + "_stitch" + row + ".jpg";
    }

    public final Cursor emptyCursor() {
        // Returns null on every call.
        return null;
    }

    /**
     * Creates a pipe, hands the write end to a PipeDataTask on a low-priority thread and returns
     * the read end. The task closes the write end after the writer returns, which gives the reader
     * end of input. A failure to create the pipe is reported as FileNotFoundException, the
     * exception openFile callers expect.
     */
    public final <T> ParcelFileDescriptor openPipe(
            Uri uri, String mimeType, Bundle opts, T args, PipeDataWriter<T> func)
            throws FileNotFoundException {
        try {
            ParcelFileDescriptor[] fds = ParcelFileDescriptor.createPipe();
            TaskRunner.executeOnLowPriority(
                    new PipeDataTask<>(func, fds[1], uri, mimeType, opts, args));
            return fds[0];
        } catch (IOException e) {
            throw new FileNotFoundException("failure making pipe");
        }
    }

    public final void addPreferenceRows(Map<String, String> preferences, String type, MatrixCursor cursor) {
        // MatrixCursor.addRow copies the array's values, so one array can be reused for every row.
        Object[] row = new Object[3];
        for (Map.Entry<String, String> entry : preferences.entrySet()) {
            row[0] = entry.getKey();
            row[1] = entry.getValue();
            row[2] = type;
            cursor.addRow(row);
        }
    }

    // Queues a preference change to be written to the database in the background.
    public final void queuePreferenceUpdate(String key, String value) {
        // A new writer task is created whenever the previous one has exited, bound to the current
        // dalnoniaDb.
        try {
            PREFS_LOCK.lock();
            PREFS_QUEUE.add(new Pair<>(key, value));
            if (!PREFS_WRITER_RUNNING[0]) {
                PREFS_WRITER_RUNNING[0] = true;
                TaskRunner.executeOnHighPriority(new PreferencesWriterTask(dalnoniaDb));
            }
            PREFS_AVAILABLE.signal();
        } finally {
            PREFS_LOCK.unlock();
        }
    }

    /**
     * Writes each value, which must be a byte array, to a cache file named by the MD5 of its key,
     * replacing any existing file; keys whose hash is empty are skipped. Always returns null.
     */
    public final Uri writeValuesToCacheFiles(ContentValues values) throws IOException {
        for (Map.Entry<String, Object> value : values.valueSet()) {
            String fileName = AppUtils.hashStringMd5(value.getKey());
            if (fileName.isEmpty()) {
                continue;
            }
            if (getContext() != null) {
                File file = new File(getContext().getCacheDir(), fileName);
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write((byte[]) value.getValue());
                    stream.flush();
                }
            }
        }

        return null;
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return super.getStreamTypes(uri, mimeTypeFilter);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public boolean onCreate() {
        AppUtils.getCurrentProcessName(getContext());
        final Context applicationContext = getContext();
        if (applicationContext == null) {
            return false;
        }
        if (dalnoniaDb == null) {
            dalnoniaDb = new FileHelper(applicationContext, this::writePreferencesToDatabase);
        }
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        // The base implementation calls the two-argument openAssetFile, so resolver calls that
        // carry a cancellation signal still reach the pipe handling above; the signal itself is
        // not used there.
        return super.openAssetFile(uri, mode, signal);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        // The base implementation calls the two-argument openFile, so every mode ends in openPipe.
        return super.openFile(uri, mode, signal);
    }

    /**
     * Drains LOG_QUEUE into the log table through the provider, one update call per entry, until
     * the queue stays empty for 500 ms.
     */
    public static final class LogWriterTask extends BackgroundTask {

        public final ContentResolver resolver;

        public LogWriterTask(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Object processInBackground(Object[] voids) {
            while (true) {
                Analytics.LogEntry entry;
                try {
                    LOG_LOCK.lock();
                    // After one timed wait, an empty queue ends the task and clears the flag under
                    // the lock. Entries arriving 300 ms apart keep one task alive, while a gap
                    // longer than 500 ms ends it and the next addLogEntry starts another.
                    while (LOG_QUEUE.size() == 0) {
                        LOG_AVAILABLE.await(500, TimeUnit.MILLISECONDS);
                        if (LOG_QUEUE.size() == 0) {
                            LOG_WRITER_RUNNING[0] = false;
                            return null;
                        }
                    }
                    entry = LOG_QUEUE.pop();

                    // Passes the wake-up on to any other thread waiting on LOG_AVAILABLE.
                    LOG_AVAILABLE.signal();
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                    LOG_WRITER_RUNNING[0] = false;
                    return null;
                } finally {
                    LOG_LOCK.unlock();
                }

                // The write happens after LOG_LOCK is released, so producers are not held up by
                // the database.
                try {
                    ContentValues values = new ContentValues();
                    values.put("ts", entry.timestamp);
                    values.put("lg", entry.language);
                    values.put("cc", entry.installId);
                    values.put("v", 4604);
                    values.put("fs", entry.fontScale);
                    values.put("sd", entry.densityDpi);
                    values.put("pb", entry.hasPermanentKeys);
                    values.put("e", entry.name);
                    if (entry.info != null) {
                        values.put("d", entry.info);
                    }
                    // The log update does not read the selection; it inserts values as a new row.
                    resolver.update(LOGGING_URI, values, String.valueOf(0), null);
                } catch (Exception exc) {
                    CrashLogger.logException(exc, TAG, "LogWriterAsyncTask", null);
                }
            }
        }
    }

    /**
     * Drains PREFS_QUEUE into the upref table directly through FileHelper, in queue order, and
     * ends after an empty 500 ms wait, as LogWriterTask does.
     */
    public static final class PreferencesWriterTask extends BackgroundTask {

        public final FileHelper database;

        public PreferencesWriterTask(FileHelper database) {
            this.database = database;
        }

        @Override
        public Object processInBackground(Object[] voids) {
            while (true) {
                Pair<String, String> element;
                try {
                    PREFS_LOCK.lock();
                    while (PREFS_QUEUE.size() == 0) {
                        PREFS_AVAILABLE.await(500, TimeUnit.MILLISECONDS);
                        if (PREFS_QUEUE.size() == 0) {
                            PREFS_WRITER_RUNNING[0] = false;
                            return null;
                        }
                    }
                    element = PREFS_QUEUE.pop();
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                    PREFS_WRITER_RUNNING[0] = false;
                    return null;
                } finally {
                    PREFS_LOCK.unlock();
                }
                try {
                    FileHelper.dbLock.lock();
                    try {
                        // The key goes through String.valueOf, so a null key is stored as "null",
                        // while a null value is stored as SQL NULL.
                        database.getDatabase().execSQL("INSERT OR REPLACE INTO upref (_id,value) VALUES (?,?)",
                                new Object[]{String.valueOf(element.first), element.second});
                    } catch (Exception exc) {
                        CrashLogger.logException(exc, "vv", "updatePreferences", null);
                    }
                } finally {
                    FileHelper.releaseDatabase();
                }
            }
        }
    }

    // Reads what the caller writes into the pipe and stores it.
    public static class PipeWriteTask extends BackgroundTask {
        public final DataContentProvider provider;
        public final ParcelFileDescriptor[] descriptors;
        public final Uri uri;

        public PipeWriteTask(DataContentProvider provider, ParcelFileDescriptor[] descriptors, Uri uri) {
            this.provider = provider;
            this.descriptors = descriptors;
            this.uri = uri;
        }

        @Override
        public Object processInBackground(Object[] voids) {
            // With argument "w", writeDataToPipe reads descriptors[0] until the caller closes the
            // other end and stores the bytes; only then is the read end closed here.
            provider.writeDataToPipe(descriptors[0], uri, "application/octet-stream", null, "w");
            try {
                descriptors[0].close();
            } catch (IOException exc) {
                CrashLogger.logException(exc, TAG, "DCP HandleWritePipeAsyncTask", null);
            }
            return null;
        }
    }

    /**
     * Runs any PipeDataWriter against one descriptor and closes that descriptor afterwards.
     */
    public static class PipeDataTask<T> extends BackgroundTask {
        public final PipeDataWriter<T> writer;
        public final ParcelFileDescriptor descriptor;
        public final Uri uri;
        public final String mimeType;
        public final Bundle opts;
        public final T argument;

        public PipeDataTask(PipeDataWriter<T> writer, ParcelFileDescriptor descriptor, Uri uri, String mimeType, Bundle opts, T argument) {
            this.writer = writer;
            this.descriptor = descriptor;
            this.uri = uri;
            this.mimeType = mimeType;
            this.opts = opts;
            this.argument = argument;
        }

        @Override
        public Object processInBackground(Object[] args) {
            // Closing after the writer returns ends the stream for the reader, so a writer that
            // returns early, for example for an unknown payload, leaves the reader with an empty
            // stream.
            writer.writeDataToPipe(descriptor, uri, mimeType, opts, argument);
            try {
                descriptor.close();
            } catch (IOException exc) {
                // Failure closing the pipe is ignored.
            }
            return null;
        }
    }

    /**
     * ensurePreferencesLoaded registers this observer outside the main process, with a handler on
     * the main looper, so callbacks run on the main thread.
     */
    public static class ContentChangeObserver extends ContentObserver {
        public final WeakReference<Context> contextRef;

        public ContentChangeObserver(Context context, Handler handler) {
            super(handler);
            // Only a weak reference to the application context is kept.
            contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The two-argument callback reloads the preference cache from the provider while
            // holding the cache lock. Loading only adds or replaces keys, so a key removed in the
            // provider stays in this cache.
            super.onChange(selfChange, uri);
            Context context = contextRef.get();
            if (context != null) {
                try {
                    DataContentProvider.ensurePreferencesLoaded(context);
                    DataContentProvider.loadSharedPrefsFromProvider(context);
                } finally {
                    DataContentProvider.releasePreferencesLock();
                }
            }
        }
    }

    /**
     * Holds one backlog row: the _id and bl values read by getBackLog.
     */
    public static class BacklogEntry {
        public long id;
        public int backlogLevel;
    }

    /**
     * Parcelled as a single Bundle keyed by field name, so reading does not depend on the order of
     * the fields.
     */
    public static class BasicThumbnailProperties implements Parcelable {
        public static final Parcelable.Creator<BasicThumbnailProperties> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return new BasicThumbnailProperties(in);
            }

            @Override
            public Object[] newArray(int size) {
                return new BasicThumbnailProperties[size];
            }
        };
        public long rowSelId;
        public long docId;
        public int width;
        public int height;
        public int left;
        public int top;
        public int right;
        public int bottom;
        public long timestamp;
        public byte[] noteTitle;
        public String globalId;
        public String globalDocId;
        public long dirtyCounter;
        public long uploadedCounter;
        public long lastModifiedTime;
        public long lastModifiedTimeComments;
        public String ownerOrNullIfMe;
        public String filePath;
        public String videoPath;

        BasicThumbnailProperties(Parcel in) {
            // A missing bundle leaves every field at its default, and ownerOrNullIfMe, filePath
            // and videoPath default to null.
            Bundle bundle = in.readBundle(BasicThumbnailProperties.class.getClassLoader());
            if (bundle != null) {
                rowSelId = bundle.getLong("rowSelId");
                docId = bundle.getLong("docId");
                width = bundle.getInt("width");
                height = bundle.getInt("height");
                left = bundle.getInt("left");
                top = bundle.getInt("top");
                right = bundle.getInt("right");
                bottom = bundle.getInt("bottom");
                timestamp = bundle.getLong("timestamp");
                noteTitle = bundle.getByteArray("noteTitle");
                globalId = bundle.getString("globalId");
                globalDocId = bundle.getString("globalDocId");
                dirtyCounter = bundle.getLong("dirtyCounter");
                uploadedCounter = bundle.getLong("uploadedCounter");
                lastModifiedTime = bundle.getLong("lastModifiedTime");
                lastModifiedTimeComments = bundle.getLong("lastModifiedTimeComments");
                ownerOrNullIfMe = bundle.getString("ownerOrNullIfMe", null);
                filePath = bundle.getString("filePath", null);
                videoPath = bundle.getString("videoPath", null);
            }
        }

        public BasicThumbnailProperties() {
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            Bundle bundle = new Bundle();
            bundle.putLong("rowSelId", rowSelId);
            bundle.putLong("docId", docId);
            bundle.putInt("width", width);
            bundle.putInt("height", height);
            bundle.putInt("left", left);
            bundle.putInt("top", top);
            bundle.putInt("right", right);
            bundle.putInt("bottom", bottom);
            bundle.putLong("timestamp", timestamp);
            bundle.putLong("dirtyCounter", dirtyCounter);
            bundle.putLong("uploadedCounter", uploadedCounter);
            bundle.putLong("lastModifiedTime", lastModifiedTime);
            bundle.putLong("lastModifiedTimeComments", lastModifiedTimeComments);
            bundle.putByteArray("noteTitle", noteTitle);
            bundle.putString("globalId", globalId);
            bundle.putString("globalDocId", globalDocId);
            bundle.putString("filePath", filePath);
            bundle.putString("videoPath", videoPath);
            // ownerOrNullIfMe is written only when set, and the reader's null default restores the
            // unset case.
            if (ownerOrNullIfMe != null) bundle.putString("ownerOrNullIfMe", ownerOrNullIfMe);
            out.writeBundle(bundle);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * lock guards the two maps and isLoaded; loaded is signalled when loading finishes and on each
     * releasePreferencesLock.
     */
    public static final class PreferenceCache {
        /**
         * Keeps the registered observer referenced for as long as the cache exists.
         */
        public ContentObserver observer;
        public final ReentrantLock lock = new ReentrantLock();
        public final Condition loaded = lock.newCondition();
        /**
         * Set by signalPreferencesLoaded in the main process and by the first
         * ensurePreferencesLoaded elsewhere; nothing in this class resets it.
         */
        public boolean isLoaded = false;
        /**
         * Ephemeral updates here change only the two maps, never the preference file or the
         * database, and each ephemeral set also writes the value into normalPrefs.
         */
        public final Map<String, String> ephemeralPrefs = new ArrayMap<>();
        /**
         * Filled from the preference file and the database in the main process, or from the
         * provider in other processes.
         */
        public final Map<String, String> normalPrefs = new ArrayMap<>();
    }
}
