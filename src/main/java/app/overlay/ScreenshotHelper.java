/*
 * Exports the current screenshot or video item to a shareable Uri, setting an ExportTarget's uri
 * and mimeType before the work starts. renderAndExport picks the MIME type and then takes one of
 * three paths. It shares the stored file as it is, sends an edited video through VideoProcessor as
 * a single cropped clip, or renders the image into a fresh temp file through
 * StreamingExportCallback. exportStoredScreenshot loads a stored item by id into an embedded
 * renderer and runs the same path. Completion and progress arrive through the ExportTarget.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.dalnonia.dalnonia.CropAndRotateImageView;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.DalnoniaRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenshotHelper {

	/**
	 * Writes a new video file cropped to the view's selection; the callback's uri points at that
	 * output file even before processing begins.
	 */
	public static void captureSelection(Context context, CropAndRotateImageView imageView, ExportTarget callback, String mimeType, AtomicBoolean isCancelled) {
		VideoProcessor.ClipSpec clip = new VideoProcessor.ClipSpec();
		clip.inputPath = imageView.getCurrentScreenshot().pageId;
		// The trim marks kept with the video item cut the same spans from the export.
		clip.trimRange = imageView.getCurrentScreenshot().textFilter;
		File outputFile = AppUtils.newVideoFile(context);
		clip.outputPath = outputFile.getPath();
		callback.uri = ShareController.getShareUri(context.getApplicationContext(), outputFile);
		callback.mimeType = mimeType;
		RectF bounds = imageView.getSelectedRectF();
		clip.cropRect = new Rect();
		// The casts truncate, so a left edge of 10.8 becomes 10.
		clip.cropRect.left = (int) bounds.left;
		clip.cropRect.top = (int) bounds.top;
		clip.cropRect.right = (int) bounds.right;
		clip.cropRect.bottom = (int) bounds.bottom;

		Handler handler = new Handler(Looper.getMainLooper());
		ArrayList<VideoProcessor.ClipSpec> clips = new ArrayList<>();
		clips.add(clip);
		// Progress and completion from VideoProcessor reach the callback through
		// ExportCallbackAdapter.
		VideoProcessor.startProcessing(context, handler, clips, new ExportCallbackAdapter(callback), isCancelled);
	}

	/**
	 * Returns the render task only on the temp-file path. It returns null for a direct share, a
	 * video crop, a temp file that could not be created, or any exception, which is logged.
	 */
	public static AsyncTask renderAndExport(Context context, DalnoniaRenderer renderer, float quality,
	                                        RectF crop, ExportTarget callback, Handler handler, AtomicBoolean isCancelled, boolean renderCustom) {
		try {
			AsyncTask task = null;
			// A non-null pageId counts as video here.
			boolean isVideo = renderer.screenshot.pageId != null;
			String mimeType = "image/*";
			if (isVideo) {
				mimeType = "video/*";
			} else {
				// Uses the crop height when a crop is given, or else the screenshot's full height.
				int imageHeight = (int) (null == crop ? renderer.screenshot.height : crop.height());
				// 0xf * 0x100 is 3840, so an image 3841 px tall becomes a PDF and one 3840 px tall
				// stays an image.
				boolean isLongScreen = imageHeight > (0xf * 0x100);
				if (isLongScreen) {
					mimeType = "application/pdf";
				}
			}
			String jpgImageSuffix = mimeType.equals("application/pdf") ? ".pdf" : mimeType.equals("video/*") ? ".mp4" : AppUtils.getImageExtension(Preferences.getJpgQuality(context));
			if (renderer.getCurrentScreenshot() != null && renderer.getCurrentScreenshot().pageId != null) {
				boolean isCrop = renderer instanceof CropAndRotateImageView;
				RecentItem item = renderer.getCurrentScreenshot();
				// Re-encoding happens only when renderCustom is set, the renderer is a crop view
				// and the item is edited; otherwise the stored file is shared as it is and
				// onFinish runs synchronously.
				if (renderCustom && isCrop && item.isEdited(renderer.getCurrentBitmapRect())) {
					CropAndRotateImageView cropRenderer = (CropAndRotateImageView) renderer;
					captureSelection(context, cropRenderer, callback, mimeType, isCancelled);
				} else {
					callback.uri = ShareController.getShareUri(context.getApplicationContext(), new File(renderer.getCurrentScreenshot().pageId));
					callback.mimeType = mimeType;
					callback.onFinish();
				}
			} else {
				File shareFile = ShareController.createTempImageFile(context, jpgImageSuffix);
				// If no temp file can be made, null is returned without calling the callback.
				if (shareFile == null) return null;
				callback.uri = ShareController.getShareUri(context.getApplicationContext(), shareFile);
				callback.mimeType = mimeType;
				OutputStream stream = new FileOutputStream(shareFile);

				// The stream now belongs to StreamingExportCallback, which closes it on finish.
				task = renderer.renderToStream(stream, crop, quality,
					  new StreamingExportCallback(callback, stream, handler, isCancelled));

			}
			return task;
		} catch (Exception e) {
			CrashLogger.logException(e, "tr", "Frag caught", null);
		}
		return null;
	}

	/**
	 * Uses quality 0, no crop and renderCustom true. It returns true whatever the outcome, and the
	 * render task is not kept.
	 */
	public static boolean exportStoredScreenshot(Context context, long id, ExportTarget callback, AtomicBoolean isCancelled) {
		DalnoniaRenderer renderer = new DalnoniaRenderer(context, null);
		renderer.setEmbeddedMode(true);
		ThumbnailCursor cursor = DataContentProvider.getBasicPropertiesForSelection(context, id);
		renderer.setCurrentScreenshot(RecentItem.openPage(context, cursor, 0));
		Handler handler = new Handler(Looper.getMainLooper());
		renderAndExport(context, renderer, 0f, null, callback, handler, isCancelled, true);
		return true;
	}

	/**
	 * Carries the result uri and MIME type to the caller; isReady is false unless a subclass
	 * overrides it.
	 */
	public static abstract class ExportTarget implements PreviewCallbacks {
		public Uri uri;
		public String mimeType;

		@Override
		public boolean isReady() {
			return false;
		}

		@Override
		public abstract void onStart();

		@Override
		public abstract void onFinish();

		@Override
		public abstract void onProgress(int i);

		public String getMimeType() {
			return mimeType;
		}

		public Uri getUri() {
			return uri;
		}
	}

	public static final class StreamingExportCallback extends ExportTarget {

		public final ExportTarget delegate;
		public final OutputStream stream;
		public final Handler handler;
		public final AtomicBoolean cancelled;

		public StreamingExportCallback(ExportTarget delegate, OutputStream stream, Handler handler, AtomicBoolean cancelled) {
			this.delegate = delegate;
			this.stream = stream;
			this.handler = handler;
			this.cancelled = cancelled;
		}

		@Override
		public boolean isReady() {
			// Reports the shared cancellation flag.
			return cancelled.get();
		}

		@Override
		public void onStart() {
			delegate.onStart();
		}

		@Override
		public void onFinish() {
			// The close is posted to the handler while delegate.onFinish runs at once on the
			// calling thread, so the delegate can run before the stream is closed.
			handler.post(() -> {
				try {
					stream.close();
				} catch (IOException e) {
					//IGNORE
				}
			});

			delegate.onFinish();
		}

		@Override
		public void onProgress(int i) {
			// Forwards progress on the handler's thread instead of the renderer's.
			handler.post(() -> delegate.onProgress(i));
		}
	}

	/**
	 * Maps VideoProcessor events onto an ExportTarget.
	 */
	public static final class ExportCallbackAdapter implements VideoProcessor.ProgressListener {
		public final ExportTarget callback;

		public ExportCallbackAdapter(ExportTarget callback) {this.callback = callback;}

		@Override
		public void onComplete() {
			callback.onFinish();
		}

		@Override
		public void onProgress(int progress) {
			callback.onProgress(progress);
		}

		@Override
		public void onCancel() {
			callback.onStart();
		}
	}
}
