/*
 * Stores screenshot records in a local SQLite database and their image payloads as files, and
 * answers the queries the rest of the app runs against them. Table scinfo holds one serialized
 * ScreenInfo per row, scsel holds the thumbnail and selection rows that point at scinfo through
 * docid, and FTSscinfo holds searchable text; labels, alarms, upref, labelsdel and scseldel hold
 * the rest. Every method that touches the database takes the shared reentrant dbLock and gives it
 * back through releaseDatabase, so locking calls nest freely on one thread. The unfiltered listing
 * is cached in thumbnailCache, and writes go through notifyDataChanged or invalidateCache to drop
 * it. Construction starts initialize on a new thread, which queues MigrationTask once per process
 * and then tells the listener the database is ready, while background tasks copy payloads to the
 * gallery and delete files nothing references.
 */
package app.overlay;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.collection.ArraySet;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenInfoProto$DBEntryDeletionSpecificationList;
import com.dalnonia.dalnonia.ScreenInfoProto$FileAdditionalInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$FileInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$Image;
import com.dalnonia.dalnonia.ScreenInfoProto$Rect;
import com.dalnonia.dalnonia.ScreenInfoProto$Reminder;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$SelectionInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$ThumbnailInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All state that matters is in the static locks, flags and cache below, so two FileHelper
 * instances in one process still serialize their database work against each other.
 */
public class FileHelper {
    /**
     * Guards every database access in this class. Because it is reentrant, a method that already
     * holds it can call another locking method, and each lock() is paired with one
     * releaseDatabase() call so the hold count returns to where it was.
     */
    public static final ReentrantLock dbLock = new ReentrantLock();
    /**
     * Guards only nameCounter, inside generatePayloadName.
     */
    public static final Lock fileLock = new ReentrantLock();
    /**
     * Set by initialize the first time it runs, so MigrationTask is queued at most once per
     * process however many FileHelper objects are built.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Appended to generated payload names so two names made in the same millisecond still differ;
     * it starts at 0 in each process.
     */
    public static int nameCounter = 0;

    /**
     * Holds unfiltered scsel listings keyed by search text plus joined projection, built through
     * TrackedLruCache with a maximum size of 1. The stored cursor is closed here whenever it is
     * evicted, replaced by a put under the same key, or cleared by evictAll, which is why callers
     * are handed the toMemoryCursor result rather than the stored instance.
     */
    public static final LruCache<String, Cursor> thumbnailCache = new TrackedLruCache<String, Cursor>(1) {
        @Override
        public void entryRemoved(boolean evicted, String key, Cursor oldValue, Cursor newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (oldValue != null) {
                oldValue.close();
            }

        }
    };
    /**
     * Guards thumbnailCache. Where both locks are held, dbLock is taken first and cacheLock
     * second; the cache lookup at the start of queryAllScreenInfos releases cacheLock before it
     * takes dbLock.
     */
    public static Lock cacheLock = new ReentrantLock();
    /**
     * Wall-clock time of the last invalidateCache call; this class only writes it.
     */
    public long lastUpdateTime;

    /**
     * Runs on the low-priority runner to bring stored data up to data_ver 2, reading the version
     * from preferences and writing 2 back when done.
     */
    public static class MigrationTask extends BackgroundTask {
        public final WeakReference<Context> contextRef;
        public final SQLiteDatabase database;

        /**
         * The context is held weakly and as the application context, while the database reference
         * is kept strongly until the task runs.
         */
        public MigrationTask(Context context, SQLiteDatabase database) {
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.database = database;
        }

        /**
         * Turns a thumbnail that was cut from the embedded screenshot into one with its own
         * payload file. It crops the full image to the selection rect, keeps the legacy rects that
         * lie inside the selection moved to its origin, sizes the new image to the crop and writes
         * it through setImagePayload, which names the file and may copy it to the gallery because
         * isCheckShouldSave is true. Example: selection (100,200)-(500,800) gives a 400x600 image,
         * and a legacy rect (150,250)-(300,400) is stored as (50,50)-(200,200).
         */
        public static void migrateThumbnail(Context context,
                                            ScreenInfoProto$Image image,
                                            ScreenInfoProto$ScreenInfo screenInfo,
                                            ScreenInfoProto$ThumbnailInfo.Builder thumbnailInfo) {
            // The crop is made first because its bytes feed both the hash that names the payload
            // file and the file write itself.
            FileChunkProvider byteArraySource = new FileChunkProvider(cropImage(image, thumbnailInfo));
            ScreenInfoProto$Rect crop = thumbnailInfo.getSelectionInfo().getRectOffsetInOriginalImage();
            int dimX = crop.getRight() - crop.getLeft();
            int dimY = crop.getBottom() - crop.getTop();
            ScreenInfoProto$SelectionInfo.Builder selectionInfo =
                    ScreenInfoProto$SelectionInfo.newBuilder(thumbnailInfo.getSelectionInfo());

            android.graphics.Rect androidRect = AppUtils.toAndroidRect(crop);

            // keep only the legacy crop rects that lie inside the selection, relative to it
            for (ScreenInfoProto$Rect rect : screenInfo.getRectDEPRECATEDList()) {
                if (androidRect.contains(AppUtils.toAndroidRect(rect))) {
                    android.graphics.Rect androidSubRect =
                            new android.graphics.Rect(AppUtils.toAndroidRect(rect));
                    androidSubRect.offset(-crop.getLeft(), -crop.getTop());
                    ScreenInfoProto$Rect newRect = AppUtils.toProtoRect(androidSubRect);
                    selectionInfo.addCropDEPRECATED(newRect);
                }
            }

            thumbnailInfo.setSelectionInfo(selectionInfo.build());
            // Copying from the full image keeps its other fields; clearing the payload stops the
            // screenshot bytes from being stored inline again inside the thumbnail.
            ScreenInfoProto$Image.Builder thumbnailImage = ScreenInfoProto$Image.newBuilder(image);
            thumbnailImage.clearPayload();
            thumbnailImage.setWidth(dimX);
            thumbnailImage.setHeight(dimY);
            FileHelper.setImagePayload(context, byteArraySource, thumbnailImage, screenInfo.getTimeMillis(), true);
            thumbnailInfo.setImage(thumbnailImage);
        }

        /**
         * A missing data_ver counts as 0. Case 0 has no break, so version 0 runs both steps and
         * version 1 runs only the payload copy. Afterwards data_ver is set to 2 even if a step
         * logged errors, and stored versions of 2 or more skip everything. The task returns early
         * when its context has been collected.
         */
        @Override
        public Object processInBackground(Object[] params) {
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }

