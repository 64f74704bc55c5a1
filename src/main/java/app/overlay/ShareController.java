/*
 * Turns screenshots and videos into temp files under the cache "images" directory and hands their
 * URIs to the system share sheet; it also shows a delete confirmation and opens the flyer editor.
 * Images are cropped, drawn or rendered by ImageSaver and written as files; videos are copied as
 * ".mp4". Each file is exposed through FileProvider, falling back to a file URI. shareProperties
 * starts one render or copy per item and counts completions under a shared lock so the share
 * intent is posted to the main thread once the count reaches the item total. shareThumbnail
 * instead blocks its caller on a Condition until the render reports it has finished.
 */
package app.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.DataContentProvider.BasicThumbnailProperties;
import com.dalnonia.dalnonia.FlyerGeneratorActivity;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenInfoProto$DBEntryDeletionSpecificationList;

import androidx.core.app.ShareCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ShareController {
   /**
    * Held weakly so the controller does not keep a destroyed activity alive; each method re-reads
    * it and returns early when it is null.
    */
   public final WeakReference<Activity> activityRef;
   /**
    * The sharing-options dialog currently shown, or null; set in showSharingOptions and cleared by
    * dismissDialog.
    */
   public AlertDialog dialog = null;

   public ShareController(Activity activity) {
      this.activityRef = new WeakReference<>(activity);
   }

   /**
    * The extension comes from the JPEG quality preference; a null result means the temp file could
    * not be created.
    */
   public static File createShareTempFile(Context context) {
      return createTempImageFile(context, AppUtils.getImageExtension(Preferences.getJpgQuality(context)));
   }

   public static File createTempImageFile(Context context, String ext) {
      // The mkdir result is ignored because the directory usually exists already; if it really
      // cannot be created, createTempFile throws and the method returns null.
      File imageTempDir = new File(context.getCacheDir(), "images");
      imageTempDir.mkdir();
      try {
         // createTempFile inserts a unique part between prefix and suffix, so concurrent shares
         // never reuse the same file.
         return File.createTempFile("image_", ext, imageTempDir);
      } catch (IOException err) {
         CrashLogger.logException(err, "gp", "File", null);
         return null;
      }
   }

   public static void cleanupTempFiles(Context context) {
      // Deletion runs off the calling thread at low priority; TempFileCleaner holds the age rule.
      TaskRunner.executeOnLowPriority(new TempFileCleaner(context));
   }

   /**
    * A null or destroyed activity shows nothing. On confirm, rows are deleted through the content
    * provider with selection "dsfsw", whose single argument is the deletion spec serialized as
    * URL-safe, unwrapped Base64. Old-video cleanup is then started.
    */
   public static void showDeleteConfirmation(
      Activity activity, final ScreenInfoProto$DBEntryDeletionSpecificationList autoDeletionSpec,
      int requestedSsCount, final Runnable afterDeletion) {
      if (activity == null) return;
      // The click handler keeps only this weak reference, so the open dialog does not pin the
      // activity; if the activity is gone by the time the user confirms, nothing is deleted.
      final WeakReference<Activity> activityRef = new WeakReference<>(activity);
      if (activity.isDestroyed()) return;
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      String msg;
      // A count of exactly one picks the singular text; any other count, zero included, uses the
      // plural format with the count as its argument. The online preference picks the wording that
      // mentions the cloud or not.
      if (requestedSsCount == 1) {
         msg = activity.getString(
            Preferences.isOnlinePref(activity)
               ? R.string.dialog_message_are_you_sure_you_want_to_delete_screenshot
               : R.string.dialog_message_are_you_sure_you_want_to_delete_screenshot_no_cloud);
      } else {
         msg = activity.getString(
            Preferences.isOnlinePref(activity)
               ? R.string.dialog_message_are_you_sure_you_want_to_delete_selected_screenshots
               : R.string.dialog_message_are_you_sure_you_want_to_delete_selected_screenshots_no_cloud,
            requestedSsCount);
      }
      builder.setMessage(msg);
      builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
         @Override public void onClick(DialogInterface dialog, int which) {
            AppUtils.dismissDialog(dialog);
         }
      });
      builder.setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {
         @Override public void onClick(DialogInterface dialog, int which) {
            Activity act = activityRef.get();
            if (act != null) {
               ContentResolver cr = act.getContentResolver();
               if (cr != null) {
                  cr.delete(DataContentProvider.SCREENSHOT_URI, "dsfsw", new String[] {
                     Base64.encodeToString(autoDeletionSpec.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP)
                  });
                  // afterDeletion runs only when a ContentResolver was available, after the
                  // delete; the video cleanup below runs either way.
                  if (afterDeletion != null) afterDeletion.run();
               }
               AppUtils.cleanOldVideosAsync(act, null);
            }
         }
      });
      AppUtils.showDialogSafe(builder.create(), null);
   }

   /**
    * The bitmap is cropped, compressed at quality 100 into memory and then written to a temp file.
    * It returns null if no file could be made or the write fails.
    */
   public static Uri shareBitmap(Context context, Bitmap bitmap, ThumbnailRequest.CropRect crop) {
      File file;
      {
         file = createShareTempFile(context);
         if (file == null) return null;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         final Rect bounds = crop.bounds;
         // clamp the crop to the bitmap's right and bottom edges
         int width = Math.min(bitmap.getWidth(), bounds.right) - bounds.left;
         // Only the far edges are clamped, so left and top must already lie inside the bitmap.
         // Example: a 1080x1920 bitmap with bounds (0,200,1200,2000) gives width
         // min(1080,1200)-0=1080 and height min(1920,2000)-200=1720.
         int height = Math.min(bitmap.getHeight(), bounds.bottom) - bounds.top;
         AppUtils.compressBitmap(
            Bitmap.createBitmap(bitmap, bounds.left, bounds.top, width, height), 100, bytes);
         try (FileOutputStream fo = new FileOutputStream(file)) {
            fo.write(bytes.toByteArray());
         } catch (IOException err) {
            CrashLogger.logException(err, "gp", "Sharing", null);
            return null;
         }
      }
      return getShareUri(context, file);
   }

   /**
    * Draws the crop region of the item into a fresh ARGB_8888 bitmap and shares that bitmap, using
    * the same compression and file steps as shareBitmap.
    */
   public static Uri shareRenderedView(
      Context context, final RecentItem renderer, ThumbnailRequest.CropRect crop) {
      File file;
      {
         file = createShareTempFile(context);
         if (file == null) return null;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         final Rect bounds = crop.bounds;
         Matrix matrix = new Matrix();
         matrix.setRotate(0f);
         // The crop size is mapped through the rotation to size the output bitmap; abs and round
         // turn the floats into positive pixel counts. At 0 degrees a 400x300 crop stays 400x300.
         float[] dimensions = new float[] {bounds.width(), bounds.height()};
         matrix.mapPoints(dimensions);
         int cropWidth = Math.round(Math.abs(dimensions[0]));
         int cropHeight = Math.round(Math.abs(dimensions[1]));
         Bitmap bitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas();
         canvas.setBitmap(bitmap);
         matrix.reset();
         RectF dst = new RectF(0, 0, bounds.width(), bounds.height());
         // Centres dst in the bitmap; when the mapped size equals the crop size, as at 0 degrees,
         // the offset is (0,0).
         dst.offset((cropWidth - bounds.width()) / 2f, (cropHeight - bounds.height()) / 2f);
         // Rotates about the canvas centre, which at 0 degrees leaves the drawing unchanged.
         matrix.setRotate(0f, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
         canvas.concat(matrix);
         renderer.drawScaled(null, canvas, -1, bounds, dst, null);
         AppUtils.compressBitmap(bitmap, 100, bytes);
         try (FileOutputStream fo = new FileOutputStream(file)) {
            fo.write(bytes.toByteArray());
         } catch (IOException err) {
            CrashLogger.logException(err, "gp", "Sharing", null);
            return null;
         }
      }
      return getShareUri(context, file);
   }

   /**
    * For a video, the file is copied into an ".mp4" temp file. For an image, the frame is rendered
    * by ImageSaver and the calling thread blocks until onFinish fires. Progress posted to
    * mainThreadHandler can only show if that handler runs on a different thread from the caller.
    */
   public static Uri shareThumbnail(Context context, ImageSaver frameRenderer,
      BasicThumbnailProperties instr, final Handler mainThreadHandler, final ProgressBar progressBar,
      final AtomicBoolean cancelled, String videoPath) {
      String extension = (videoPath == null)
         ? AppUtils.getImageExtension(Preferences.getJpgQuality(context))
         : ".mp4";
      File file = createTempImageFile(context, extension);
      if (file == null) return null;
      if (videoPath == null) {
         try {
            final ReentrantLock lock = new ReentrantLock();
            final Condition condition = lock.newCondition();
            // A one-element array lets the callback and the wait loop share a mutable flag; it is
            // read and written only under lock.
            final boolean[] done = new boolean[1];
            final Runnable mRunnable = () -> signalDone(lock, done, condition);
            // With no renderer or properties, it signals with nobody waiting and returns null.
            if (!(frameRenderer == null || instr == null)) {
               frameRenderer.renderToFile(context, instr, file, new PreviewCallbacks() {
                  @Override public boolean isReady() {
                     // Passes the caller's cancel flag to the renderer through this callback.
                     return cancelled.get();
                  }

                  @Override public void onStart() {}

                  @Override public void onFinish() {
                     // Sets done and signals, which releases the wait below.
                     mRunnable.run();
                  }

                  @Override public void onProgress(final int p) {
                     mainThreadHandler.post(new Runnable() {
                        @Override public void run() {
                           if (progressBar != null) progressBar.setProgress(p);
                        }
                     });
                  }
               });
               try {
                  // The flag is tested under the lock in a loop, so a finish that lands before the
                  // wait starts is not missed and spurious wakeups wait again. If renderToFile
                  // never calls onFinish, this waits indefinitely.
                  lock.lock();
                  while (!done[0]) condition.await();
               } finally {
                  lock.unlock();
               }
            } else {
               mRunnable.run();
               return null;
            }
         } catch (Exception e) {
            CrashLogger.logException(e, "gp", "Sharing", null);
            return null;
         }
      } else {
         try {
            AppUtils.copyFile(new File(videoPath), file);
         } catch (IOException err) {
            // A failed video copy returns null without logging.
            return null;
         }
      }
      return getShareUri(context, file);
   }

   /**
    * FileProvider throws IllegalArgumentException when the file lies outside its configured paths;
    * a plain file URI is returned in that case.
    */
   public static Uri getShareUri(Context context, File file) {
      try {
         return FileProvider.getUriForFile(
            context.getApplicationContext(), context.getString(R.string.authority_fileprovider), file);
      } catch (IllegalArgumentException err) {
         // open as a file;
         return Uri.fromFile(file);
      }
   }

   public abstract void setProgress(int progress);

   /**
    * Called with true when shareProperties starts and with false when launchShareIntent runs.
    */
   public abstract void setLoading(boolean loading);

   public boolean isEnabled() {
      return false;
   }

   public void launchShareIntent(ArrayList<Uri> uris, Activity activity,
      List<BasicThumbnailProperties> properties) {
      // Loading is cleared first, so it ends even when the empty-list check below returns.
      setLoading(false);
      if (uris.size() == 0) return;
      Intent intent;
      // Several URIs go into ACTION_SEND_MULTIPLE as an EXTRA_STREAM list; a single URI is set
      // both as the stream and as the data.
      if (uris.size() > 1) {
         intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
         intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      } else {
         ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(activity);
         builder.addStream(uris.get(0));
         intent = builder.getIntent();
         intent.setData(uris.get(0));
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Grants read access so the receiving app can open the content URIs.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      boolean hasVideo = false;
      boolean hasImage = false;
      for (BasicThumbnailProperties prop : properties) {
         if (prop == null) continue;
         if (prop.videoPath != null) hasVideo = true;
         else hasImage = true;
      }
      intent.setType(hasVideo ? (hasImage ? "*/*" : "video/*") : "image/*");
      properties.size();
      // Failures to start the chooser are logged and not rethrown.
      try {
         Intent chooser = Intent.createChooser(intent, activity.getString(R.string.share_text_image));
         chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         activity.startActivity(chooser);
      } catch (Exception err) {
         CrashLogger.logException(err, "gp", "CTA caught", null);
      }
   }

   /**
    * Any open dialog is dismissed first; a missing activity or an empty list stops here. With
    * byRow a grid of previews is shown in a dialog; otherwise the items are rendered and shared at
    * once.
    */
   public void showSharingOptions(final List<BasicThumbnailProperties> properties, boolean byRow) {
      Activity activity = activityRef.get();
      if (activity == null) return;
      dismissDialog();
      if (properties.size() == 0) return;
      if (byRow) {
         AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
         LayoutInflater factory = LayoutInflater.from(activity);
         View dView = factory.inflate(R.layout.sharing_mode_selector, null);
         Point dims = new Point();
         if (activityRef == null || activity.isDestroyed()) return;
         WindowManager windowManager =
            (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
         if (windowManager == null) return;
         AppUtils.getRealMetrics(windowManager, dims);
         // Three columns when the real screen is wider than tall, otherwise two; a 2400x1080
         // screen gives 3.
         int spanCount = (dims.x > dims.y) ? 3 : 2;

         RecyclerView rv = dView.findViewById(R.id.recycler_view_how_to_share);
         StaggeredGridLayoutManager manager =
            new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
         rv.setLayoutManager(manager);
         final SharingPreviewAdapter adapter = new SharingPreviewAdapter(this, properties);
         rv.setAdapter(adapter);
         builder.setView(dView);
         // Stored so that dismissDialog can close it later.
         dialog = builder.create();
         AppUtils.showDialogSafe(dialog, null);
         // Cancelling the dialog stops pending thumbnail work in the holders that are still bound.
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
               releaseViewHolders(adapter, rv, dialog);
            }
         });
         Window window = dialog.getWindow();
         if (window != null) {
            // Clearing these flags lets the dialog window take focus and the soft keyboard;
            // MATCH_PARENT stretches it across the screen.
            window.clearFlags(
               WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
         }
      } else {
         Activity activity1 = activityRef.get();
         if (activity1 == null) return;
         ImageSaver renderer = new ImageSaver(activity1);
         this.shareProperties(properties, renderer);
      }
   }

   public static void releaseViewHolders(
      SharingPreviewAdapter adapter, RecyclerView rv, DialogInterface dialog) {
      // Uses captionTypes.length as the position count; positions with no bound holder return null
      // and are skipped.
      for (int i = 0; i < adapter.captionTypes.length; i++) {
         ThumbnailViewHolder holder = (ThumbnailViewHolder) rv.findViewHolderForAdapterPosition(i);
         if (holder != null) holder.cancelTasks();
      }
   }

   /**
    * postAction runs whether the copy succeeds or fails, so a completion counter waiting on it
    * still advances.
    */
   public static void copyFileThenRun(String srcFilePath, File dstFile, Runnable postAction) {
      try {
         AppUtils.copyFile(new File(srcFilePath), dstFile);
         if (postAction != null) postAction.run();
      } catch (IOException err) {
         // swallow
         AppUtils.runIfNotNull(postAction);
      }
   }

   /**
    * For each item it creates a temp file and starts either a render (image) or a background copy
    * (video), then appends the item's URI in list order. Each finished item calls
    * countDownAndNotify.
    */
   public void shareProperties(
      List<BasicThumbnailProperties> properties, ImageSaver renderer) {
      Activity activity = activityRef.get();
      if (activity == null) return;
      dismissDialog();
      setLoading(true);
      // Entries must be non-null, because videoPath is read from each one here.
      ArrayList<Pair<BasicThumbnailProperties, String>> properties1 = new ArrayList<>();
      final ArrayList<Uri> uris = new ArrayList<>();
      for (BasicThumbnailProperties prop : properties) {
         properties1.add(new Pair<>(prop, prop.videoPath));
      }

      final Runnable runAtEnd = new Runnable() {
         @Override public void run() {
            launchShareIntent(uris, activity, properties);
         }
      };
      final Handler mainHandler = new Handler(Looper.getMainLooper());
      final ReentrantLock lock = new ReentrantLock();
      // Completion counter shared by all item runnables and guarded by lock.
      final int[] enqueuedCount = new int[1];
      for (final Pair<BasicThumbnailProperties, String> item : properties1) {
         BasicThumbnailProperties prop = item.first;
         String videoPath = item.second;
         String extension = (videoPath == null)
            ? AppUtils.getImageExtension(Preferences.getJpgQuality(activity))
            : ".mp4";
         File file = createTempImageFile(activity, extension);
         if (file == null) continue;
         // counts finished items; the share intent launches once all of them are done
         final Runnable runnable =
            () -> countDownAndNotify(lock, enqueuedCount, properties1, mainHandler, runAtEnd);
         if (videoPath == null) {
            if (renderer == null || prop == null) continue;
            try {
               renderer.renderToFile(activity, prop, file,
                  new PreviewCallbackBridge(this, runnable, mainHandler));
            } catch (Exception err) {
               CrashLogger.logException(err, "gp", "Sharing", null);
               AppUtils.runIfNotNull(runnable);
               continue;
            }
         } else {
            // Each video copy runs on its own thread.
            new Thread(() -> copyFileThenRun(videoPath, file, runnable)).start();
         }
         // The URI is added as soon as work is started, before the file has been written.
         uris.add(getShareUri(activity, file));
      }
   }

   /**
    * The increment happens under the lock, so only the call that brings the count to the list size
    * posts runAtEnd, once. Example: with 3 items, the third completion posts it. The target is the
    * full list size, not the number of items started.
    */
   public static void countDownAndNotify(
      Lock lock, int[] enqueuedCount, List<Pair<BasicThumbnailProperties, String>> properties,
      Handler mainHandler, Runnable runAtEnd) {
      try {
         lock.lock();
         if (++enqueuedCount[0] == properties.size()) AppUtils.postIfNotNull(mainHandler, runAtEnd);
      } finally {
         lock.unlock();
      }
   }

   /**
    * Does nothing when no dialog is held.
    */
   public final void dismissDialog() {
      if (dialog != null) {
         AppUtils.dismissDialog(dialog);
         dialog = null;
      }
   }

   public void confirmDelete(
      ScreenInfoProto$DBEntryDeletionSpecificationList autoDeletionSpec, int requestedSsCount,
      Runnable afterDeletion) {
      // A null activity shows nothing, because showDeleteConfirmation checks for it.
      showDeleteConfirmation(activityRef.get(), autoDeletionSpec, requestedSsCount, afterDeletion);
   }

   public void openFlyerGenerator(List<BasicThumbnailProperties> properties) {
      // Closes the sharing dialog before the flyer editor opens.
      dismissDialog();
      Activity activity = activityRef.get();
      if (activity != null) {
         FlyerGeneratorActivity.launchFlyerEditor(activity, properties);
      }
   }

   /**
    * Deletes files that isImagePath accepts from the cache "images" directory once they are older
    * than an hour. It keeps only a weak reference to the application context.
    */
   public static final class TempFileCleaner extends BackgroundTask<Void, Void, Void> {
      public final WeakReference<Context> contextRef;

      public TempFileCleaner(Context context) {
         this.contextRef = new WeakReference<>(context.getApplicationContext());
      }

      @Override public Void processInBackground(Void... unused) {
         Context context = contextRef.get();
         if (context != null) {
            File dir = new File(context.getCacheDir(), "images");
            if (dir.isDirectory()) {
               String[] children = dir.list();
               if (children != null) {
                  for (String file : children) {
                     if (!AppUtils.isImagePath(file)) continue;
                     // Age is measured from the last-modified time against 3,600,000 ms; the
                     // delete result is ignored.
                     File f = new File(dir, file);
                     // 60 minutes
                     if (System.currentTimeMillis() - f.lastModified() > 60 * 60 * 1000L) f.delete();
                  }
               }
            }
         }
         return null;
      }
   }

   /**
    * Sets the flag and wakes one waiter under the lock; the waiter sees the flag after it
    * reacquires the lock. With nobody waiting, only the flag stays set.
    */
   public static void signalDone(Lock lock, boolean[] done, Condition condition) {
      try {
         lock.lock();
         done[0] = true;
         condition.signal();
      } finally {
         lock.unlock();
      }
   }
}
