/*
 * Builds shareable images from a stored screenshot. composeThumbnail scales the bitmap and renders
 * the optional top title, bottom title and note text as views into bitmaps of their own. It stacks
 * them on a white canvas as wide as the scaled image and can add a black border. renderToFile
 * first reads the item's stored info bytes: when field 3 holds 1 it streams a RecentItem render
 * straight to the file. Otherwise it decodes the share image, composes it without a border, and
 * compresses it at quality 100. renderSections, a bitmask of the SECTION flags, picks which text
 * sections appear.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenInfoProto$FileAdditionalInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$NotesTitle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class ImageSaver {
  /**
   * Bit flags combined in renderSections; for example 3 shows both titles and 7 also adds the
   * notes.
   */
  private static final int SECTION_TOP = 1;
  private static final int SECTION_BOTTOM = 2;
  private static final int SECTION_BOTTOM_NOTES = 4;

  public final Context appContext;
  public final int renderSections;
  private final static ReentrantLock renderLock = new ReentrantLock();

  public ImageSaver(Context context, final int renderSections) {
    this.appContext = context.getApplicationContext();
    this.renderSections = renderSections;
  }

  public ImageSaver(Context context) {
    this.appContext = context.getApplicationContext();
    // No sections, so composeThumbnail returns only the scaled image.
    this.renderSections = 0;
  }

  public final Bitmap composeThumbnail(DataContentProvider.BasicThumbnailProperties properties, Bitmap bmp, boolean addBorder) {
    if (bmp == null) {
      return null;
    }

    // Resize/crop bitmap.
    int bmpWidth = bmp.getWidth();
    int bmpHeight = bmp.getHeight();

    int newWidth, newHeight;
    // The longer side is fixed first: 300 px when a border is requested, otherwise the original
    // size but at least 300. The other side keeps the aspect ratio. Example: 1200x800 becomes
    // 300x200 with a border and stays 1200x800 without one. Square images take the else branch.
    if (bmpWidth > bmpHeight) {
      newWidth = addBorder ? 300 : Math.max(bmp.getWidth(), 300);
      newHeight = (int) ((newWidth * bmp.getHeight()) / ((float) bmp.getWidth()));
    } else {
      newHeight = addBorder ? 300 : Math.max(bmp.getHeight(), 300);
      newWidth = (int) ((newHeight * bmp.getWidth()) / ((float) bmp.getHeight()));
    }

    Rect rectOldView = new Rect();
    Rect rectNewView = new Rect();
    Rect rectOldClippedView = new Rect();
    rectOldView.set(0, 0, bmp.getWidth(), bmp.getHeight());
    // Portrait case: the horizontal offset is half of newWidth minus the rounded scaled width.
    // Example: 1080x1920 with a border gives newWidth 168 and a rounded width of 169, so the
    // offset is -1/2, truncated to 0, and the target is 0,0 to 168,300.
    if (bmp.getHeight() > bmp.getWidth()) {
      int newWidthClipped = Math.round((float) bmp.getWidth() * newHeight / bmp.getHeight());
      int clippedHeight = bmp.getHeight();
      int clippedWidth = bmp.getWidth();
      int widthDiff = newWidth - newWidthClipped;
      int clippedLeft = widthDiff / 2;
      int clippedRight = newWidth - clippedLeft;
      rectNewView.set(clippedLeft, 0, clippedRight, newHeight);
    } else {
      // Landscape or square case: the height is computed the same way as newHeight, so the top
      // offset is normally 0 and the target spans the whole scaled size.
      int newHeightClipped = (int) ((float) bmp.getHeight() * newWidth / bmp.getWidth());
      float heightDiff = newHeight - newHeightClipped;
      int clippedLeft = 0;
      int clippedTop = (int) (heightDiff / 2f);
      int clippedRight = newWidth;
      int clippedBottom = newHeight - clippedTop;
      rectNewView.set(clippedLeft, clippedTop, clippedRight, clippedBottom);
    }
    Bitmap newBmp = Bitmap.createBitmap(newWidth, rectNewView.height(), Bitmap.Config.ARGB_8888);

    Canvas cv = new Canvas();
    cv.setBitmap(newBmp);
    Paint paint = new Paint();

    int clippedWidth2 = rectNewView.width();
    int clippedNewWidth2 = (newWidth - clippedWidth2) / 2;
    // The destination is the target width centred in newWidth at full height, so the whole source
    // is scaled into it without cropping.
    rectOldClippedView.set(clippedNewWidth2, 0, newWidth - clippedNewWidth2, rectNewView.height());

    cv.drawBitmap(bmp, rectOldView, rectOldClippedView, paint);
    bmp = newBmp;

    if (bmp == null)    return null;


    ScreenInfoProto$NotesTitle ni = null;
    try {
      // Any failure to parse, including null properties, leaves ni null, and that turns off all
      // three text sections.
      ni = ScreenInfoProto$NotesTitle.parseFrom(properties.noteTitle);
    } catch (Exception ignore) {}
    // Running total height of the output; each rendered section adds its own height.
    int actualSizeHeight = bmp.getHeight();

    Bitmap topTitleBmp = null;
    if ((renderSections & SECTION_TOP) != 0) {
      if (ni != null && !ni.getTopTitle().isEmpty()) {
        View view = LayoutInflater.from(appContext).inflate(
                R.layout.sharing_rendering_top_title, null);
        ((TextView)view.findViewById(R.id.actual_text)).setText(ni.getTopTitle());
        // OR-ing a size with MeasureSpec.AT_MOST builds an at-most spec, so the title is measured
        // no wider or taller than the scaled image; the bitmap then takes the measured size.
        view.measure(newWidth | MeasureSpec.AT_MOST, newHeight | MeasureSpec.AT_MOST);
        topTitleBmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.layout(0,0,newWidth,newHeight);
        cv = new Canvas();
        cv.setBitmap(topTitleBmp);
        view.draw(cv);
      }
      if (topTitleBmp != null)
        actualSizeHeight += topTitleBmp.getHeight();
    }

    Bitmap bottomTitleBmp = null;
    if ((renderSections & SECTION_BOTTOM) != 0) {
      if (ni != null && !ni.getBottomTitle().isEmpty()) {
        View view = LayoutInflater.from(appContext).inflate(
                R.layout.sharing_rendering_bottom_title, null);
        ((TextView)view.findViewById(R.id.actual_text)).setText(ni.getBottomTitle());
        view.measure(newWidth | MeasureSpec.AT_MOST, newHeight | MeasureSpec.AT_MOST);
        bottomTitleBmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.layout(0,0,newWidth,newHeight);
        cv = new Canvas();
        cv.setBitmap(bottomTitleBmp);
        view.draw(cv);
      }
      if (bottomTitleBmp != null)
        actualSizeHeight += bottomTitleBmp.getHeight();
    }

      Bitmap notesBmp = null;
      if ((renderSections & SECTION_BOTTOM_NOTES) != 0) {
          if (ni != null && ni.getHasNotes() && properties != null) {
              View view = LayoutInflater.from(appContext).inflate(R.layout.sharing_rendering_note, null);
              // The note text is fetched from the content provider by rowSelId; when no row comes
              // back the section is left out.
              Pair<ScreenInfoProto$NotesTitle, String> p = DataContentProvider.getNoteTitleAndText(
                      appContext.getContentResolver(), properties.rowSelId);
              if (p != null) {
                  ((TextView)view.findViewById(R.id.actual_text)).setText(p.second);
                  view.measure(newWidth | MeasureSpec.AT_MOST, newHeight | MeasureSpec.AT_MOST);
                  view.getMeasuredWidth();
                  view.getMeasuredHeight();
                  notesBmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                          Bitmap.Config.ARGB_8888);
                  // Unlike the titles, the notes view is laid out at its measured size.
                  view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                  cv = new Canvas();
                  cv.setBitmap(notesBmp);
                  view.draw(cv);
              }

          }
          if (notesBmp != null)
              actualSizeHeight += notesBmp.getHeight();
      }

    cv = new Canvas();
    Bitmap outputBmp = Bitmap.createBitmap(newWidth, actualSizeHeight, Bitmap.Config.ARGB_8888);
    cv.setBitmap(outputBmp);
    paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.WHITE);
    // The white background shows wherever a section is narrower than the image.
    cv.drawPaint(paint);

    rectOldView = new Rect();
    rectNewView = new Rect();
    // Saved so the translations that stack the sections can be undone before the border is drawn.
    cv.save();
    if ((renderSections & SECTION_TOP) != 0) {
      if (topTitleBmp != null) {
        rectOldView.set(0, 0, topTitleBmp.getWidth(), topTitleBmp.getHeight());
        // Centres the title horizontally: with a 300 px canvas and a 280 px title the offset is
        // 10, so the title spans 10 to 290.
        int clippedWidth = Math.round((cv.getWidth() - topTitleBmp.getWidth()) / 2f);
        rectNewView.set(clippedWidth, 0, cv.getWidth() - clippedWidth, topTitleBmp.getHeight());
        cv.drawBitmap(topTitleBmp, rectOldView, rectNewView, null);
        cv.translate(0, topTitleBmp.getHeight());
      }
    }

    // The image is drawn at its own size below the top title, then the origin moves down past it.
    cv.drawBitmap(bmp, 0, 0, null);
    cv.translate(0, bmp.getHeight());

    if ((renderSections & SECTION_BOTTOM) != 0) {
      if (bottomTitleBmp != null) {
        rectOldView.set(0, 0, bottomTitleBmp.getWidth(), bottomTitleBmp.getHeight());
        int clippedWidth = Math.round((cv.getWidth() - bottomTitleBmp.getWidth()) / 2f);
        rectNewView.set(clippedWidth, 0, cv.getWidth() - clippedWidth, bottomTitleBmp.getHeight());
        cv.drawBitmap(bottomTitleBmp, rectOldView, rectNewView, null);
        cv.translate(0, bottomTitleBmp.getHeight());
      }
    }

    if ((renderSections & SECTION_BOTTOM_NOTES) != 0) {
        if (notesBmp != null) {
            rectOldView.set(0, 0, notesBmp.getWidth(), notesBmp.getHeight());
            int clippedWidth = Math.round((cv.getWidth() - notesBmp.getWidth()) / 2f);
            rectNewView.set(clippedWidth, 0, cv.getWidth() - clippedWidth, notesBmp.getHeight());
            cv.drawBitmap(notesBmp, rectOldView, rectNewView, null);
            cv.translate(0, notesBmp.getHeight());
        }
    }

    // Restores the untranslated origin so the border rectangle covers the whole output.
    cv.restore();

    if (addBorder) {
      paint = new Paint();
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(Color.BLACK);
      // The stroke is centred on the canvas edge, so only its inner half shows.
      paint.setStrokeWidth(2);
      rectNewView.set(0, 0, cv.getWidth(), cv.getHeight());
      cv.drawRect(rectNewView, paint);
    }
    return outputBmp;
  }

  public void renderToFile(Context context, DataContentProvider.BasicThumbnailProperties properties, File file, PreviewCallbacks reporter) {
    try {
      boolean isAudioImage = false;
      Bitmap inputBmp = null;
      // The stored info bytes decide the path: field 3, read as a varint, equal to 1 selects the
      // RecentItem render.
      final byte[] bytes = MediaHelper.readInfoBytes(new File(properties.filePath));

      if (bytes != null) {
        int pos = ProtoWireReader.skipToField(bytes, 0, 3);
        if (pos != -1) {
          int type = ProtoWireReader.readVarint(bytes, pos);
          isAudioImage = (type == 1);
        }
      }

      if (isAudioImage) {
        ScreenInfoProto$FileAdditionalInfo info = MediaHelper.parseInfo(bytes);
        // When the info cannot be parsed, the method returns without reporting to the callback.
        if (info != null) {
          RecentItem recentItem = new RecentItem(context, info);
          final FileOutputStream fos = new FileOutputStream(file);
          // Closes the output stream; it runs on both onStart and onFinish before they are
          // forwarded, and close errors are ignored.
          final Runnable localReporter = () -> {
            try {
              fos.close();
            } catch (IOException ignore) {}
          };
          PreviewCallbacks localReporterNew = new PreviewCallbacks() {
            @Override
            public void onStart() {
              localReporter.run();
              reporter.onStart();
            }

            @Override
            public boolean isReady() {
              return reporter.isReady();
            }

            @Override
            public void onFinish() {
              localReporter.run();
              reporter.onFinish();
            }

            @Override
            public void onProgress(int progress) {
              reporter.onProgress(progress);
            }
          };
          try {
            // Rendering writes into fos at the configured JPEG quality; an exception thrown here
            // is logged and the method returns without a further callback.
            RecentItem.renderAsync(recentItem, null, 0f,
                    Preferences.getJpgQuality(recentItem.context), fos, false, null,
                    localReporterNew);
          } catch(Exception e) {
            CrashLogger.logException(e, "sr", "ImageShareRenderer", null);
          }
          return;
        }
        return;
      } else {
        Uri imageUri = DataContentProvider.getShareUriForProperties(properties);
        // Decoded within 1080x1920, then composed without a border using the configured sections.
        inputBmp = ThumbnailRequest.decodeImageUri(appContext, imageUri, 1080, 1920);
        inputBmp = composeThumbnail(properties, inputBmp, false);
      }

      if (inputBmp != null) {
        // The stream is closed before onFinish is reported; a null bitmap means no file write and
        // no callback.
        try (FileOutputStream baos1 = new FileOutputStream(file)) {
          AppUtils.compressBitmap(inputBmp, 100, baos1);
        }
        reporter.onFinish();
      }
    } catch (Exception e) {
      // Exceptions not caught earlier end up here; they are logged and the reporter hears nothing
      // more.
      CrashLogger.logException(e, "sr", "renderToBaos", null);
    }
  }
}