            String version = Preferences.getPref(context, "data_ver");
            int intVersion = version == null ? 0 : Integer.parseInt(version);
            if (intVersion < 2) {
                SQLiteDatabase db = database;
                switch (intVersion) {
                    case 0: {
                        // move screenshots embedded in the database into payload files
                        try {
                            // The query runs under dbLock and the lock is released right after, so
                            // the per-row image work below runs without it and each row update
                            // takes the lock again on its own.
                            Cursor cursor;
                            try {
                                dbLock.lock();
                                cursor = AppUtils.copyAndCloseCursor(
                                        db.query("scsel", null, null, null, null, null, null));
                            } finally {
                                releaseDatabase();
                            }

                            if (cursor != null) {
                                try {
                                    if (cursor.getCount() > 0) {
                                        int idIndex = cursor.getColumnIndex("_id");
                                        int thumbIdIndex = cursor.getColumnIndex("tmb");
                                        int docIdIndex = cursor.getColumnIndex("docid");

                                        for (int i = 0; i < cursor.getCount(); i++) {
                                            long id;
                                            ScreenInfoProto$ThumbnailInfo thumbnailInfo;

                                            cursor.moveToPosition(i);
                                            // Without a tmb column no row can be migrated, so the
                                            // loop ends; the scinfo pass after it still runs.
                                            if (thumbIdIndex < 0) {
                                                break;
                                            }

                                            try {
                                                byte[] tmb = cursor.getBlob(thumbIdIndex);
                                                if (tmb != null) {
                                                    thumbnailInfo = ScreenInfoProto$ThumbnailInfo.parseFrom(tmb);
                                                } else {
                                                    continue;
                                                }
                                            } catch (InvalidProtocolBufferException ex) {
                                                CrashLogger.logException(ex, "vv", "Converting", null);
                                                continue;
                                            }

                                            // A row is skipped when its scinfo entry is missing or
                                            // does not parse, or when that entry has no embedded
                                            // screenshot bytes to crop from.
                                            if (thumbnailInfo != null) {
                                                id = cursor.getLong(idIndex);
                                                long docId = cursor.getLong(docIdIndex);
                                                ScreenInfoProto$ScreenInfo fullScreenInfo =
                                                        loadScreenInfo(db, docId);
                                                if (fullScreenInfo == null) {
                                                    continue;
                                                }

                                                ScreenInfoProto$Image image = fullScreenInfo.getScreenshotDEPRECATED();
                                                if (image == null || image.getPayload().size() == 0) {
                                                    continue;
                                                }

                                                ScreenInfoProto$ThumbnailInfo.Builder thumbnailInfoBuilder =
                                                        ScreenInfoProto$ThumbnailInfo.newBuilder(thumbnailInfo);

                                                // The stored blob loses its docid;
                                                // thumbnailInfoFromCursor fills it in from the docid
                                                // column whenever the row is read.
                                                thumbnailInfoBuilder.clearDocid();
                                                migrateThumbnail(context, image, fullScreenInfo, thumbnailInfoBuilder);
                                                ContentValues values = new ContentValues();
                                                values.put("tmb", thumbnailInfoBuilder.build().toByteArray());
                                                try {
                                                    dbLock.lock();
                                                    db.update("scsel", values, "_id == " + id, null);
                                                } finally {
                                                    releaseDatabase();
                                                }
                                            }
                                        }

                                        // Second pass, which rewrites every scinfo blob without
                                        // its embedded screenshot once the thumbnails no longer
                                        // need it. It runs only when scsel had at least one row,
                                        // and a blob that fails to parse is left as it is.
                                        Cursor infoCursor;
                                        try {
                                            dbLock.lock();
                                            infoCursor = AppUtils.copyAndCloseCursor(
                                                    db.query("scinfo", null, null, null, null, null, null));
                                        } finally {
                                            releaseDatabase();
                                        }

                                        if (infoCursor != null) {
                                            try {
                                                for (int i = 0; i < infoCursor.getCount(); i++) {
                                                    infoCursor.moveToPosition(i);
                                                    long id = infoCursor.getLong(cursor.getColumnIndex("_id"));
                                                    ContentValues values = new ContentValues();
                                                    boolean valuesAdded = false;
                                                    int infoIndex = infoCursor.getColumnIndex("info");
                                                    if (infoIndex != -1) {
                                                        byte[] data = infoCursor.getBlob(infoIndex);

                                                        try {
                                                            ScreenInfoProto$ScreenInfo.Builder b =
                                                                    ScreenInfoProto$ScreenInfo.newBuilder(
                                                                            ScreenInfoProto$ScreenInfo.parseFrom(data));
                                                            b.clearScreenshotDEPRECATED();
                                                            values.put("info", b.build().toByteArray());
                                                            valuesAdded = true;
                                                        } catch (Exception e) {
                                                            valuesAdded = false;
                                                        }
                                                    }

                                                    if (valuesAdded) {
                                                        try {
                                                            dbLock.lock();
                                                            db.update("scinfo", values, "_id == " + id, null);
                                                        } finally {
                                                            releaseDatabase();
                                                        }
                                                    }
                                                }
                                            } finally {
                                                infoCursor.close();
                                            }
                                        }
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                        } catch (Exception exception) {
                            CrashLogger.logException(exception, "vv", "Converting", null);
                        }
                    }
                    // Reached directly for version 1 and by fall-through from case 0. Copies image
                    // files from the Clipvault folder on external storage into the internal
                    // payload folder, skipping names already there. Each file is buffered whole in
                    // memory and written in one go, and a failure on one file is ignored so the
                    // remaining files are still tried.
                    case 1: {
                        // copy payloads from the old external folder into the internal one
                        File targetDir = FileHelper.getPayloadDirectory(context, false);
                        if (targetDir != null) {
                            File sdDir = new File(Environment.getExternalStorageDirectory(), "Clipvault");
                            if (sdDir.exists()) {
                                ArraySet<String> files = new ArraySet<>(0);
                                File[] targetFiles = targetDir.listFiles();
                                if (targetFiles != null) {
                                    for (File tf: targetFiles) {
                                        files.add(tf.getName());
                                    }
                                }

                                File[] sdFiles = sdDir.listFiles();
                                if (sdFiles != null) {
                                    for (File srcFile: sdFiles) {
                                        String name = srcFile.getName();
                                        if (!(files.contains(name)) && AppUtils.isImagePath(name)) {
                                            File dstFile = new File(targetDir, name);
                                            if (!dstFile.exists()) {
                                                try {
                                                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                                                    byte[] buffer = new byte[1024];

                                                    int count;
                                                    try (FileInputStream fis = new FileInputStream(srcFile)) {
                                                        try (FileOutputStream fos = new FileOutputStream(dstFile)) {
                                                            while ((count = fis.read(buffer)) != -1) {
                                                                b.write(buffer, 0, count);
                                                            }

                                                            fos.write(b.toByteArray());
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Written after the switch whatever individual rows did, so the migration is
                // attempted only once.
                Preferences.setSharedPrefValue(context, "data_ver",
                        String.valueOf(2), false, false);
            }

            return null;
        }

        /**
         * Reads one scinfo row by _id and parses its info blob. It returns null when the query
         * gives no cursor, no row matches, the info column is missing or the blob does not parse,
         * and it closes the cursor on every path that has one.
         */
        public static ScreenInfoProto$ScreenInfo loadScreenInfo(SQLiteDatabase database, long docId) {
            Cursor cursor = null;
            try {
                dbLock.lock();
                cursor = AppUtils.copyAndCloseCursor(database.query
                        ("scinfo", null, "_id == " + docId, null, null, null, null));
            } finally {
                releaseDatabase();
            }

            if (cursor == null) {
                return null;
            } else {
                ScreenInfoProto$ScreenInfo screenInfo = null;
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int infoIndex = cursor.getColumnIndex("info");
                    if (infoIndex != -1) {
                        byte[] info = cursor.getBlob(infoIndex);

                        try {
                            screenInfo = ScreenInfoProto$ScreenInfo.parseFrom(info);
                        } catch (Exception ignored) {
                        }
                    }

                    cursor.close();
                    return screenInfo;
                } else {
                    cursor.close();
                    return null;
                }
            }
        }
    }

    public static final class GallerySaveTask extends BackgroundTask {
        public final WeakReference<Context> contextRef;
        public final File sourceFile;
        public final File destFile;
        public final PayloadCallback callback;

        public GallerySaveTask(Context context, File sourceFile, File destFile, PayloadCallback callback) {
            // Held weakly; if the context is gone when the task runs, it returns without writing.
            contextRef = new WeakReference<>(context);
            this.sourceFile = sourceFile;
            this.destFile = destFile;
            this.callback = callback;
        }

        @Override
        public Object processInBackground(Object[] params) {
            Context context = contextRef.get();
            if (context != null) {
                ScreenInfoProto$FileAdditionalInfo metadata = MediaHelper.readInfoFromFile(sourceFile);
                if (metadata != null) {
                    RecentItem recentItem = new RecentItem(context, metadata);
                    try {
                        // The buffered stream closes before the file stream, so every rendered
                        // byte is flushed to disk before onPayloadSaved runs.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(destFile)) {
                            try (BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream)) {
                                recentItem.renderToStream(outputStream);
                            }
                        }

                        callback.onPayloadSaved("image/*");
                    } catch (Exception e) {
                        CrashLogger.logException(e, FileHelper.getLogTag(), "Saving to gallery", null);
                    }
                }
            }

            return null;
        }
    }

    /**
     * Deletes payload files that no thumbnail references, using the filename set that
     * cleanupOrphanRows collected before queuing the task.
     */
    public static final class CleanupTask extends BackgroundTask {
        public final WeakReference<Context> contextRef;
        public final Set<String> knownNames;

        public CleanupTask(Context context, Set<String> knownNames) {
            contextRef = new WeakReference<>(context);
            this.knownNames = knownNames;
        }

        @Override
        public Object processInBackground(Object[] params) {
            Context context = contextRef.get();
            if (context != null) {
                try {
                    // Internal folder first, then external. For the external folder
                    // getPayloadDirectory returns null when it does not exist and the SD
                    // preference is off, and deleteUnusedFiles then has nothing to do.
                    deleteUnusedFiles(context, false, knownNames);
                    deleteUnusedFiles(context, true, knownNames);
                } catch (Exception e) {
                    CrashLogger.logException(e, FileHelper.getLogTag(), "cleanup", null);
                }
            }

            return null;
        }
    }

    /**
     * Application context, so this object keeps no activity alive.
     */
    public final Context context;
    public DatabaseHelper dbHelper = null;
    public String labelText = null;
    public DatabaseListener listener = null;

    /**
     * Resolves the label text and database helper, then runs initialize on a new thread. Every
     * field is assigned before Thread.start, so the initialize thread sees the listener and label
     * text.
     */
    public FileHelper(Context context, DatabaseListener listener) {
        this.context = context.getApplicationContext();
        String label = context.getString(R.string.reminder_label);
        dbHelper = new DatabaseHelper(context, "ScreenshotInfo.db");
        labelText = label;
        this.listener = listener;
        new Thread(this::initialize).start();
    }

    /**
     * Called once, from the initialize thread rather than the main thread, after migration has
     * been queued.
     */
    public interface DatabaseListener {
        void onDatabaseReady(SQLiteDatabase database);
    }

    public interface PayloadCallback {
        void onPayloadSaved(String mimeType);
    }

    /**
     * Every method here fetches the database through this call rather than keeping it in a field.
     */
    public final SQLiteDatabase getDatabase() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Builds a ScreenInfo from the info blob at the cursor's current row, moving to the first row
     * only when the cursor has not been positioned yet. It returns null for an empty cursor or a
     * missing column or blob. When the parsed message has no hash, the hh column fills it in. A
     * parse failure is logged and whatever the builder holds is still built and returned.
     */
    public static ScreenInfoProto$ScreenInfo screenInfoFromCursor(Cursor cursor) {
        if (cursor.getCount() == 0) {
            return null;
        } else {
            if (cursor.getPosition() == -1) {
                cursor.moveToFirst();
            }

            ScreenInfoProto$ScreenInfo.Builder b = ScreenInfoProto$ScreenInfo.newBuilder();

            try {
                int infoIndex = cursor.getColumnIndex("info");
                if (infoIndex == -1) {
                    return null;
                }

                byte[] infoData = cursor.getBlob(infoIndex);
                if (infoData == null) {
                    return null;
                }

                b.mergeFrom(infoData);
                if (b.getHash().isEmpty()) {
                    int hashIndex = cursor.getColumnIndex("hh");
                    if (hashIndex >= 0) {
                        String hash = cursor.getString(hashIndex);
                        if (hash != null) {
                            b.setHash(hash);
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                CrashLogger.logException(e, "vv", "getInfoFromCursor", null);
            }

            return b.build();
        }
    }

    /**
     * Parses the tmb blob at the cursor's current row and adds that row's docid, which migration
     * strips from the stored blob. The cursor is not moved, so the caller positions it first. It
     * returns null for an empty cursor, a null blob or a parse failure.
     */
    public static ScreenInfoProto$ThumbnailInfo thumbnailInfoFromCursor(Cursor cursor) {
        if (cursor.getCount() == 0) {
            return null;
        } else {
            int tmbIndex = cursor.getColumnIndex("tmb");
            int docIdIndex = cursor.getColumnIndex("docid");

            try {
                byte[] tmb = cursor.getBlob(tmbIndex);
                if (tmb == null) {
                    return null;
                }

                ScreenInfoProto$ThumbnailInfo thumbnailInfo =
                        ScreenInfoProto$ThumbnailInfo.parseFrom(tmb);
                ScreenInfoProto$ThumbnailInfo.Builder b =
                        ScreenInfoProto$ThumbnailInfo.newBuilder(thumbnailInfo);
                long docId = cursor.getLong(docIdIndex);
                b.setDocid(docId);
                return b.build();
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Recomputes the packed tmbsz and tmblt columns of every scsel row from its tmb blob. It does
     * not take dbLock; the caller supplies the database and any locking. A row whose blob does not
     * parse is skipped, while any other failure ends the pass and is logged, and the cursor is
     * closed either way.
     */
    public static void updateThumbnailMetadata(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM scsel", null);
            if (cursor != null) {
                cursor.getCount();
                int idIndex = cursor.getColumnIndex("_id");
                int tmbIndex = cursor.getColumnIndex("tmb");

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    try {
                        long id = cursor.getLong(idIndex);
                        ScreenInfoProto$ThumbnailInfo thumbnailInfo =
                                ScreenInfoProto$ThumbnailInfo.parseFrom(cursor.getBlob(tmbIndex));
                        if (thumbnailInfo != null) {
                            // height in the upper 32 bits, width in the lower 32 bits
                            long size = ((long) thumbnailInfo.getImage().getWidth())
                                    | (((long) thumbnailInfo.getImage().getHeight()) << 32);
                            // left, top, right, bottom packed as 16-bit fields
                            long sel = 0L;
                            // Example: left 10, top 20, right 110, bottom 220 pack to
                            // 0x000A0014006E00DC. Only the low 16 bits of each coordinate are
                            // kept, so a coordinate above 65535 wraps. A 1080x2340 image gives
                            // tmbsz 0x0000092400000438.
                            long sel2 = sel | ((
                                            (long) thumbnailInfo.getSelectionInfo()
                                                    .getRectOffsetInOriginalImage().getLeft())
                                            & 65535L) << 48;
                            long sel3 = sel2 | ((
                                            (long) thumbnailInfo.getSelectionInfo()
                                                    .getRectOffsetInOriginalImage().getTop())
                                            & 65535L) << 32;
                            long sel4 = sel3 | ((
                                        (long) thumbnailInfo.getSelectionInfo()
                                                .getRectOffsetInOriginalImage().getRight())
                                                & 65535L) << 16;
                            long finalSel = sel4 | ((
                                        (long) thumbnailInfo.getSelectionInfo()
                                                .getRectOffsetInOriginalImage().getBottom())
                                                & 65535L);
                            ContentValues values = new ContentValues();
                            values.put("tmbsz", size);
                            values.put("tmblt", finalSel);
                            database.update("scsel", values, "_id == " + id, null);
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            CrashLogger.logException(e, "vv", "Info caught", null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Copies directly when the reader is not ready, otherwise re-renders the file through
     * GallerySaveTask on the low-priority runner. The direct copy stops between 10000-byte chunks
     * if the thread is interrupted and then skips the callback; an I/O failure returns without
     * calling it.
     */
    public static void copyFileAndNotify(Context context, ChunkedReader reader, File srcFile, File dstFile, PayloadCallback callback) {
        if (!reader.isReady()) {
            byte[] buffer = new byte[10000];

            try (FileInputStream fis = new FileInputStream(srcFile)) {
                try (FileOutputStream fos = new FileOutputStream(dstFile)) {
                    int count;
                    while ((count = fis.read(buffer)) != -1 && !Thread.currentThread().isInterrupted()) {
                        fos.write(buffer, 0, count);
                    }
                }
            } catch (Exception e) {
                return;
            }

            if (!Thread.currentThread().isInterrupted()) {
                callback.onPayloadSaved("image/*");
            }
        } else {
            TaskRunner.executeOnLowPriority(new GallerySaveTask(context, srcFile, dstFile, callback));
        }
    }


    /**
     * Loads every upref row into outMap as _id to value while holding dbLock. Nothing is read when
     * the value column is missing, and a failure is logged with outMap keeping whatever was added
     * before it.
     */
    public static void readPreferences(SQLiteDatabase database, Map<String, String> outMap) {
        Cursor cursor = null;
        try {
            dbLock.lock();

            try {
                cursor = database.query("upref", null, null, null, null, null, null);
                if (cursor != null) {
                    int idIndex = cursor.getColumnIndex("_id");
                    int valueIndex = cursor.getColumnIndex("value");
                    if (valueIndex != -1) {
                        cursor.getCount();

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            cursor.getString(idIndex);
                            cursor.getString(valueIndex);
                            outMap.put(cursor.getString(idIndex), cursor.getString(valueIndex));
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        } catch (Exception e) {
            CrashLogger.logException(e, getLogTag(), "readSharedPreferences", null);
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Runs on the thread started by the constructor. A versionCode whose remainder modulo 1000 is
     * at most 14 clears the database first: 3012 gives 12 and clears, 3015 gives 15 and does not,
     * and missing package info counts as 0, which clears. Then the label tag is synced under
     * dbLock, migration is queued if no instance has queued it yet, and the listener is handed the
     * database.
     */
    public final void initialize() {
        PackageManager pm = this.context.getPackageManager();
        int version;
        try {
            version = pm.getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = 0;
        }

        if (version % 1000 <= 14) {
            DatabaseHelper.clear(this.getDatabase());
        }

        SQLiteDatabase database = this.getDatabase();
        try {
            dbLock.lock();
            updateLabelTag(database);
        } finally {
            releaseDatabase();
        }

        Context appContext = this.context;
        SQLiteDatabase migrationDatabase = this.getDatabase();
        if (!initialized.get()) {
            initialized.set(true);
            TaskRunner.executeOnLowPriority(new MigrationTask(appContext, migrationDatabase));
        }

        DatabaseListener databaseListener = this.listener;
        if (databaseListener != null) {
            databaseListener.onDatabaseReady(this.getDatabase());
        }
    }

    /**
     * Keeps the tag of label row 1 equal to the localized reminder label, writing only when the
     * stored tag is null or differs. Nothing is inserted when row 1 is missing, and failures are
     * logged. The caller holds dbLock.
     */
    public final void updateLabelTag(SQLiteDatabase database) {
        try {
            Cursor cursor = database.query("labels", null, "_id = 1", null, null, null, null);
            if (cursor != null) {

                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToPosition(0);
                        int tagIndex = cursor.getColumnIndex("tag");
                        if (tagIndex != -1) {
                            String currentLabel = cursor.getString(tagIndex);
                            if (currentLabel == null || !currentLabel.equals(this.labelText)) {
                                ContentValues values = new ContentValues();
                                values.put("tag", this.labelText);

                                try {
                                    database.update("labels", values, "_id = 1", null);
                                } catch (Exception exception) {
                                    CrashLogger.logException(exception, "vv", "Info caught", null);
                                }
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception exception) {
            CrashLogger.logException(exception, "vv", "Info caught", null);
        }

    }

    /**
     * Each comma-separated entry names a label id after a one-character sign: + adds selectionIds
     * to the label's rowSelIds and any other sign removes them. The merged ids are sorted as
     * strings, so stored 3,9 plus 10 becomes 10,3,9, and when the result equals the stored string
     * nothing is written. The return value sums the rows each update reported, and with isUploaded
     * the label is also marked dirty.
     */
    public final int updateLabelSelections(String label, String[] selectionIds, boolean isUploaded) {
        int updatedCount = 0;
        String[] labels = TextUtils.split(label, ",");

        // each entry is "+<labelId>" to add the selections or "-<labelId>" to remove them
        for (String labelEntry : labels) {
            String whereClause = "_id = '" + labelEntry.substring(1) + "'";
            String[] existingSelectionIds = new String[0];
            Cursor cursor = null;

            try {
                cursor = getDatabase().query("labels", null, whereClause, null, null, null, null);
                // True whenever query returned a cursor, even an empty one, so a label id with no
                // row takes the update path and changes zero rows; createLabel runs only when
                // query returned null.
                boolean hasCursor = cursor != null;
                String existingSelectionsString = null;

                if (cursor != null) {
                    cursor.getCount();
                    if (cursor.getCount() > 0) {
                        cursor.moveToPosition(0);
                        int columnIndex = cursor.getColumnIndex("rowSelIds");
                        if (columnIndex != -1) {
                            existingSelectionsString = cursor.getString(columnIndex);
                            existingSelectionIds = existingSelectionsString == null ?
                                    new String[0] : TextUtils.split(existingSelectionsString, ",");
                        }
                    }
                }

                Set<String> mergedSelections = new ArraySet<>(0);
                mergedSelections.addAll(Arrays.asList(existingSelectionIds));
                if (labelEntry.startsWith("+")) {
                    mergedSelections.addAll(Arrays.asList(selectionIds));
                } else {
                    mergedSelections.removeAll(Arrays.asList(selectionIds));
                }

                String[] resultSelectionIds = new String[mergedSelections.size()];
                int index = 0;

                for (String selectionId : mergedSelections) {
                    resultSelectionIds[index++] = selectionId;
                }

                Arrays.sort(resultSelectionIds);
                TextUtils.join(",", resultSelectionIds);
                String selectionsAsString = TextUtils.join(",", resultSelectionIds);
                if (existingSelectionsString != null && existingSelectionsString.equals(selectionsAsString)) {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("rowSelIds", selectionsAsString);
                if (hasCursor) {
                    try {
                        // The update and markLabelDirty share one transaction; an exception skips
                        // setTransactionSuccessful, so endTransaction rolls both back, and nothing
                        // is logged.
                        getDatabase().beginTransaction();
                        updatedCount += getDatabase().update("labels", values, whereClause, null);
                        if (isUploaded) {
                            markLabelDirty(whereClause);
                        }

                        getDatabase().setTransactionSuccessful();
                    } catch (Exception exception) {
                    } finally {
                        getDatabase().endTransaction();
                    }
                } else {
                    // A new label row carries ltDirty 1 only when isUploaded is set; createLabel
                    // adds ltUploaded 0.
                    values.put("ltDirty", isUploaded ? 1 : 0);
                    createLabel(values);
                    if (isUploaded) {
                        notifyDataChanged();
                    }
                }
            } catch (Exception exception) {
                CrashLogger.logException(exception, "vv", "Exception while trying to update labels", null);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }

        return updatedCount;
    }

    /**
     * Fills outputMap with each label _id mapped to the selection ids in its rowSelIds, keeping
     * only ids in filterIds unless that is null; outputMap is cleared first. Example: rowSelIds
     * 4,12,30 with filterIds {12} maps to [12]. A missing column or a null value gives an empty
     * array. Rows are walked from the first, and dbLock is held throughout.
     */
    public static void fillLabelAssignments(Cursor cursor,
                                            Map<Long, Long[]> outputMap, Set<Long> filterIds) {
        try {
            dbLock.lock();
            outputMap.clear();

            String rowSelIdsCommaSeparated;
            if (cursor.getCount() > 0) {
                int labelIdIdx = cursor.getColumnIndex("_id");

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    long labelId = cursor.getLong(labelIdIdx);
                    int rowSelIdsIdx = cursor.getColumnIndex("rowSelIds");
                    if (rowSelIdsIdx == -1) {
                        rowSelIdsCommaSeparated = "";
                    } else {
                        rowSelIdsCommaSeparated = cursor.getString(rowSelIdsIdx);
                    }

                    String[] rowSelIds;
                    if (rowSelIdsCommaSeparated == null) {
                        rowSelIds = new String[0];
                    } else {
                        rowSelIds = TextUtils.split(rowSelIdsCommaSeparated, ",");
                    }

                    // Sized for every id and trimmed by copyOf to the number that passed the
                    // filter.
                    Long[] selIds = new Long[rowSelIds.length];
                    int count = 0;

                    for (String row:
                            rowSelIds) {
                        Long selId = Long.parseLong(row);
                        if (filterIds == null || filterIds.contains(selId)) {
                            selIds[count++] = selId;
                        }
                    }

                    outputMap.put(labelId, Arrays.copyOf(selIds, count));
                }
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Removes from every label the selection ids that no longer have an scsel row. It first
     * gathers all scsel _id values through queryAllScreenInfos, then rewrites each label whose
     * list shrank and marks it dirty in the same transaction. Example: rowSelIds 2,5,8 with scsel
     * rows {2,8} becomes 2,8, keeping the label's own order; a label whose ids all exist is left
     * untouched.
     */
    public final void cleanupLabelAssignments() {
        String[] projection;
        Cursor cursor;
        ArraySet<Long> selectionIds;
        projection = new String[]{"_id"};
        selectionIds = new ArraySet<>(0);
        cursor = queryAllScreenInfos(AppUtils.normalizeSearchQuery(null),
                projection);
        try {
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex("_id");
                if (idIndex != -1) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        long idFromRow = cursor.getLong(idIndex);
                        selectionIds.add(idFromRow);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        projection = new String[]{"_id", "tag", "rowSelIds"};

        cursor = queryLabels(projection, null, null);
        try {
            if (cursor != null) {
                Map<Long, Long[]> labelIds = new HashMap<>();
                fillLabelAssignments(cursor, labelIds, null);

                for (Map.Entry<Long, Long[]> labelIdsEntry:
                        labelIds.entrySet()) {
                    Vector<Long> validIds = new Vector<>();

                    for (Long id:
                            labelIdsEntry.getValue()) {
                        if (selectionIds.contains(id)) {
                            validIds.add(id);
                        }
                    }

                    if (validIds.size() == labelIdsEntry.getValue().length) {
                        continue;
                    }

                    StringBuilder b = new StringBuilder();

                    for (Long id : validIds) {
                        if (b.length() > 0) {
                            b.append(",");
                        }
                        b.append(id);
                    }

                    String whereClause = "_id == " + labelIdsEntry.getKey();
                    ContentValues values = new ContentValues();
                    values.put("rowSelIds", b.toString());
                    try {
                        try {
                            getDatabase().beginTransaction();
                            getDatabase().update("labels", values, whereClause, null);
                            markLabelDirty(whereClause);
                            getDatabase().setTransactionSuccessful();
                        } catch (Exception e) {
                            CrashLogger.logException(e, "vv", "Table Cleanup", null);
                        } finally {
                            getDatabase().endTransaction();
                        }
                    } catch (Exception e) {
                        CrashLogger.logException(e, "vv", "Table Cleanup", null);
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the comma-separated selection ids of every label whose tag starts with the query, or
     * null when none match. A trailing * is dropped and both query and tag are accent-normalized
     * before the prefix test, and ids shared by several labels appear once. Example: query ca*
     * matches tags cat and car and joins their ids.
     */
    public final String queryIdsForSearch(String query) {
        String result = null;

        try {
            dbLock.lock();

            StringBuilder b = new StringBuilder();
            String[] selectionArgs = null;
            String[] projection = {"_id", "tag", "rowSelIds"};

            Cursor cursor = queryLabels(projection, null, selectionArgs);
            try {
                if (cursor != null) {
                    if (query.endsWith("*")) {
                        query = query.substring(0, query.length() - 1);
                    }

                    query = AppUtils.normalizeAccents(query);

                    ArraySet<Long> ids = new ArraySet<>(0);

                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        int tagIndex = cursor.getColumnIndex("tag");
                        if (tagIndex == -1) {
                            continue;
                        }

                        String tag = cursor.getString(tagIndex);
                        tag = AppUtils.normalizeAccents(tag);
                        if (tag.startsWith(query)) {
                            int rowIndex = cursor.getColumnIndex("rowSelIds");
                            if (rowIndex != -1) {
                                String rowIds = cursor.getString(rowIndex);
                                if (rowIds != null) {
                                    for (String id:
                                            TextUtils.split(rowIds, ",")) {
                                        ids.add(Long.parseLong(id));
                                    }
                                }
                            }
                        }
                    }

                    for (Long id : ids) {
                        if (b.length() > 0) {
                            b.append(",");
                        }
                        b.append(id);
                    }
                }

                if (b.length() != 0) {
                    result = b.toString();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return result;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Runs the labels query under dbLock; a failed query is printed and null is passed on to
     * copyAndCloseCursor.
     */
    public Cursor queryLabels(String[] projection, String selection, String[] selectionArgs) {
        try {
            dbLock.lock();
            Cursor cursor = null;

            try {
                cursor = this.getDatabase()
                        .query("labels", projection, selection, selectionArgs, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return AppUtils.copyAndCloseCursor(cursor);
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Adds the payload filename of every scsel thumbnail to the set, which cleanupOrphanRows hands
     * to CleanupTask as the files to keep. Only the query runs under dbLock, and rows with no blob
     * or an unreadable one are skipped.
     */
    public final void collectThumbnailPaths(Set<String> thumbnailFilenames) {
        String[] projection = {"tmb"};
        Cursor cursor;
        try {
            dbLock.lock();
            Cursor rawCursor = null;
            try {
                rawCursor = getDatabase().query("scsel", projection, null, null, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor = AppUtils.copyAndCloseCursor(rawCursor);
        } finally {
            releaseDatabase();
        }

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    int tmbIndex = cursor.getColumnIndex("tmb");
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        if (tmbIndex < 0) {
                            continue;
                        }

                        byte[] tmb = cursor.getBlob(tmbIndex);
                        if (tmb != null && tmb.length > 0) {
                            ScreenInfoProto$ThumbnailInfo thumbnailInfo;
                            try {
                                thumbnailInfo = ScreenInfoProto$ThumbnailInfo.parseFrom(tmb);
                            } catch (InvalidProtocolBufferException e) {
                                continue;
                            }

                            if (thumbnailInfo != null && thumbnailInfo.getImage() != null
                                    && thumbnailInfo.getImage().getPayloadFilename() != null) {
                                thumbnailFilenames.add(thumbnailInfo.getImage().getPayloadFilename());
                            }
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Stores an imported FileInfo. Before writing, the thumbnail's storage flag is set to match
     * where payloads are saved now, which needs both the SD preference and external storage, and a
     * screen with no text is flagged isFastImporting. Then insertFileInfoRow runs under dbLock.
     */
    public long insertFileInfo(ScreenInfoProto$FileInfo fileInfo, String cloudStorageId, long lastModTime,
                               String md5, String sharedBy)
            throws ExecutionException, InterruptedException, InvalidProtocolBufferException {
        ScreenInfoProto$FileInfo.Builder fileInfoBuilder =
                ScreenInfoProto$FileInfo.newBuilder(fileInfo);
        boolean isSaveInSdCard = Preferences.isSaveInSdCard(context)
                && AppUtils.hasExternalStorage(context);
        if (isSaveInSdCard != fileInfo.getThumbnailInfo().getImage().getIsExternalStorage()) {
            boolean oldVal = Preferences.isSaveInSdCard(context);
            boolean val = AppUtils.hasExternalStorage(context);
            ScreenInfoProto$ThumbnailInfo.Builder tmbBuilder =
                    ScreenInfoProto$ThumbnailInfo.newBuilder(fileInfo.getThumbnailInfo());
            ScreenInfoProto$Image.Builder imageBuilder = ScreenInfoProto$Image.newBuilder
                    (fileInfo.getThumbnailInfo().getImage());
            imageBuilder.setIsExternalStorage(isSaveInSdCard);
            tmbBuilder.setImage(imageBuilder);
            fileInfoBuilder.setThumbnailInfo(tmbBuilder.build());
        }

        if (!fileInfo.getScreenInfo().hasScreenText() &&
                !fileInfoBuilder.getScreenInfo().getIsFastImporting()) {
            ScreenInfoProto$ScreenInfo.Builder screenInfoBuilder =
                    ScreenInfoProto$ScreenInfo.newBuilder(fileInfoBuilder.getScreenInfo());
            screenInfoBuilder.setIsFastImporting(true);
            fileInfoBuilder.setScreenInfo(screenInfoBuilder.build());
        }

        fileInfo = fileInfoBuilder.build();

        try {
            dbLock.lock();
            return insertFileInfoRow(fileInfo, cloudStorageId, lastModTime, md5, sharedBy);
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Upserts the scinfo row matched by globalId: an existing row is updated in place and keeps
     * its _id, otherwise a new row is inserted. bl is 0 when the screen has text and 1 otherwise,
     * the value queryUnprocessedScreenInfos filters on. Text is then indexed and the thumbnail is
     * upserted with isUploaded and replaceIfTmbMatch both false; an empty video path becomes null.
     * Returns the scsel row id.
     */
    public final long insertFileInfoRow(ScreenInfoProto$FileInfo fileInfo, String cloudStorageId, long lastModTime,
                                        String md5, String sharedBy)
            throws ExecutionException, InterruptedException, InvalidProtocolBufferException {
        long docId;
        ContentValues values = new ContentValues();
        values.put("info", fileInfo.getScreenInfo().toByteArray());
        values.put("hh", fileInfo.getScreenInfo().getHash());
        values.put("ts", fileInfo.getTimestamp());
        values.put("bl", fileInfo.getScreenInfo().hasScreenText() ? 0 : 1);
        values.put("globalId", fileInfo.getGlobalDocid());
        Cursor cursor = getDatabase().query("scinfo", new String[]{"_id"},
                "globalId = ?", new String[]{fileInfo.getGlobalDocid()},
                null, null, null);
        docId = -1L;
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // If several rows share the globalId, only the first one returned is used.
                    docId = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (docId == -1L) {
            docId = getDatabase().insert("scinfo", null, values);
        } else {
            String whereClause = "_id=" + docId;
            getDatabase().update("scinfo", values, whereClause, null);
        }

        String videoPath = !fileInfo.getThumbnailInfo().getVideoPath().isEmpty()
                ? fileInfo.getThumbnailInfo().getVideoPath() : null;

        indexScreenText(docId, fileInfo.getScreenInfo());
        return upsertThumbnail(
                fileInfo.getThumbnailInfo(),
                docId,
                fileInfo.getGlobalDocid(),
                fileInfo.getThumbnailInfo().getSelectionInfo(),
                fileInfo.getNotesTitle().toByteArray(),
                fileInfo.getNotes(),
                lastModTime,
                md5,
                false,
                sharedBy,
                cloudStorageId,
                false,
                fileInfo.getEditsSerialized().toByteArray(),
                videoPath
        );
    }

    /**
     * Passes no selection arguments, so selection has to be complete SQL on its own.
     */
    public Cursor queryAllScreenInfosNoSearch(String selection, String[] projection) {
        return queryScreenInfos(selection, null, projection);
    }

    /**
     * Queries scsel under dbLock, newest ts first. A null projection becomes docid, tmb and ts. A
     * failed query is logged and null is passed on to copyAndCloseCursor.
     */
    public Cursor queryScreenInfos(String selection, String[] selectionArgs, String[] projection) {
        try {
            dbLock.lock();
            if (projection == null) {
                projection = new String[]{"docid", "tmb", "ts"};
            }

            Cursor cursor = null;
            try {
                cursor = this.getDatabase().query("scsel", projection, selection,
                        selectionArgs, null, null, "ts DESC");
            } catch (Exception e) {
                CrashLogger.logException(e, "vv", "Info caught", null);
            }

            return AppUtils.copyAndCloseCursor(cursor);
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Without search text it returns every scsel row and caches the result. With search text it
     * returns rows whose docid matches the full-text index, whose note title or text contains the
     * text, or that belong to a label whose tag starts with it, merged by UNION and sorted by ts
     * descending; searches are never cached. The cache key is the search text followed by the
     * joined projection, so no text with projection {_id} gives _id.
     */
    public Cursor queryAllScreenInfos(final String globalSearchText, String[] projection) {
        String globalString = "";
        if (globalSearchText != null) {
            globalString = globalSearchText;
        }

        String projectionString = projection == null ? "" : TextUtils.join(",", projection);
        String cursorString = globalString + projectionString;
        try {
            cacheLock.lock();
            // Checked before dbLock is taken, so a hit returns without touching the database.
            Cursor cursor = thumbnailCache.get(cursorString);
            if (cursor != null) {
                return AppUtils.toMemoryCursor(cursor);
            }
        } finally {
            cacheLock.unlock();
        }

        try {
            dbLock.lock();

            if (!globalString.isEmpty()) {
                // sqlEscapeString wraps the text in single quotes and doubles any quote inside it.
                String quotedGlobalText = DatabaseUtils.sqlEscapeString(globalString);

                String projectionWithTs;
                if (projection != null && projection.length != 0) {
                    projectionWithTs = TextUtils.join(",", projection);
                } else {
                    projectionWithTs = "*";
                }

                boolean dateFound = false;
                if (projection != null) {
                    String[] projection_ = projection;
                    int projectionIdx = 0;

                    while (true) {
                        if (projectionIdx >= projection_.length) {
                            break;
                        }

                        String projectionEntry = projection_[projectionIdx];
                        if (projectionEntry.equals("ts")) {
                            dateFound = true;
                            break;
                        }

                        ++projectionIdx;
                    }
                }

                // ts is needed for the ORDER BY of the union
                if (!projectionWithTs.equals("*") && !dateFound) {
                    projectionWithTs = projectionWithTs + ",ts";
                }

                String idQuery;
                if ((idQuery = queryIdsForSearch(globalString)) == null) {
                    idQuery = "";
                } else {
                    idQuery = " UNION SELECT " + projectionWithTs + " FROM scsel WHERE _id IN (" + idQuery + ") ";
                }

                // The surrounding quotes, every * and every % are removed for the LIKE clauses, so
                // cat* becomes 'cat*' after escaping and cat here. The result is written into the
                // SQL literal rather than bound.
                String ftsIdQuery = quotedGlobalText.replaceAll("^'|'$|\\*|%", "");
                String ftssearch = " UNION SELECT " + projectionWithTs + " FROM scsel WHERE noteTitleProto LIKE '%" +
                        ftsIdQuery + "%'  OR noteText LIKE '%" + ftsIdQuery + "%'";
                // Each entry becomes one MATCH argument: the quoted text, plus the same text with
                // spaces removed when it splits into more than one word, so big cat gives 'big
                // cat' and 'bigcat'.
                ArrayList<String> ftsIdList = new ArrayList<>();
                ftsIdList.add(quotedGlobalText);
                if (quotedGlobalText.length() > 1) {
                    String[] split = quotedGlobalText.split(" ");
                    if (split.length > 1) {
                        ftsIdList.add(TextUtils.join("", split));
                    }
                }

                StringBuilder ftsMatch = new StringBuilder();

                for (int i = 0; i < ftsIdList.size(); ++i) {
                    if (i != 0) {
                        ftsMatch.append(" UNION ");
                    }

                    ftsMatch.append("SELECT docid FROM FTSscinfo WHERE FTSscinfo MATCH ?");
                }

                // Full statement: SELECT columns FROM scsel WHERE docid IN (the MATCH subqueries)
                // UNION the LIKE select UNION the label select ORDER BY ts DESC; args bind only
                // the MATCH placeholders.
                String query = "SELECT " + projectionWithTs + " FROM scsel WHERE docid IN (" + ftsMatch.toString() + ") " +
                        ftssearch + idQuery + "ORDER BY ts DESC";
                String[] args = new String[ftsIdList.size()];

                for (int i = 0; i < ftsIdList.size(); ++i) {
                    args[i] = ftsIdList.get(i);
                }

                Cursor rawCursor;
                try {
                    rawCursor = this.getDatabase().rawQuery(query, args);
                } catch (Exception e) {
                    e.printStackTrace();
                    rawCursor = null;
                }

                return AppUtils.copyAndCloseCursor(rawCursor);
            }

            // only the unfiltered listing is cached
            Cursor rawCursor = queryAllScreenInfosNoSearch(null, projection);
            // A cursor is cached only when the query produced one; the cache keeps this instance
            // and the caller gets the toMemoryCursor result.
            Cursor cursor2 = AppUtils.copyAndCloseCursor(rawCursor);
            try {
                cacheLock.lock();
                if (cursor2 != null) {
                    thumbnailCache.put(cursorString, cursor2);
                }

                return AppUtils.toMemoryCursor(cursor2);
            } finally {
                cacheLock.unlock();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Drops the cached listing and asks CloudBackup to sync. Many write paths call it, some
     * several times in one operation, as cleanupOrphanRows does through deleteOrphanRows.
     */
    public final void notifyDataChanged() {
        invalidateCache();
        CloudBackup.requestSync(this.context.getApplicationContext());
    }

    public final void notifySelectionChanged(long id) {
        notifyUriChanged(String.valueOf(id));
    }

    /**
     * Notifies observers of SCREENSHOT_ID_URI followed by the id, with syncToNetwork false.
     */
    public final void notifyUriChanged(String id) {
        Uri uri = Uri.parse(DataContentProvider.SCREENSHOT_ID_URI + id);
        this.context.getContentResolver().notifyChange(uri, null, false);
    }

    /**
     * evictAll goes through entryRemoved, which closes the cached cursor.
     */
    public final void invalidateCache() {
        lastUpdateTime = System.currentTimeMillis();

        try {
            cacheLock.lock();
            thumbnailCache.evictAll();
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Deletes scinfo, FTSscinfo and alarms rows whose key no scsel docid references, then prunes
     * label lists, all under one dbLock hold. After releasing the lock it collects the thumbnail
     * filenames still in use and queues CleanupTask to delete the other payload files; a failure
     * in that part is logged.
     */
    public final void cleanupOrphanRows() {
        try {
            dbLock.lock();
            deleteOrphanRows("scinfo", "_id");
            deleteOrphanRows("FTSscinfo", "docid");
            deleteOrphanRows("alarms", "sid");
            cleanupLabelAssignments();
        } finally {
            releaseDatabase();
        }

        try {
            ArraySet<String> thumbnailFilenames = new ArraySet<>(0);
            collectThumbnailPaths(thumbnailFilenames);
            TaskRunner.executeOnLowPriority(new CleanupTask(context, thumbnailFilenames));
        } catch (Exception e) {
            CrashLogger.logException(e, "vv", "cleanup", null);
        }
    }

    /**
     * Deletes the rows of table whose column value is not an scsel docid, e.g. DELETE FROM alarms
     * WHERE sid NOT IN (SELECT docid FROM scsel). Table and column are joined into the SQL text,
     * and the callers here pass only fixed names.
     */
    public final void deleteOrphanRows(String table, String column) {
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ");
        builder.append(table);
        builder.append(" WHERE ");
        builder.append(column);
        builder.append(" NOT IN ");
        builder.append("(SELECT ").append("docid").append(" FROM ").append("scsel");
        String sql = builder.append(")").toString();
        getDatabase().execSQL(sql);
        notifyDataChanged();
    }

    /**
     * Adds the screen's recognized text to FTSscinfo at most once per docid, as plain text with
     * accents normalized. Screens without text are skipped. The numWithOCR preference goes up on
     * every call with text, before the existing-row check, so re-indexing a docid still counts: a
     * stored 4 becomes 5.
     */
    public final void indexScreenText(long docId, ScreenInfoOrBuilder screenInfo) throws ExecutionException, InterruptedException {
        if (screenInfo.hasScreenText()) {
            String numWithOCRKey = "numWithOCR";
            String retrievedValue = Preferences.getPref(context, numWithOCRKey);
            long finalValue = 0L;
            if (retrievedValue != null) {
                finalValue = Long.parseLong(retrievedValue);
            }

            ++finalValue;
            Preferences.setSharedPrefValue(context, numWithOCRKey, String.valueOf(finalValue), false, false);
            String colName = "docid";
            String[] projection = new String[]{colName};

            Cursor cursor = this.getDatabase().query("FTSscinfo", projection,
                    "docid = " + docId, null, null, null, null);
            boolean alreadyIndexed = false;
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(colName);

                    for (int i = 0; i < cursor.getCount(); ++i) {
                        cursor.moveToPosition(i);
                        if (cursor.getLong(index) == docId) {
                            alreadyIndexed = true;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            if (!alreadyIndexed) {
                ContentValues args = new ContentValues();
                String plain = AppUtils.normalizeAccents(RecognizedTextConverter.toPlainText(
                        ThumbnailRequest.decompressRecognizedText(screenInfo.getScreenText())));
                args.put("docid", docId);
                args.put("rt", plain);
                this.getDatabase().insert("FTSscinfo", null, args);
            }
        }
    }

    /**
     * Updates one scsel row under dbLock inside a transaction; with isUploaded it also marks the
     * row dirty in that transaction and, after it ends, clears the cache and requests a sync. An
     * exception inside the transaction rolls it back without being logged. Returns the count
     * update reported.
     */
    public int updateSelection(long id, ContentValues values, boolean isUploaded) {
        String whereClause = "_id = " + id;
        int count = 0;
        try {
            try {
                dbLock.lock();
                try {
                    getDatabase().beginTransaction();
                    count = getDatabase().update("scsel", values, whereClause, null);
                    if (isUploaded) {
                        markSelectionDirty(id);
                    }

                    getDatabase().setTransactionSuccessful();
                } catch (Exception e) {
                } finally {
                    getDatabase().endTransaction();
                }

                if (isUploaded) {
                    notifyDataChanged();
                }
            } catch (Exception e) {
                CrashLogger.logException(e, "vv", "Info caught", null);
            }
        } finally {
            releaseDatabase();
        }

        return count;
    }

    /**
     * Inserts or updates the alarms row whose _id is the reminder's notification id, storing the
     * selection id and the serialized reminder. An update returns the notification id only when
     * exactly one row changed, otherwise -1; an insert returns the new row id, or -1 when insert
     * fails. It does not take dbLock itself.
     */
    public final long upsertReminder(long selectionId, ScreenInfoProto$Reminder reminder, boolean markDirty) {
        String whereClause = "_id == " + reminder.getNotificationId();
        boolean exists = false;
        try (Cursor cursor = getDatabase().query("alarms", null, whereClause, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        values.put("_id", reminder.getNotificationId());
        values.put("sid", selectionId);
        values.put("ai", reminder.toByteArray());
        long result = -1L;
        if (exists) {
            try {
                try {
                    getDatabase().beginTransaction();
                    if (getDatabase().update("alarms", values, whereClause, null) == 1) {
                        result = reminder.getNotificationId();
                    }

                    // markAlarmDirty ignores -1, so an update that matched nothing is not marked.
                    if (markDirty) {
                        markAlarmDirty(result);
                    }

                    getDatabase().setTransactionSuccessful();
                } catch (Exception e) {
                    CrashLogger.logException(e, "vv", "Error updating alarm", null);
                } finally {
                    getDatabase().endTransaction();
                }
            } catch (Exception e) {
                CrashLogger.logException(e, "vv", "Error updating alarm", null);
            }
        } else {
            try {
                result = getDatabase().insert("alarms", null, values);
                if (markDirty) {
                    notifyDataChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads a serialized ScreenInfo from input, removes its original image and stores it with a
     * new selection. The hash comes from the message or, when that is empty, from the md5 of the
     * original image bytes. A button other than 0 and -1 names an existing scinfo row to attach
     * to; when that row is gone, orphan cleanup runs and -1 is returned.
     */
    public long insertScreenshot(InputStream input, ScreenInfoProto$SelectionInfo selectionInfo
            , long button, byte[] noteIcon, String noteText, float dpMultiplier, int scrollX,
                                 boolean isVideoOverlayStrip, String localImagePath)
            throws ExecutionException, InterruptedException, IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int bufferSize = 102400;
        byte[] inData = new byte[bufferSize];

        int size;
        // The whole stream is buffered in memory before parsing, reading up to 100 KiB at a time.
        while ((size = input.read(inData)) > -1) {
            outputStream.write(inData, 0, size);
        }

        inData = outputStream.toByteArray();


        ScreenInfoProto$ScreenInfo si = ScreenInfoProto$ScreenInfo.parseFrom(inData);

        ScreenInfoProto$ScreenInfo.Builder screenInfoBuilder = ScreenInfoProto$ScreenInfo.newBuilder(si);

        ScreenInfoProto$Image originalImage = screenInfoBuilder.getOriginalImage();
        screenInfoBuilder.clearOriginalImage();

        String hash = null;
        if (screenInfoBuilder.getHash().isEmpty()) {
            byte[] imageData = loadPayloadBytes(context, originalImage, 0, -1);
            if (imageData != null) {
                hash = AppUtils.md5Hex(imageData);
            }
        } else {
            hash = screenInfoBuilder.getHash();
        }

        long lastModTime = screenInfoBuilder.getTimeMillis();
        boolean isFastImporting = screenInfoBuilder.getIsFastImporting();
        // Generated up front but used only when a new scinfo row is created; an existing row keeps
        // its own globalId.
        String globalId = generatePayloadName(context);
        if (button != 0L && button != -1L) {
            Cursor cursor = queryScreenInfoById(button);

            try {
                if (cursor == null || cursor.getCount() == 0) {
                    // the referenced entry is gone
                    this.cleanupOrphanRows();
                    return -1L;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        } else {
            // findIdByHash gives -1 for an unseen hash, which makes insertScreenInfo insert a
            // fresh scinfo row.
            button = findIdByHash(hash);
        }

        try {
            dbLock.lock();
            return insertScreenInfo(selectionInfo, screenInfoBuilder, originalImage, hash, button, globalId,
                    noteIcon, noteText, dpMultiplier, scrollX, isVideoOverlayStrip, localImagePath);
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Writes or refreshes the scinfo row, indexes its text, crops the thumbnail and upserts the
     * scsel row. For docId -1 a row is inserted with globalId, ts and hash. For an existing row
     * its globalId and bl are read back first; a row missing from the lookup counts as bl 1, so
     * the update still runs. The thumbnail is upserted with isUploaded true and replaceIfTmbMatch
     * set to isVideoOverlayStrip.
     */
    public final long insertScreenInfo(ScreenInfoProto$SelectionInfo selectionInfo,
                                       ScreenInfoProto$ScreenInfo.Builder screenInfo,
                                       ScreenInfoProto$Image originalImage,
                                       String hash, long docId, String globalId, byte[] noteIcon,
                                       String noteText,
                                       float dpMultiplier, int scrollX,
                                       boolean isVideoOverlayStrip,
                                       String localImagePath)
            throws ExecutionException, InterruptedException, IOException {
        long id;
        android.os.Process.myTid();
        ContentValues values = new ContentValues();
        values.put("bl", screenInfo.getIsFastImporting() ? 1 : 0);
        values.put("info", screenInfo.build().toByteArray());
        if (docId == -1L) {
            values.put("globalId", globalId);
            values.put("ts", screenInfo.getTimeMillis());
            values.put("hh", hash);
            id = getDatabase().insert("scinfo", null, values);
        } else {
            long pendingOcr = 1L;
            Cursor cursor = this.queryScreenInfoById(docId);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int globalIdColumn = cursor.getColumnIndex("globalId");
                        globalId = cursor.getString(globalIdColumn);
                        pendingOcr = cursor.getLong(cursor.getColumnIndex("bl"));
                    }
                } finally {
                    cursor.close();
                }
            }

            // an entry that already has its text is not overwritten
            if (pendingOcr != 0L) {
                String whereClause = "_id=" + docId;
                getDatabase().update("scinfo", values, whereClause, null);
            }

            id = docId;
        }

        notifyDataChanged();
        this.indexScreenText(id, screenInfo);
        // The crop uses the JPEG quality preference, and the flag passed after it is true only
        // when scrollX is 0 and there is no local image path.
        ScreenInfoProto$ThumbnailInfo thumbnailInfo =
                AppUtils.updateCropInfo(context, originalImage, selectionInfo, dpMultiplier,
                selectionInfo.getTimestamp(),
                Preferences.getJpgQuality(context), scrollX == 0 && localImagePath == null, localImagePath);
        return upsertThumbnail(thumbnailInfo, id, globalId, selectionInfo,
                noteIcon, noteText, 0L, null,
                true, null, null,
                isVideoOverlayStrip, null, localImagePath);
    }

    /**
     * Finds the scsel row for this thumbnail or inserts one. Rows with the same docid are tried
     * newest first, and the first one that has no thumbnail, shows the same selection rect and
     * globalId, or meets replaceIfTmbMatch is updated through updateSelection; if none qualifies,
     * a new row is inserted. The row's globalId is the payload filename before its first dot, so
     * ab12.jpg gives ab12. Returns the row id.
     */
    public final long upsertThumbnail(ScreenInfoProto$ThumbnailInfo thumbnailInfo, long docId, String globalId,
                                      ScreenInfoProto$SelectionInfo selectionInfo,
                                      byte[] notesTitleProto, String notesText, long
                                              lastModTimeDown, String md5,
                                      boolean isUploaded,
                                      String sharedBy, String cloudStorageId, boolean replaceIfTmbMatch,
                                      byte[] edits, String videoPath) throws InvalidProtocolBufferException
            , ExecutionException, InterruptedException {
        ContentValues values = new ContentValues();
        values.put("tmb", thumbnailInfo.toByteArray());
        values.put("docid", docId);
        values.put("ts", selectionInfo.getTimestamp());
        if (notesTitleProto != null) {
            values.put("noteTitleProto", notesTitleProto);
        }

        if (md5 != null) {
            values.put("md5", md5);
        }

        if (sharedBy != null) {
            values.put("sharedBy", sharedBy);
        }

        if (cloudStorageId != null) {
            values.put("cloudStorageId", cloudStorageId);
        }

        values.put("noteText", notesText == null ? "" : notesText);
        values.put("globalDocId", globalId);
        if (videoPath != null && !videoPath.isEmpty()) {
            values.put("video", videoPath);
        }

        if (edits != null && edits.length > 0) {
            values.put("edits", edits);
        }

        String globalId2;
        String[] arr = thumbnailInfo.getImage().getPayloadFilename().split("\\.");
        if (arr.length > 0) {
            globalId2 = arr[0];
        } else {
            globalId2 = generatePayloadName(context);
        }

        values.put("globalId", globalId2);
        values.put("lmodTimeDown", lastModTimeDown);
        // Same packing as updateThumbnailMetadata; & binds tighter than |, so bottom is masked
        // before it is ORed in.
        long size = thumbnailInfo.getImage().getWidth() | (long) thumbnailInfo.getImage().getHeight() << 32;
        long rectLeft = selectionInfo.getRectOffsetInOriginalImage().getLeft();
        long rectTop = selectionInfo.getRectOffsetInOriginalImage().getTop();
        long rect = (selectionInfo.getRectOffsetInOriginalImage().getRight() & 65535L) << 16
                | ((rectTop & 65535L) << 32 | (rectLeft & 65535L) << 48)
                | selectionInfo.getRectOffsetInOriginalImage().getBottom() & 65535L;
        values.put("tmbsz", size);
        values.put("tmblt", rect);
        // Every upsert sets ltDirty to 1, and ltUploaded is 1 when isUploaded is false and 0 when
        // it is true.
        values.put("ltDirty", 1);
        values.put("ltUploaded", !isUploaded ? 1 : 0);

        // Only the lookup holds dbLock here; the insert below runs under whatever hold the caller
        // has, and insertScreenshot and insertFileInfo both take it before arriving here.
        Cursor cursor;
        try {
            dbLock.lock();
            String[] projection = new String[]{"_id", "tmb", "ts", "globalId"};
            String selection = "docid == " + docId;
            Cursor rawCursor;
            try {
                rawCursor = getDatabase().query("scsel", projection, selection, null, null, null,
                        "ts DESC");
            } catch (Exception e) {
                e.printStackTrace();
                rawCursor = null;
            }
            cursor = AppUtils.copyAndCloseCursor(rawCursor);
        } finally {
            releaseDatabase();
        }

        long rowId = 0L;
        boolean rowUpdated = false;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    for (int i = 0; i < cursor.getCount(); ++i) {
                        cursor.moveToPosition(i);
                        int idIndex = cursor.getColumnIndex("_id");
                        int thumbIndex = cursor.getColumnIndex("tmb");
                        int targetGlobalIdIndex = cursor.getColumnIndex("globalId");
                        long rowId2 = cursor.getLong(idIndex);
                        ScreenInfoProto$ThumbnailInfo thumnailInDB;
                        byte[] tmb;
                        // A blob that fails to parse throws out of the method after the finally
                        // block closes the cursor.
                        if (thumbIndex >= 0 && (tmb = cursor.getBlob(thumbIndex)) != null && tmb.length > 0) {
                            thumnailInDB = ScreenInfoProto$ThumbnailInfo.parseFrom(tmb);
                        } else {
                            thumnailInDB = null;
                        }

                        String targetGlobalId = cursor.getString(targetGlobalIdIndex);
                        boolean isThumbnailContentEqual = thumnailInDB != null
                                && thumnailInDB.getSelectionInfo().getRectOffsetInOriginalImage()
                                .equals(selectionInfo.getRectOffsetInOriginalImage())
                                && globalId2.equals(targetGlobalId);
                        // an existing row is replaced when it has no thumbnail or shows the same content
                        if (thumnailInDB != null && !(replaceIfTmbMatch || isThumbnailContentEqual)) {
                            continue;
                        }

                        updateSelection(rowId2, values, isUploaded);
                        rowUpdated = true;
                        rowId = rowId2;
                        break;
                    }
                }

            } finally {
                cursor.close();
            }
        }

        boolean insertNotification;
        // Notification depends on the path: an inserted row with isUploaded goes through
        // notifyDataChanged, which clears the cache and requests a sync, while other inserts and
        // all updates only clear the cache here. Inserts also notify the screenshot URI for id 0,
        // and every path notifies the row's own URI.
        if (!rowUpdated) {
            rowId = getDatabase().insert("scsel", null, values);
            if (isUploaded) {
                notifyDataChanged();
                insertNotification = false;
            } else {
                insertNotification = true;
            }

            context.getContentResolver()
                    .notifyChange(DataContentProvider.getScreenshotUri(0L), null, false);
        } else {
            insertNotification = true;
        }

        notifySelectionChanged(rowId);
        if (insertNotification) {
            this.invalidateCache();
        }

        return rowId;
    }

    /**
     * Returns the external payload folder when it is asked for and AppUtils finds one, otherwise
     * Clipvault under the internal files folder. A missing folder is created with mkdir, one level
     * only. It returns null when mkdir fails, or when the external folder was asked for, the SD
     * preference is off and the chosen folder does not exist yet.
     */
    public static File getPayloadDirectory(Context context, boolean isSaveInSdCard) {
        File payloadDirectory = AppUtils.getExternalStorageDir(context);
        File targetDir;
        if (!isSaveInSdCard || payloadDirectory == null) {
            payloadDirectory = new File(context.getFilesDir(), "Clipvault");

        }

        targetDir = payloadDirectory;
        if (!targetDir.exists()) {
            if (isSaveInSdCard && !Preferences.isSaveInSdCard(context)) {
                return null;
            }

            if (!targetDir.mkdir()) {
                return null;
            }
        }

        return targetDir;
    }

    /**
     * The cache subfolder of the external payload folder when the SD preference is on and that
     * folder is available, otherwise the app cache folder. The subfolder is not created here.
     */
    public static File getCacheDirectory(Context context) {
        boolean saveInSdCard = Preferences.isSaveInSdCard(context);
        if (saveInSdCard) {
            File targetDir = getPayloadDirectory(context, saveInSdCard);
            if (targetDir != null) {
                return new File(targetDir, "cache");
            }
        }

        return context.getCacheDir();
    }

    /**
     * Names take the form deviceId_millis_counter, for example a device id, then 1000, then 7
     * joined by underscores; the counter is read and incremented under fileLock.
     */
    public static String generatePayloadName(Context context) {
        try {
            fileLock.lock();
            return DeviceIdProvider.getDeviceId(context) + "_" + System.currentTimeMillis() + "_" +
                    nameCounter++;
        } finally {

            fileLock.unlock();
        }
    }

    /**
     * Names the payload by computeMd5 over the reader and the modification time, stores the name
     * and storage flag on the image and writes the file. With the .png extension a p goes before
     * it, giving the hash plus p.png, while any other extension is appended directly. If the SD
     * preference is on but no external storage exists, the preference is switched off for good
     * before writing.
     */
    public static void setImagePayload(Context context, ChunkedReader reader, ScreenInfoProto$Image.Builder
            imageBuilder, long lastModifiedMillis, boolean isCheckShouldSave) {
        String ofJpgQuality = AppUtils.getImageExtension(Preferences.getJpgQuality(context));
        String hasHQIcon = AppUtils.computeMd5(reader, String.valueOf(lastModifiedMillis));
        if (ofJpgQuality.equals(".png")) {
            hasHQIcon = hasHQIcon + "p";
        }
        hasHQIcon = hasHQIcon + ofJpgQuality;

        imageBuilder.setPayloadFilename(hasHQIcon);
        boolean saveToExternalStorage = Preferences.isSaveInSdCard(context);
        if (saveToExternalStorage && !AppUtils.hasExternalStorage(context)) {
            Preferences.setSaveInSdCard(context, false);
            saveToExternalStorage = false;
        }

        imageBuilder.setIsExternalStorage(saveToExternalStorage);
        writePayloadFile(context, hasHQIcon, saveToExternalStorage, reader, isCheckShouldSave);
    }

    /**
     * Same as writePayloadFile, using the current SD preference as the target.
     */
    public static void writePayloadFileDefault(Context context, String payloadFilename,
                                               ChunkedReader reader, boolean isCheckShouldSave) {
        writePayloadFile(context, payloadFilename, Preferences.isSaveInSdCard(context), reader,
                isCheckShouldSave);
    }

    /**
     * Writes reader's chunks to a new payload file only when no file of that name exists yet; an
     * existing file gets no write and no gallery copy. A write error is logged, and the gallery
     * copy is still attempted afterwards when isCheckShouldSave and the save-to-gallery preference
     * are both set.
     */
    public static void writePayloadFile(Context context, String payloadFilename,
                                        boolean isSaveInSdCard, ChunkedReader reader,
                                        boolean isCheckShouldSave) {
        File payloadDirectory = getPayloadDirectory(context, isSaveInSdCard);
        if (payloadDirectory != null) {
            File payloadFile = new File(payloadDirectory, payloadFilename);
            if (!payloadFile.exists()) {
                try {
                    if (payloadFile.createNewFile()) {
                        try (FileOutputStream fos = new FileOutputStream(payloadFile)) {
                            // execute starts the reader, getData yields chunks until it returns
                            // null, and onReset runs after the last chunk; saveFileToMediaStore
                            // then runs the same reader again from execute.
                            reader.execute();

                            byte[] buffer;
                            while ((buffer = reader.getData()) != null) {
                                fos.write(buffer);
                            }

                            reader.onReset();
                        }
                    }
                } catch (Exception e) {
                    CrashLogger.logException(e, FileHelper.getLogTag(), "payload", null);
                }

                if (isCheckShouldSave && Preferences.isSaveInGallery(context)) {
                    saveFileToMediaStore(context, payloadFile, reader);
                }

            }
        }
    }

    /**
     * Returns the named file in the chosen payload folder, or null when either the folder or the
     * file is missing.
     */
    public static File findPayloadFile(Context context, String payloadFilename,
                                       boolean isSaveInSdCard) {
        File payloadDirectory = getPayloadDirectory(context, isSaveInSdCard);
        if (payloadDirectory != null) {
            File payloadFile = new File(payloadDirectory, payloadFilename);
            if (payloadFile.exists()) {
                return payloadFile;
            }
        }

        return null;
    }

    /**
     * Inline payload bytes take priority over a payload file. A file is looked up by name in the
     * folder its storage flag selects and read through readUriBytes with offset and length passed
     * on. Returns null for a null image, an image with neither payload nor name, or a missing
     * file.
     */
    public static byte[] loadPayloadBytes(Context context, ScreenInfoProto$Image image, int offset, int
            length) {
        byte[] imageData = null;
        if (image != null) {
            if (image.getPayload().size() > 0) {
                imageData = image.getPayload().toByteArray();
            } else if (image.getPayloadFilename().length() > 0) {
                File file = findPayloadFile(context, image.getPayloadFilename(),
                        image.getIsExternalStorage());
                if (file != null) {
                    imageData = AppUtils.readUriBytes(context, Uri.fromFile(file), offset, length);
                }
            }

            return imageData;
        } else {
            return null;
        }
    }

    public static byte[] loadThumbnailBytes(Context context, ScreenInfoProto$ThumbnailInfo thumbnailInfo) {
        return loadThumbnailBytes(context, thumbnailInfo, 0, -1);
    }

    /**
     * A thumbnail with inline bytes is cut again from its entry's embedded screenshot when the
     * content provider still has one; otherwise, and for file-backed thumbnails, loadPayloadBytes
     * supplies the bytes. A null thumbnail gives null.
     */
    public static byte[] loadThumbnailBytes(Context context, ScreenInfoProto$ThumbnailInfo thumbnailInfo,
                                            int offset, int length) {
        if (thumbnailInfo != null && thumbnailInfo.getImage() != null) {
            if (thumbnailInfo.getImage().getPayload().size() > 0) {
                // legacy thumbnails are cut from the screenshot stored with the entry
                ScreenInfoProto$ScreenInfo screenInfo = DataContentProvider.getScreenInfo(
                        context.getContentResolver(), thumbnailInfo.getDocid());
                if (screenInfo != null && screenInfo.getScreenshotDEPRECATED() != null
                        && screenInfo.getScreenshotDEPRECATED().getPayload() != null
                        && screenInfo.getScreenshotDEPRECATED().getPayload().size() > 0) {
                    return cropImage(screenInfo.getScreenshotDEPRECATED(), thumbnailInfo);
                }
            }

            return loadPayloadBytes(context, thumbnailInfo.getImage(), offset, length);
        }

        return null;
    }

    /**
     * Gives the payload filename only for file-backed images; null images, inline payloads and
     * images without a name give null.
     */
    public static String getLocalPayloadFilename(ScreenInfoProto$Image image) {
        if (image == null) {
            return null;
        } else if (image.getPayload().size() > 0) {
            return null;
        } else if (image.getPayloadFilename().length() > 0) {
            return image.getPayloadFilename();
        } else {
            return null;
        }
    }

    /**
     * The gallery copy streams straight from the file through a FileChunkProvider.
     */
    public static void saveFileToGallery(Context context, File file) {
        saveFileToMediaStore(context, file, new FileChunkProvider(file));
    }

    public static void saveFilePathToGallery(Context context, String path) {
        File file = new File(path);
        saveFileToMediaStore(context, file, new FileChunkProvider(file));
    }

    /**
     * Copies a payload into the shared gallery, typed by extension: .mp4 as video/mp4, .png as
     * image/png, anything else as image/jpeg. On API 29 and above it inserts a MediaStore entry
     * under Movies or Pictures plus the app name and streams the reader into it. Below 29 it
     * writes into the screenshot folder when storage permission is granted and schedules a media
     * scan.
     */
    public static void saveFileToMediaStore(Context context, File file, ChunkedReader reader) {
        String type;
        if (file.getName().endsWith(".mp4")) {
            type = "video/mp4";
        } else {
            type = file.getName().endsWith(".png") ? "image/png" : "image/jpeg";
        }

        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_display_name", file.getName());
            values.put("mime_type", type);
            values.put("relative_path",
                    (type.equals("video/mp4") ?
                        Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) +
                            File.separator + context.getString(R.string.app_name));
            values.put("datetaken", System.currentTimeMillis());
            values.put("date_added", System.currentTimeMillis());

            Uri uri = resolver.insert(type.equals("video/mp4") ?
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            try {
                // requireNonNull turns a failed MediaStore insert into an exception that the catch
                // below logs.
                try (OutputStream out = resolver.openOutputStream(
                        Objects.requireNonNull(uri))) {
                    if (out != null) {
                        reader.execute();

                        byte[] data;
                        // An interrupt stops the copy between chunks, and the check after the try
                        // then deletes the entry.
                        while ((data = reader.getData()) != null && !Thread.currentThread().isInterrupted()) {
                            out.write(data);
                        }

                        reader.onReset();
                    }
                }
            } catch (Exception e) {
                CrashLogger.logException(e, getLogTag(),
                        "createImagePayloadFileAndSetPayload Q", null);
            }

            // an interrupted copy leaves an incomplete media entry behind
            if (Thread.currentThread().isInterrupted() && uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ignored) {
                }
            }

        } else {
            // A file that already lives in the screenshot folder would be its own destination, so
            // when the reader is ready the copy goes to a stitched_ name instead;
            // deleteUnusedFiles removes both names.
            File targetDir = AppUtils.getScreenshotDir(context);
            if (targetDir != null) {
                String name = file.getName();
                File destFile = new File(targetDir, name);
                if (destFile.equals(file) && reader.isReady()) {
                    String nameCopy = "stitched_" + name;
                    destFile = new File(targetDir, nameCopy);
                }

                try {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(context,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        Context appContext = context.getApplicationContext();
                        String absolutePath = destFile.getAbsolutePath();
                        MediaScanTarget target = new MediaScanTarget(handler, absolutePath, appContext);
                        // An existing destination is only rescanned. A newly created one is filled
                        // by copyFileAndNotify with target as its callback, unless it is the
                        // source itself, in which case it is rescanned.
                        if (!destFile.createNewFile()) {
                            postMediaScan(target.handler, target.path, target.appContext, type);
                        } else {
                            if (!destFile.equals(file)) {
                                copyFileAndNotify(context, reader, file, destFile, target);
                            } else {
                                postMediaScan(target.handler, target.path, target.appContext, type);
                            }
                        }
                    }
                } catch (IOException e) {
                    CrashLogger.logException(e, getLogTag(), "Creating file for gallery", null);
                }

            }
        }
    }

    /**
     * Deletes image files in one payload folder whose names are not in knownFilenames. For each
     * file it deletes, it also deletes the same name and the stitched_ name in the screenshot
     * folder and rescans each removed path. Files that are not images, are known, or fail to
     * delete are left, and so are their gallery copies.
     */
    public static void deleteUnusedFiles(Context context,
                                         boolean isSaveInSdCard, Set<String> knownFilenames) {
        File payloadDirectory = getPayloadDirectory(context, isSaveInSdCard);
        File[] files = payloadDirectory == null ? null : payloadDirectory.listFiles();
        if (files != null) {
            int fileCount = files.length;

            for (int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
                File file = files[fileIndex];
                file.getPath();
                String filename = file.getName();
                if (!AppUtils.isImagePath(filename) || knownFilenames.contains(filename) ||
                        !file.delete()) {
                    continue;
                }

                // also remove the copies saved to the gallery
                File galleryDir = AppUtils.getScreenshotDir(context);
                if (galleryDir != null) {
                    String[] prefixes = new String[]{"", "stitched_"};

                    for (int i = 0; i < prefixes.length; ++i) {
                        String prefix = prefixes[i];
                        File galleryFile = new File(galleryDir, prefix + filename);
                        if (galleryFile.delete()) {
                            String[] paths = new String[]{galleryFile.getAbsolutePath()};
                            MediaScannerConnection.scanFile(context, paths, null, FileHelper::onMediaScanCompleted);
                        }
                    }
                }
            }

        }
    }

    /**
     * Hands the path to AppUtils.insertImageInMediaStoreAsync; the type argument is not passed on.
     */
    public static void notifyMediaScan(String path, String type, Context context) {
        AppUtils.insertImageInMediaStoreAsync(context, path);
    }

    public static void onMediaScanCompleted(String path, Uri uri) {
    }

    /**
     * Runs notifyMediaScan on the handler's thread; saveFileToMediaStore builds that handler on
     * the main looper.
     */
    public static void postMediaScan(Handler handler, String path, Context context, String type) {
        handler.post(() -> notifyMediaScan(path, type, context));
    }

    /**
     * Returns the same vv tag that other log calls pass literally.
     */
    public static String getLogTag() {
        return "vv";
    }

    /**
     * Releases one hold of dbLock, and only when this thread holds it, so a finally block can call
     * it even if lock() never ran. Because every locking method pairs one lock() with one call
     * here, nested holds unwind back to the caller's own count.
     */
    public static void releaseDatabase() {
        if (dbLock.isHeldByCurrentThread()) {
            dbLock.unlock();
        }
    }

    public static void fillLabelAssignmentsUnused() {
    }

    /**
     * Decodes the full image, crops the selection rect and recompresses at quality 100. Right and
     * bottom are clamped to the bitmap, left and top are not. Example: rect (100,200)-(1200,2500)
     * on a 1080x2400 bitmap gives a 980x2200 crop.
     */
    public static byte[] cropImage(ScreenInfoProto$Image image,
                                   ThumbnailInfoOrBuilder thumbnailInfo) {
        byte[] payload = image.getPayload().toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(payload, 0, payload.length);
        ScreenInfoProto$Rect rectCrop = thumbnailInfo.getSelectionInfo().getRectOffsetInOriginalImage();

        int width = Math.min(rectCrop.getRight(), bitmap.getWidth()) - rectCrop.getLeft();
        int height = Math.min(rectCrop.getBottom(), bitmap.getHeight()) - rectCrop.getTop();
        Bitmap cropped = Bitmap.createBitmap(bitmap, rectCrop.getLeft(), rectCrop.getTop(), width, height);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AppUtils.compressBitmap(cropped, 100, output);
        return output.toByteArray();
    }

    /**
     * Sets ltDirty to ltUploaded plus one, so 0 becomes 1 and 1 becomes 2, then requests a sync;
     * id -1 is ignored.
     */
    public final void markAlarmDirty(long id) throws ExecutionException, InterruptedException {
        if (id == -1L) {
            return;
        }
        String sql = "UPDATE alarms SET ltDirty = ltUploaded + 1  WHERE _id = " + id;
        getDatabase().execSQL(sql);
        notifyDataChanged();
    }

    /**
     * Same dirty rule for one scsel row; it notifies the row's URI, and updateSelection requests
     * the sync after its transaction.
     */
    public final void markSelectionDirty(long id) throws ExecutionException, InterruptedException {
        String sql = "UPDATE scsel SET ltDirty = ltUploaded + 1  WHERE _id = " + id;
        getDatabase().execSQL(sql);
        notifySelectionChanged(id);
    }

    /**
     * Same dirty rule for the labels rows matched by whereClause, which is inserted into the SQL
     * as given.
     */
    public final void markLabelDirty(String whereClause) throws ExecutionException, InterruptedException {
        String sql = "UPDATE labels SET ltDirty = ltUploaded + 1  WHERE " + whereClause;
        getDatabase().execSQL(sql);
        notifyDataChanged();
    }

    /**
     * Joins the keys of values with a comma and space, so keys tag and ts give tag, ts; the order
     * is that of the ContentValues key set.
     */
    public final String joinColumnNames(ContentValues values) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = values.keySet().iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * One ? per entry, comma separated, so three values give ?, ?, ?; the count matches
     * joinColumnNames for the same values.
     */
    public final String buildPlaceholders(ContentValues values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            builder.append("?");
            if (i < values.size() - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * Inserts a label with ltUploaded 0 and, in the same transaction, deletes any labelsdel row
     * with the same tag. Returns the new _id, or -1 when the insert failed or never ran. An
     * exception rolls the transaction back without being logged.
     */
    public long createLabel(ContentValues values) {
        values.put("ltUploaded", 0);
        long id = -1L;
        try {
            dbLock.lock();
            try {
                String tag = values.getAsString("tag");
                try {
                    getDatabase().beginTransaction();
                    id = getDatabase().insert("labels", null, values);
                    getDatabase().delete("labelsdel", "tag = ?", new String[]{tag});
                    notifyDataChanged();
                    getDatabase().setTransactionSuccessful();
                } catch (Exception e) {
                } finally {
                    getDatabase().endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            releaseDatabase();
        }
        return id;
    }

    /**
     * Deletes the scsel rows listed by id, or every row except them when the type is
     * ITEMS_TO_BE_PRESERVED, optionally narrowed to rows matching the refinement search. The
     * globalId of each affected row is first copied into scseldel, so that insert has to run
     * before the delete. Example: ids 3 and 7, preserve, no refinement gives DELETE FROM scsel
     * WHERE (_id NOT IN (3,7)). Both statements share one transaction under dbLock.
     */
    public final void deleteSelections(ScreenInfoProto$DBEntryDeletionSpecificationList list) {
        android.os.Process.myTid();
        try {
            dbLock.lock();
            StringBuilder ids = new StringBuilder();
            for (DBEntrySpecificationOrBuilder entry : list.getEntryOrBuilderList()) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(entry.getRowId());
            }

            // the listed ids are either the rows to delete or the rows to keep
            String negation;
            if (list.getType() == ScreenInfoProto$DBEntryDeletionSpecificationList.DeletionType.ITEMS_TO_BE_PRESERVED) {
                negation = "NOT";
            } else {
                negation = "";
            }

            String filter = "";
            String idUnion;
            String likeUnion;
            ArrayList<String> filterArgs = new ArrayList<>();
            // The refinement narrows by the full-text index, note title or text LIKE, and label
            // tags. Its three bound values are reused by each statement separately, because each
            // statement carries the same MATCH and two LIKE placeholders.
            if (!list.getQuerySubsetRefinement().isEmpty()) {
                String stripped = list.getQuerySubsetRefinement().replaceAll("^'|'$|\\*|%", "");
                String labelIds = queryIdsForSearch(list.getQuerySubsetRefinement());
                idUnion = labelIds == null ? "" : " UNION SELECT docid FROM scsel WHERE _id IN (" + labelIds + ") ";
                likeUnion = " UNION SELECT docid FROM scsel WHERE noteTitleProto LIKE ?  OR noteText LIKE ?";
                filterArgs.add(list.getQuerySubsetRefinement());
                filterArgs.add("%" + stripped + "%");
                filterArgs.add("%" + stripped + "%");
            } else {
                likeUnion = "";
                idUnion = "";
            }

            String ftsQuery = " SELECT docid FROM FTSscinfo WHERE rt MATCH ?" + likeUnion + idUnion;
            Object[] bindArgs = filterArgs.toArray();
            if (!list.getQuerySubsetRefinement().isEmpty()) {
                filter = "docid IN (" + ftsQuery + ") AND ";
            }

            String deleteSql = "DELETE FROM scsel WHERE (" + filter + "_id " + negation + " IN (" + ids + "))";
            String recordSql = "INSERT INTO scseldel (globalId) SELECT globalId FROM scsel WHERE (" + filter
                    + "_id " + negation + " IN (" + ids + "))";
            try {
                getDatabase().beginTransaction();
                getDatabase().execSQL(recordSql, bindArgs);
                getDatabase().execSQL(deleteSql, bindArgs);
                notifyDataChanged();
                getDatabase().setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                getDatabase().endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Returns the scinfo _id values for the hash, newest _id first.
     */
    public final Cursor queryScreenInfoByHash(String hash) {
        try {
            dbLock.lock();
            String[] projection = {"_id"};
            Cursor cursor;
            try {
                cursor = getDatabase().query("scinfo", projection, "hh == ?", new String[]{hash},
                        null, null, "_id DESC");
            } catch (Exception e) {
                e.printStackTrace();
                cursor = null;
            }
            return AppUtils.copyAndCloseCursor(cursor);
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Returns scinfo rows with nonzero bl: all of them for id -1, otherwise only the one row.
     * Unlike the other queries here it neither takes dbLock nor copies the cursor, so the caller
     * closes it.
     */
    public final Cursor queryUnprocessedScreenInfos(long id) {
        String sql = "SELECT _id,bl,ts FROM scinfo WHERE bl != 0 "
                + (id == -1L ? "" : "AND _id == " + id);
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    /**
     * Returns the newest scinfo _id with this hash, or -1 for a null or empty hash or when nothing
     * matches.
     */
    public final long findIdByHash(String hash) {
        if (hash != null && !hash.isEmpty()) {
            try {
                dbLock.lock();
                Cursor cursor = queryScreenInfoByHash(hash);
                if (cursor == null || cursor.getCount() == 0) {
                    return -1L;
                }
                cursor.moveToFirst();
                return cursor.getLong(cursor.getColumnIndex("_id"));
            } finally {
                releaseDatabase();
            }
        }
        return -1L;
    }

    /**
     * Reads info, hh, globalId and bl of one scinfo row, the columns insertScreenshot and
     * insertScreenInfo need.
     */
    public Cursor queryScreenInfoById(long id) {
        try {
            dbLock.lock();
            String[] projection = {"info", "hh", "globalId", "bl"};
            String[] selectionArgs = {String.valueOf(id)};
            Cursor cursor = null;
            try {
                cursor = getDatabase().query("scinfo", projection, "_id = ?", selectionArgs, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return AppUtils.copyAndCloseCursor(cursor);
        } finally {
            releaseDatabase();
        }
    }
}
