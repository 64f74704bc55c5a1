package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$NotesTitle;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.DataContentProvider.BasicThumbnailProperties;
import com.dalnonia.dalnonia.FlyerGeneratorActivity;
import com.dalnonia.dalnonia.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the card for one grid item plus the background tasks that fill its image, so they can be
 * cancelled when the item is used.
 */
public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
  public final CardView cardView;
  public final BitmapHolder holder;
  public ThumbnailTask thumbnailTask = null;
  public PreviewTask previewTask = null;

  public static class BitmapHolderOwner {
    public final BitmapHolder holder = new BitmapHolder();
  }

  public static class BitmapHolder {
    public Bitmap bitmap;
  }

  public static class ThumbnailTask extends BackgroundTask<Void, Void, Void> {
    /**
     * Static, so decoding is serialized across every thumbnail task, not just the tasks that share
     * one holder.
     */
    public final static ReentrantLock bitmapLock = new ReentrantLock();
    public final WeakReference<CardView> cardRef;
    public final WeakReference<ImageSaver> adapterRef;
    public final BasicThumbnailProperties properties;
    public final BitmapHolder holder;
    public Bitmap result = null;

    public ThumbnailTask(CardView cardView, ImageSaver adapter, BasicThumbnailProperties properties, BitmapHolder holder) {
      // Weak references let the card and adapter be collected while the task is still running in
      // the background.
      this.cardRef = new WeakReference<>(cardView);
      this.adapterRef = new WeakReference<>(adapter);
      this.properties = properties;
      this.holder = holder;
    }

    @Override
    public Void processInBackground(Void... voids) {
      ImageSaver adapter = adapterRef.get();
      if (adapter == null || holder == null) {
        return null;
      }
      Bitmap originalBitmap;
      // The lock is taken inside the try, so an early return while decoding still releases it in
      // finally.
      try {
        // the shared bitmap is decoded only once, by whichever task gets here first
        bitmapLock.lock();
        if (holder.bitmap == null) {
          CardView cardView = cardRef.get();
          if (cardView == null) {
            return null;
          }
          View imageView = cardView.findViewById(R.id.thumbnail_saved_screenshot);
          if (imageView == null) {
            return null;
          }
          Context context = imageView.getContext().getApplicationContext();
          // Decodes at no more than 1080x1920; a failed decode leaves the bitmap null, and the
          // next task tries again.
          holder.bitmap = ThumbnailRequest.decodeImageUri(context, DataContentProvider.getShareUriForProperties(properties), 1080, 1920);
          if (holder.bitmap != null) {
            holder.bitmap.getWidth();
            holder.bitmap.getHeight();
          }
        }
        originalBitmap = holder.bitmap;
      } finally {
        bitmapLock.unlock();
      }
      // Composition runs outside the lock so tasks can compose in parallel once the shared bitmap
      // exists.
      result = adapter.composeThumbnail(properties, originalBitmap, true);
      return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      CardView cardView = cardRef.get();
      if (cardView != null) {
        ProgressBar progressBar = cardView.findViewById(R.id.preview_generator_progress_bar);
        if (progressBar != null) {
          progressBar.setVisibility(View.GONE);
        }
        if (result != null) {
          AppCompatImageView imageView = cardView.findViewById(R.id.thumbnail_saved_screenshot);
          if (imageView != null) {
            imageView.setImageBitmap(result);
          }
        }
      }
    }
  }

  public static class PreviewTask extends BackgroundTask<Void, Void, Bitmap> {
    public final List<BasicThumbnailProperties> properties;
    public final WeakReference<ProgressBar> progressRef;
    public final WeakReference<Context> contextRef;
    public final WeakReference<CardView> cardRef;
    public final Lock lock = new ReentrantLock();
    /**
     * A one-element array so renderBitmapSync can read a flag that onCancelled changes; all reads
     * and writes go through the lock.
     */
    public final boolean[] cancelFlag = new boolean[1];

    @Override
    public void onCancelled() {
      super.onCancelled();
      lock.lock();
      try {
        cancelFlag[0] = true;
      } finally {
        lock.unlock();
      }
    }

    public PreviewTask(Context context, List<BasicThumbnailProperties> properties, CardView cardView) {
      this.contextRef = new WeakReference<>(context.getApplicationContext());
      this.properties = properties;
      cardRef = new WeakReference<>(cardView);
      progressRef = new WeakReference<>(cardView.findViewById(R.id.preview_generator_progress_bar));
    }

    @Override
    public Bitmap processInBackground(Void... voids) {
      Bitmap result = null;
      // The renderer may need a Looper on this worker thread, so one is prepared if the thread
      // does not already have one.
      if (Looper.myLooper() == null) {
        Looper.prepare();
      }
      Context context = contextRef.get();
      if (context == null) {
        return null;
      }
      ProgressBar progressBar = progressRef.get();
      lock.lock();
      try {
        // Resets the flag at start, so a cancel that arrives before this line is lost.
        cancelFlag[0] = false;
      } finally {
        lock.unlock();
      }
      int previewSize = context.getResources().getDimensionPixelSize(R.dimen.flyer_preview_size);
      Point previewSizePoint = new Point(previewSize, previewSize);
      result = FlyerGeneratorActivity.renderBitmapSync(context, properties, previewSizePoint, progressBar, lock, cancelFlag);
      return result;
    }

    @Override
    public void onPostExecute(Bitmap preview) {
      super.onPostExecute(preview);
      CardView cardView = cardRef.get();
      if (cardView != null) {
        ProgressBar progressBar = cardView.findViewById(R.id.preview_generator_progress_bar);
        if (progressBar != null) {
          progressBar.setVisibility(View.GONE);
        }
        // A zero-sized bitmap is ignored, so the old image stays in place.
        if (preview != null && preview.getWidth() != 0 && preview.getHeight() != 0) {
          AppCompatImageView imageView = cardView.findViewById(R.id.thumbnail_saved_screenshot);
          if (imageView != null) {
            imageView.setImageBitmap(preview);
          }
        }
      }
    }
  }

  /**
   * Picks the item with the most filled note fields: top title, bottom title, notes; 3 is the most
   * possible, so the loop stops early. Items that fail to parse are skipped.
   */
  public static BasicThumbnailProperties pickBestProperties(List<BasicThumbnailProperties> items) {
    int points = 0;
    BasicThumbnailProperties bestProperties = null;
    for (BasicThumbnailProperties properties : items) {
      if (properties.noteTitle != null && properties.noteTitle.length > 0) {
        try {
          ScreenInfoProto$NotesTitle noteTitle = ScreenInfoProto$NotesTitle.parseFrom(
            properties.noteTitle);
          int foundPoints = 0;
          if (!noteTitle.getTopTitle().isEmpty()) {
            foundPoints++;
          }
          if (!noteTitle.getBottomTitle().isEmpty()) {
            foundPoints++;
          }
          if (noteTitle.getHasNotes()) {
            foundPoints++;
          }
          if (foundPoints > points) {
            points = foundPoints;
            bestProperties = properties;
          }
          if (points == 3) {
            break;
          }
        } catch (Exception ignore) {
        }
      }
    }
    if (bestProperties == null) {
      // With nothing scored this falls back to the first item, so an empty list throws.
      bestProperties = items.get(0);
    }
    return bestProperties;
  }

  public void applyWithAdapter(ShareController pdfStorage, List<BasicThumbnailProperties> items, ImageSaver adapter, View view) {
    pdfStorage.shareProperties(items, adapter);
    cancelTasks();
  }

  public void applyList(ShareController pdfStorage, List<BasicThumbnailProperties> items, View view) {
    pdfStorage.openFlyerGenerator(items);
    cancelTasks();
  }

  public void cancelTasks() {
    if (thumbnailTask != null) {
      thumbnailTask.cancel(true);
      thumbnailTask = null;
    }
    if (previewTask != null) {
      previewTask.cancel(true);
      previewTask = null;
    }
  }

  public ThumbnailViewHolder(View itemView, BitmapHolder holder) {
    super(itemView);
    cardView = itemView.findViewById(R.id.card_view);
    this.holder = holder;
  }
}
