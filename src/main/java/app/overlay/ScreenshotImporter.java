/*
 * Imports screenshots into the app's data store on a background task and reports the run to weakly
 * held Callbacks. Each importer keeps its listener list, importing, paused and cancelled flags,
 * progress and imported-id set under one reentrant lock. Its stateChanged condition wakes a paused
 * import loop. startImport notifies onStart and launches an ImportTask. The task either replays
 * stored backlog entries through a ThumbnailRequest, or gathers MediaStore screenshots newer than
 * the last inspected date (or given uris) and handles them one by one. It marks each one imported
 * and keeps the ids and the latest date in shared preferences. Progress, cancel and completion fan
 * out through forEachListener, and ListenerCallbacks adapts them to an ImportListener.
 */
package app.overlay;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.ScreenInfoProto$FileAdditionalInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$ThumbnailInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenshotImporter {
   /**
    * Two instances with separate state. The static startImport uses primary.
    */
   public static final ScreenshotImporter primary = new ScreenshotImporter();
   public static final ScreenshotImporter secondary = new ScreenshotImporter();
   /**
    * Weak references, pruned of cleared ones after each add and each dispatch. They are read and
    * changed only under lock.
    */
   public final List<WeakReference<Callbacks>> listeners = new ArrayList<>();
   /**
    * Set by startImport, and cleared by clearImporting, cancelImport and onPostExecute.
    */
   public boolean importing = false;
   /**
    * Set back to false when a task finishes through onPostExecute. onCancelled leaves it
    * unchanged.
    */
   public final AtomicBoolean busy = new AtomicBoolean();
   /**
    * Holds MediaStore row ids as strings, or file paths for items without a row id. A scan reloads
    * it from preferences, and markImported appends to it and saves it.
    */
   public final Set<String> importedIds = new ArraySet<>(0);
   /**
    * Reentrant because methods that hold it call others that take it again: setPaused calls
    * forEachListener, cancelImport calls clearImporting, and forEachListener calls pruneListeners.
    */
   public final Lock lock = new ReentrantLock();
   public boolean paused = false;
   public boolean cancelled = false;
   /**
    * Signalled whenever paused or cancelled changes. The import loop waits on it while paused and
    * not cancelled.
    */
   public Condition stateChanged = lock.newCondition();
   /**
    * Last percent delivered by a two-value progress update.
    */
   public int progress = 0;
   /**
    * Held for the whole body of processInBackground, so tasks on one importer do their work one at
    * a time and a second task blocks until the first ends.
    */
   public final Lock importLock = new ReentrantLock();

   public static void dispatchTo(ScreenshotImporter importer, RendererAction action) {
      importer.forEachListener(action);
   }

   public static String tag() {
      return "xv";
   }

   /**
    * Duplicates are found by equals against live referents. On a duplicate the method returns
    * without adding and without pruning.
    */
   public void addListener(WeakReference<Callbacks> listener) {
      try {
         lock.lock();
         for (WeakReference<Callbacks> existing : listeners) {
            if (existing.get() != null && existing.get().equals(listener.get())) {
               // Already registered.
               return;
            }
         }
         listeners.add(listener);
         pruneListeners();
      } finally {
         lock.unlock();
      }
   }

   /**
    * onStart reaches listeners before the task exists. The task runs in import mode
    * (consumeBacklog false), and a null uris list makes it scan MediaStore.
    */
   public ImportTask startImport(Context context, List<Uri> uris, Point size) {
      try {
         lock.lock();
         importing = true;
         forEachListener(Callbacks::onStart);
      } finally {
         lock.unlock();
      }
      // Only the application context reaches the task, which itself keeps it weakly.
      ImportTask task = new ImportTask(context.getApplicationContext(), this, false, uris, size, true);
      TaskRunner.executeOnHighPriority(task);
      return task;
   }

   /**
    * Starts the MediaStore screenshot import on the primary importer for a screen that follows
    * this one run (the install screen). The importer holds callbacks weakly, so the adapter that
    * turns them into ImportListener calls is kept by the task.
    */
   public static ImportTask startImport(Activity activity, WeakReference<ImportListener> listener) {
      // Stays 0 by 0 when no WindowManager is returned, and that size is still passed on to the
      // recognizer.
      Point size = new Point();
      WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
      if (wm != null) {
         AppUtils.getRealMetrics(wm, size);
      }
      ListenerCallbacks adapter = new ListenerCallbacks(listener);
      // Registered before the run starts so it receives onStart. At that moment adapter.task is
      // still null, so the listener gets onStart(0, 0).
      primary.addListener(new WeakReference<>(adapter));
      ImportTask task = primary.startImport(activity, null, size);
      // Links both ways: the adapter reads the task's counts, and the task's strong reference
      // keeps the weakly registered adapter alive for the run.
      adapter.task = task;
      task.listenerCallbacks = adapter;
      return task;
   }

   public final boolean isImported(String path, long rowId) {
      try {
         lock.lock();
         // Checks both forms an item can be stored under, its row id string and its path.
         return importedIds.contains(String.valueOf(rowId)) || importedIds.contains(path);
      } finally {
         lock.unlock();
      }
   }

   public final void markImported(Context context, String id) {
      try {
         lock.lock();
         // Each call rewrites the whole joined set. apply() writes it without waiting for the
         // write to finish.
         SharedPreferences.Editor editor = context.getSharedPreferences("importedPrefs", Context.MODE_PRIVATE).edit();
         importedIds.add(id);
         // The "|" separator matches the "[|]" pattern used to split it again when a scan loads
         // the ids.
         editor.putString("importedOnesJoinedStr", TextUtils.join("|", importedIds));
         editor.apply();
      } finally {
         lock.unlock();
      }
   }

   /**
    * Runs action on each live listener in registration order while holding the lock, then drops
    * cleared references.
    */
   public final void forEachListener(RendererAction action) {
      try {
         lock.lock();
         for (WeakReference<Callbacks> reference : listeners) {
            Callbacks callbacks = reference.get();
            if (callbacks != null) {
               action.apply(callbacks);
            }
         }
         pruneListeners();
      } finally {
         lock.unlock();
      }
   }

   /**
    * Sets the flag and wakes the loop. Listeners get onEnd when pausing and onCancel when
    * resuming.
    */
   public void setPaused(boolean paused) {
      try {
         lock.lock();
         this.paused = paused;
         // signal wakes one waiter, the import loop, which then re-checks paused and cancelled.
         stateChanged.signal();
         forEachListener(callbacks -> {
            if (paused) {
               callbacks.onEnd();
            } else {
               callbacks.onCancel();
            }
         });
      } finally {
         lock.unlock();
      }
   }

   public final void pruneListeners() {
      try {
         lock.lock();
         Iterator<WeakReference<Callbacks>> iterator = listeners.iterator();
         while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
               iterator.remove();
            }
         }
      } finally {
         lock.unlock();
      }
   }

   public final void clearImporting() {
      try {
         lock.lock();
         importing = false;
      } finally {
         lock.unlock();
      }
   }

   /**
    * The waking loop sees cancelled and cancels the task. The flag stays set until the next
    * ImportTask constructor clears it.
    */
   public void cancelImport() {
      try {
         lock.lock();
         cancelled = true;
         stateChanged.signal();
         clearImporting();
      } finally {
         lock.unlock();
      }
   }

   /**
    * Progress values are Integers: a percent and a time estimate in milliseconds, which
    * onProgressUpdate forwards only as a pair.
    */
   public static final class ImportTask extends BackgroundTask<Void, Integer, Void> {
      /**
       * Replaced by a new ThumbnailRequest on each pass of processInBackground.
       */
      public ThumbnailRequest recognizer = null;
      public final List<Uri> uris = new ArrayList<>();
      /**
       * Queue size of the current import pass, read by ListenerCallbacks.
       */
      public int total = 0;
      /**
       * Counts only items that got through recognition and export without an exception.
       */
      public int processed = 0;
      public final WeakReference<ScreenshotImporter> importerRef;
      public final WeakReference<Context> contextRef;
      public final Point size;
      /**
       * Chooses the mode: true replays backlog entries, false imports screenshots.
       */
      public final boolean consumeBacklog;
      public final boolean keepFiles;
      public final ThumbnailRequest.ScreenshotListener recognizerCallback;
      /**
       * Set by a screen that stops this run; the import loop then cancels like on cancelImport.
       */
      public volatile boolean cancelRequested = false;
      /**
       * The ImportListener adapter of startImport(Activity, WeakReference), kept alive with the task.
       */
      public Callbacks listenerCallbacks = null;

      public ImportTask(Context context, ScreenshotImporter importer, boolean consumeBacklog, List<Uri> uris, Point size, boolean keepFiles) {
         importerRef = new WeakReference<>(importer);
         try {
            importer.lock.lock();
            // Clears a previous cancel, so a task started after cancelImport does not stop at its
            // first item.
            importer.cancelled = false;
            importer.stateChanged.signal();
         } finally {
            importer.lock.unlock();
         }
         contextRef = new WeakReference<>(context.getApplicationContext());
         this.size = size;
         this.consumeBacklog = consumeBacklog;
         this.keepFiles = keepFiles;
         if (uris != null) {
            this.uris.addAll(uris);
         }
         // Attached to every recognizer the task creates. onDocIdChanged dispatches through the
         // importer's listeners, and the other events do no work here.
         recognizerCallback = new ThumbnailRequest.ScreenshotListener() {
            public void reportProcessed(Callbacks callbacks) {
               int processedCount = ImportTask.this.processed;
            }

            @Override
            public void onDocIdChanged(long docId) {
               ScreenshotImporter currentImporter = ImportTask.this.importerRef.get();
               if (currentImporter != null) {
                  ScreenshotImporter.dispatchTo(currentImporter, this::reportProcessed);
               }
            }

            @Override
            public void onProcessingStart() {
               ScreenshotImporter.tag();
            }

            @Override
            public void onReset() {
               ScreenshotImporter.tag();
            }

            @Override
            public void onTextUpdated(ScreenInfoProto$RecognizedText text) {
            }

            @Override
            public void onRectanglesUpdated(Vector<ThumbnailRequest.CropRect> regions, RecentItem item, boolean changed) {
            }

            @Override
            public void onScreenshotUpdated(RecentItem item, Rect rect, ScreenInfoProto$FileAdditionalInfo info) {
            }
         };
      }

      public static void onBacklogEntryProcessed(DataContentProvider.BacklogEntry[] entries, int count, Callbacks callbacks) {
         int length = entries.length;
      }

      @Override
      public Void processInBackground(Void... params) {
         // Does nothing when the importer or the context has been collected.
         ScreenshotImporter importer = importerRef.get();
         if (importer != null) {
            try {
               importer.importLock.lock();
               System.currentTimeMillis();
               Context context = contextRef.get();
               if (context != null) {
                  try {
                     // Loaded before the first pass. In import mode it is an empty array, so the
                     // do-while below runs exactly once.
                     DataContentProvider.BacklogEntry[] entries = loadBacklog(context);
                     do {
                        reserveMemory();
                        (recognizer = new ThumbnailRequest(context, size.x, size.y)).addListener(null, recognizerCallback);
                        android.os.Process.setThreadPriority(1);
                        System.currentTimeMillis();
                        if (consumeBacklog) {
                           // A false result, from an unready recognizer or a failed restore, ends
                           // the passes at once.
                           if (!processBacklog(context, entries)) {
                              break;
                           }
                        } else {
                           importNewScreenshots(context.getApplicationContext());
                        }
                        System.currentTimeMillis();
                        // Backlog mode repeats while the reloaded backlog is non-empty and the
                        // task is not cancelled.
                        entries = loadBacklog(context);
                     } while (!isCancelled() && consumeBacklog && entries.length > 0);
                  } catch (InterruptedException e) {
                     // Interrupted: stop quietly.
                  } catch (Exception e) {
                     CrashLogger.logException(e, "xv", "Importer or Backlog mConsumeBackLog = " + consumeBacklog, null);
                  }
               }
            } finally {
               importer.importLock.unlock();
            }
         }
         return null;
      }

      /**
       * First maps each entry's doc id to its first selection row, then restores and exports each
       * mapped entry. Returns false when the recognizer is not ready or any restore fails, and
       * true otherwise.
       */
      public boolean processBacklog(Context context, DataContentProvider.BacklogEntry[] entries) {
         if (!OcrHelper.isRecognizerReady(ThumbnailRequest.getAppContext())) {
            return false;
         }
         int length = entries.length;
         // Doc id to the first selection row id found for it. Later rows for the same doc are
         // ignored.
         HashMap<Long, Long> rowSelIdByDocId = new HashMap<>();
         for (DataContentProvider.BacklogEntry entry : entries) {
            long[] rowSelIds = null;
            if (entry != null) {
               reserveMemory();
               ContentResolver contentResolver = context.getContentResolver();
               // The entry id is passed as the provider's selection string.
               try (Cursor cursor = contentResolver.query(DataContentProvider.SELECTION_DOC_ID_URI, null, String.valueOf(entry.id), null, null)) {
                  if (cursor != null) {
                     rowSelIds = new long[cursor.getCount()];
                     for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        rowSelIds[i] = cursor.getLong(cursor.getColumnIndex("_id"));
                     }
                  }
               }
               // Entries without a selection row get no mapping and are skipped in the second
               // pass.
               if (rowSelIds != null && rowSelIds.length > 0) {
                  rowSelIdByDocId.put(entry.id, rowSelIds[0]);
               }
            }
         }

         boolean failed = false;
         for (DataContentProvider.BacklogEntry entry : entries) {
            if (entry != null) {
               Long rowSelId = rowSelIdByDocId.get(entry.id);
               if (rowSelId != null) {
                  // An entry whose thumbnail info or screen info cannot be read is skipped without
                  // counting as a failure.
                  ScreenInfoProto$ThumbnailInfo thumbnailInfo = DataContentProvider.getThumbnailInfoById(context.getContentResolver(), rowSelId);
                  if (thumbnailInfo == null) {
                     continue;
                  }
                  ScreenInfoProto$ScreenInfo screenInfo;
                  try (Cursor cursor = context.getContentResolver()
                        .query(DataContentProvider.BY_DOC_ID_URI, null, String.valueOf(thumbnailInfo.getDocid()), null, null)) {
                     screenInfo = cursor != null ? FileHelper.screenInfoFromCursor(cursor) : null;
                  }
                  if (screenInfo == null) {
                     continue;
                  }
                  reserveMemory();
                  try {
                     // A failed restore marks the pass as failed but processing still continues
                     // with the other entries.
                     if (!recognizer.restoreFromSavedInfo(screenInfo, thumbnailInfo, true, false, thumbnailInfo.getSelectionInfo().getTimestamp())) {
                        failed = true;
                     }
                     // The thumbnail info is read again before export, so a row removed meanwhile
                     // is not exported. notifyChange lets observers of that screenshot uri
                     // refresh.
                     if (DataContentProvider.getThumbnailInfoById(context.getContentResolver(), rowSelId) != null) {
                        recognizer.exportCrop(null, true, 1);
                        Uri selectionUri = DataContentProvider.getScreenshotUri(rowSelId);
                        context.getContentResolver().notifyChange(selectionUri, null, false);
                     }
                  } catch (Exception e) {
                     // An exception is logged per entry and does not mark the pass as failed.
                     CrashLogger.logException(e, "xv", "backlog one image", null);
                  }
                  ScreenshotImporter importer = importerRef.get();
                  if (importer != null) {
                     // Listeners are told after every entry that got this far, whether its restore
                     // worked or not.
                     importer.forEachListener(callbacks -> onBacklogEntryProcessed(entries, length, callbacks));
                  }
                  continue;
               }
            }
         }
         return !failed;
      }

      /**
       * Builds a queue, either from a MediaStore scan (when no uris were given) or from the given
       * uris. It then handles each item in order, honouring pause and cancel between items, and
       * saves the newest date_added seen.
       */
      public void importNewScreenshots(Context context) throws InterruptedException {
         ArrayList<ImportItem> items = new ArrayList<>();
         // Largest date_added seen, in milliseconds. It stays 0 when nothing is scanned, and then
         // lastDateInspected is left unchanged.
         long[] latestDateAdded = new long[1];
         int size = uris.size();
         if (size == 0) {
            ScreenshotImporter importer = importerRef.get();
            if (importer != null) {
               try {
                  importer.lock.lock();
                  // Merges both stored forms of the imported set, the older string set and the
                  // "|"-joined string.
                  SharedPreferences prefs = context.getSharedPreferences("importedPrefs", Context.MODE_PRIVATE);
                  ArraySet<String> legacyImported = new ArraySet<>(0);
                  if (prefs.contains("importedOnes")) {
                     legacyImported.addAll(prefs.getStringSet("importedOnes", new ArraySet<>(0)));
                  }
                  String[] joinedIds = TextUtils.split(prefs.getString("importedOnesJoinedStr", ""), "[|]");
                  importer.importedIds.addAll(Arrays.asList(joinedIds));
                  importer.importedIds.addAll(legacyImported);
                  importer.importedIds.size();
               } finally {
                  importer.lock.unlock();
               }
               items = new ArrayList<>();
               long lastDateInspected;
               try {
                  importer.lock.lock();
                  // In milliseconds. The default 0 lets the query take every screenshot.
                  lastDateInspected = context.getSharedPreferences("importedPrefs", Context.MODE_PRIVATE).getLong("lastDateInspected", 0L);
               } finally {
                  importer.lock.unlock();
               }
               Cursor cursor;
               // Without read permission there is no cursor: the queue stays empty and no
               // analytics event is logged.
               if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                  cursor = null;
               } else {
                  ContentResolver contentResolver = context.getContentResolver();
                  String[] projection = {"_id", "title", "_data", "mime_type", "date_added", "_size"};
                  try {
                     // MediaStore date_added is in seconds, so 25000 ms becomes "25". The query
                     // keeps titles starting with Screenshot added strictly after that time,
                     // newest first.
                     String[] selectionArgs = {"Screenshot%", String.valueOf(lastDateInspected / 1000L)};
                     cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                           "title LIKE ? AND date_added > ?", selectionArgs, "date_added DESC");
                  } catch (SecurityException e) {
                     // A SecurityException is logged and handled like missing permission.
                     CrashLogger.logException(e, "xv", "Imp caught", null);
                     e.getMessage();
                     cursor = null;
                  }
               }
               if (cursor != null) {
                  try {
                     int titleColumn = cursor.getColumnIndex("title");
                     int dataColumn = cursor.getColumnIndex("_data");
                     int dateAddedColumn = cursor.getColumnIndex("date_added");
                     int idColumn = cursor.getColumnIndex("_id");
                     boolean waitForRecent = AppUtils.isServiceRunning(context);
                     for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        String title = cursor.getString(titleColumn);
                        if (title.contains("Screenshot")) {
                           String path = cursor.getString(dataColumn);
                           if (path != null) {
                              // Seconds to milliseconds, for example 42 becomes 42000.
                              long dateAdded = cursor.getLong(dateAddedColumn) * 1000L;
                              // Tracked before the imported check, so lastDateInspected also moves
                              // past rows already imported.
                              latestDateAdded[0] = Math.max(latestDateAdded[0], dateAdded);
                              long rowId;
                              if (idColumn == -1) {
                                 // Without an _id column the row id is -1, and the item is later
                                 // marked by its path.
                                 rowId = -1L;
                              } else {
                                 rowId = cursor.getLong(idColumn);
                              }
                              boolean imported = importer.isImported(path, rowId);
                              // Clamps a future date to now, so the age computed below is never
                              // negative.
                              if (dateAdded > System.currentTimeMillis()) {
                                 dateAdded = System.currentTimeMillis();
                              }
                              if (waitForRecent) {
                                 // Give a very recent screenshot time to be handled elsewhere, then check again.
                                 long age = System.currentTimeMillis() - dateAdded;
                                 // For example, a screenshot 3000 ms old makes the scan sleep the
                                 // full 10000 ms before the second check.
                                 if (!imported && age < 10000L) {
                                    SystemClock.sleep(10000L);
                                 }
                                 imported = importer.isImported(path, rowId);
                              }
                              if (!imported) {
                                 cursor.getInt(dateAddedColumn);
                                 System.currentTimeMillis();
                                 try {
                                    ImportItem item = new ImportItem();
                                    item.uri = Uri.fromFile(new File(path));
                                    item.timestamp = dateAdded;
                                    item.rowId = rowId;
                                    items.add(item);
                                 } catch (Exception e) {
                                    // A row whose item cannot be built is logged with its path and
                                    // left out of the queue.
                                    CrashLogger.logException(e, "xv", "import path = '" + path + "'", null);
                                 }
                              }
                           }
                        }
                     }
                  } finally {
                     cursor.close();
                  }
                  int found = items.size();
                  Analytics.logLegacyScreenshots(context, found);
                  // The event name is chosen by the thresholds 0, under 10, under 50, under 100
                  // and otherwise. For example, 37 found gives the third name.
                  Analytics.log(context,
                        found == 0 ? "had0scInstal"
                        : found < 10 ? "hadm0scInstal"
                        : found < 50 ? "hadm10scInstal" : found < 100 ? "hadm100scInstal" : "hadm500scInstal", null);
               }
            }
         } else if (contextRef.get() != null) {
            // Given uris are stamped with the current time. rowId stays at its default 0, so after
            // import each is marked under "0" and not by path.
            for (Uri uri : uris) {
               long currentTimeMillis = System.currentTimeMillis();
               ImportItem item = new ImportItem();
               item.uri = uri;
               item.timestamp = currentTimeMillis;
               items.add(item);
            }
         }
         List<ImportItem> queue = items;
         ScreenshotImporter importer = importerRef.get();
         // When the importer is gone nothing is processed and no state is saved.
         if (importer == null) {
            return;
         }
         System.currentTimeMillis();
         total = queue.size();
         int done = 0;
         int index = 0;
         int retries = 0;
         long lastStart = 0L;
         while (index < queue.size()) {
            // Last item's duration times the items left, for example 500 ms with 4 left gives
            // 2000. It is 0 before the first item.
            int estimatedRemaining = lastStart == 0L ? 0 : (int) ((SystemClock.elapsedRealtime() - lastStart) * (queue.size() - index));
            int nextDone = done + 1;
            // Percent of passes done, for example 3 of 12 gives 25. An empty queue never reaches
            // this line, so it never divides by zero.
            publishProgress(done * 100 / queue.size(), estimatedRemaining);
            try {
               importer.lock.lock();
               // await releases the lock while waiting. An interrupt ends the import through
               // processInBackground's InterruptedException handler.
               while (!importer.cancelled && importer.paused) {
                  importer.stateChanged.await();
               }
            } finally {
               importer.lock.unlock();
            }
            boolean cancelled;
            try {
               importer.lock.lock();
               cancelled = importer.cancelled;
            } finally {
               importer.lock.unlock();
            }
            // Returning here skips saving lastDateInspected and the final progress, unlike the
            // isCancelled break below, which falls through to them.
            if (cancelled || cancelRequested) {
               cancel(true);
               return;
            }
            ImportItem item = queue.get(index);
            if (isCancelled()) {
               break;
            }
            lastStart = SystemClock.elapsedRealtime();
            reserveMemory();
            Runtime.getRuntime().maxMemory();
            try {
               // An item that cannot be read fails here (the handler below would save it as a
               // blank page), so it is retried, then skipped without being counted.
               try (java.io.InputStream readable = context.getContentResolver().openInputStream(item.uri)) {
               }
               recognizer.executeDirectly = true;
               recognizer.onHandleScreenshotWithPreviouslyComputedRectangles(item.uri, item.timestamp, !keepFiles, false, null);
               recognizer.exportCrop(null, true, 1);
               // Reached only when recognition and export did not throw.
               processed++;
               // When the context is collected the loop stops before this item is marked imported.
               if (contextRef.get() == null) {
                  break;
               }
               // Marked by row id when the scan found one, otherwise by file path.
               if (item.rowId != -1L) {
                  importer.markImported(context, String.valueOf(item.rowId));
               } else {
                  importer.markImported(context, item.uri.getPath());
               }
            } catch (Exception e) {
               // Retry the same item a limited number of times before reporting.
               if (retries < 10) {
                  // retries is not reset per item, so at most ten retries happen in the whole run.
                  // index-- together with the index++ below repeats the same item after 100 ms.
                  retries++;
                  SystemClock.sleep(100L);
                  index--;
               } else {
                  // Once the retries are used up, the failure is logged with the queue size and
                  // pass count, and the item is skipped.
                  ArrayMap<String, String> details = new ArrayMap<>();
                  details.put("Number of screenshots", String.valueOf(queue.size()));
                  details.put("Processed", String.valueOf(nextDone));
                  CrashLogger.logException(e, "xv", "importScreenshots", details);
               }
            }
            index++;
            // Advances on every pass, retries included, so the percent counts attempts.
            done = nextDone;
         }
         long latest = latestDateAdded[0];
         // Passed in seconds, matching MediaStore's date_added unit.
         DataContentProvider.updateProcessingState(context.getApplicationContext(), latest / 1000L);
         try {
            importer.lock.lock();
            SharedPreferences.Editor editor = context.getSharedPreferences("importedPrefs", Context.MODE_PRIVATE).edit();
            if (latest > 0L) {
               editor.putLong("lastDateInspected", latest);
            }
            editor.apply();
         } finally {
            importer.lock.unlock();
         }
         // Only one value is passed, so onProgressUpdate, which acts only on pairs, neither stores
         // nor forwards it.
         publishProgress(100);
         System.currentTimeMillis();
      }

      @Override
      public void onCancelled() {
         super.onCancelled();
         ScreenshotImporter importer = importerRef.get();
         if (importer != null) {
            if (!consumeBacklog) {
               importer.forEachListener(Callbacks::onFinished);
            }
            importer.clearImporting();
         }
      }

      @Override
      public void onPostExecute(Void result) {
         super.onPostExecute(result);
         ScreenshotImporter importer = importerRef.get();
         if (importer != null) {
            if (!consumeBacklog) {
               importer.forEachListener(Callbacks::onFinished);
            }
            try {
               importer.lock.lock();
               importer.importing = false;
            } finally {
               importer.lock.unlock();
            }
            importer.busy.set(false);
         }
      }

      @Override
      public void onProgressUpdate(Integer... values) {
         super.onProgressUpdate(values);
         ScreenshotImporter importer = importerRef.get();
         if (importer != null && values.length == 2) {
            int percent = values[0];
            int estimatedRemaining = values[1];
            try {
               importer.lock.lock();
               importer.progress = percent;
            } finally {
               importer.lock.unlock();
            }
            importer.forEachListener(callbacks -> callbacks.onProgress(percent, estimatedRemaining));
         }
      }

      @Override
      public boolean isHighPriority() {
         return true;
      }

      /**
       * Backlog mode reads the provider's backlog. Import mode returns an empty array, which ends
       * the do-while after one pass.
       */
      public final DataContentProvider.BacklogEntry[] loadBacklog(Context context) {
         DataContentProvider.BacklogEntry[] entries;
         if (consumeBacklog) {
            entries = DataContentProvider.getBackLog(context.getContentResolver(), -1L);
            int length = entries.length;
         } else {
            entries = new DataContentProvider.BacklogEntry[0];
         }
         return entries;
      }
   }

   /**
    * One step applied to each live listener by forEachListener.
    */
   public interface RendererAction {
      void apply(Callbacks callbacks);
   }

   /**
    * Import events for a screen that follows one import run; onStartImport reports the end of the
    * run.
    */
   public interface ImportListener {
      void onStart(int alreadyProcessedFileCount, int totalFileCount);

      void onStartImport(int alreadyProcessedFileCount, int totalFileCount);

      void onProgress(int percentComplete);

      void onCancel(int alreadyProcessedFileCount, int totalFileCount);
   }

   /**
    * Turns importer callbacks into ImportListener calls for one task: the start, the progress in
    * percent, and the end of the run (onCancel when the task was cancelled, onStartImport
    * otherwise), with the task's processed and total counts.
    */
   public static final class ListenerCallbacks extends Callbacks {
      /**
       * Held weakly, so whoever passes the listener must keep it alive.
       */
      public final WeakReference<ImportListener> listenerRef;
      /**
       * Stays null until the static startImport links it, after onStart has already fired.
       */
      public ImportTask task = null;

      public ListenerCallbacks(WeakReference<ImportListener> listenerRef) {
         this.listenerRef = listenerRef;
      }

      @Override
      public void onStart() {
         ImportListener listener = listenerRef.get();
         if (listener != null) {
            listener.onStart(task == null ? 0 : task.processed, task == null ? 0 : task.total);
         }
      }

      @Override
      public void onProgress(final int done, final int total) {
         ImportListener listener = listenerRef.get();
         if (listener != null) {
            listener.onProgress(done);
         }
      }

      @Override
      public void onFinished() {
         ImportListener listener = listenerRef.get();
         if (listener == null || task == null) {
            return;
         }
         if (task.isCancelled()) {
            listener.onCancel(task.processed, task.total);
         } else {
            listener.onStartImport(task.processed, task.total);
         }
      }
   }

   /**
    * One queued import. timestamp is in milliseconds, and rowId is -1 for scanned rows without an
    * _id column.
    */
   public static final class ImportItem {
      public Uri uri;
      public Long timestamp;
      public long rowId;

      public ImportItem() {
      }
   }
}
