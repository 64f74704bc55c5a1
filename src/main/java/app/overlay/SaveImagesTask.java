/*
 * Saves one or more cropped screenshots in the background and reports the resulting id to a save
 * callback. processInBackground walks the image and rect pairs and picks a ThumbnailRequest for
 * each: the processor's live worker, one rebuilt from stored thumbnail and screen info, or one
 * built from the bitmap. It attaches notes and text blocks, then hands the request to saveImages,
 * which exports the crop and marks rows dirty. All work on a pair happens while the processor's
 * lock is held. onPostExecute then passes the first id other than -1 to the listener.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Pair;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.FastTrackActivity;
import com.dalnonia.dalnonia.ScreenInfoProto$NotesTitle;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import com.dalnonia.dalnonia.ScreenInfoProto$ThumbnailInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class SaveImagesTask extends BackgroundTask<Void, Void, Long> {
    public static final String LOG_TAG = SaveImagesTask.class.getSimpleName();

    public final WeakReference<Context> contextRef;
    public final ScreenProcessor mediaStore;
    public final FastTrackActivity.SaveCallback listener;
    public final List<Pair<RecentItem, Rect>> imagePairs;
    public final String title;
    public final Point size;

    public final ScreenInfoProto$NotesTitle notesTitle;
    public final String notesText;
    public final Vector<ScreenInfoProto$TextBlock> textBlocks;

    public SaveImagesTask(Context context, ScreenProcessor mediaStore, FastTrackActivity.SaveCallback listener,
                          List<Pair<RecentItem, Rect>> crops, String title, Point originalSize, ScreenInfoProto$NotesTitle notesTitle, String notesText, Vector<ScreenInfoProto$TextBlock> textBlocks) {
        // Only the application context is kept, and weakly; if it has been collected,
        // processInBackground returns -1 without saving anything.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.mediaStore = mediaStore;
        this.listener = listener;
        this.imagePairs = crops;
        this.title = title;
        this.size = originalSize;
        this.notesTitle = notesTitle;
        this.notesText = notesText;
        this.textBlocks = textBlocks;
    }

    @Override
    public Long processInBackground(Void... params) {
        Context context = contextRef.get();
        // Holds the first save result other than -1. For example, per-pair results -1, 42, 57 give
        // 42, and it stays -1 when nothing is saved.
        Long j = -1L;
        if (context != null) {
            // The counter rises on every run with a live context, even when no pair ends up saved.
            Preferences.incrementScreenshotsCounter(context);
            // True only when Dalnonia is not already the assistant and assistant configuration is
            // enabled.
            boolean shouldOffer = AppUtils.isAssistantSelf(context) ||
                    !Preferences.isConfAsAssistant(context) ? false : true;

            // Flag bit 8 is set at most once, and only in the offer case.
            if (shouldOffer && !Preferences.hasBitFlag(context, 8L)) {
                AppUtils.markDontAskAgain(context, 8L);
            }
            // With no source info, or with null or empty pairs, nothing is saved and -1 is
            // returned.
            if (mediaStore != null && mediaStore.sourceInfo != null && imagePairs != null && imagePairs.size() != 0) {
                // Marks each pair whose bitmap equals the processor's source bitmap. These pairs
                // reuse the live worker instead of getting a request of their own.
                boolean useStaticImage[] = new boolean[imagePairs.size()];
                for (int i = 0; i < imagePairs.size(); i++) {
                    Pair<RecentItem, Rect> pair = imagePairs.get(i);
                    useStaticImage[i] = pair.first.getBitmap() != null && pair.first.getBitmap().equals(mediaStore.sourceInfo.getBitmap());
                }

                AchievementUnlocker.onScreenshotSaved(context);
                for (int i = 0; i < imagePairs.size(); i++) {
                    Pair<RecentItem, Rect> pair = imagePairs.get(i);
                    List<ThumbnailRequest.CropRect> cropRegions = new ArrayList<>(imagePairs.size());
                    ThumbnailRequest.CropRect crop = new ThumbnailRequest.CropRect(pair.second);
                    cropRegions.add(crop);
                    try {
                        // The lock covers all work on this pair. The finally block releases it
                        // even on an exception or on the continue statements below.
                        mediaStore.lock.lock();
                        ThumbnailRequest request = null;
                        boolean isNewInstance = false;
                        // A matching pair uses the worker only while running is true. Otherwise
                        // request stays null, and the fallback branch below builds a bare request.
                        if (useStaticImage[i]) {
                            mediaStore.running.get();
                            if (mediaStore.running.get()) {
                                request = mediaStore.worker;
                            }
                        } else {
                            long rowSelId = imagePairs.get(i).first.lastModified;
                            // A lastModified of -1 means there is no stored row. The request is
                            // built straight from the bitmap and flagged new, and saveImages
                            // passes that flag on as shouldReuse.
                            if (rowSelId == -1) {
                                String msg = "No rowSelId set for image = " + String.valueOf(imagePairs.get(i).first);
                                request = new ThumbnailRequest(context, size.x, size.y);
                                request.processBitmap(pair.first.getBitmap(), System.currentTimeMillis(), false, false);
                                isNewInstance = true;
                            } else {
                                // Loads the stored thumbnail, then its screen info by doc id. If
                                // either is missing, the pair is skipped and j is unchanged.
                                ScreenInfoProto$ThumbnailInfo rowSelect = DataContentProvider.getThumbnailInfoById(context.getContentResolver(), rowSelId);
                                if (rowSelect != null) {
                                    ScreenInfoProto$ScreenInfo screenInfo = DataContentProvider.getScreenInfo(context.getContentResolver(), rowSelect.getDocid());
                                    if (screenInfo != null) {
                                        request = new ThumbnailRequest(context, size.x, size.y);
                                        request.restoreFromSavedInfo(screenInfo, rowSelect, false, false, System.currentTimeMillis());
                                    } else continue;
                                } else continue;
                            }
                        }
                        long finished=-1;
                        if (request != null) {
                            // Notes are attached only when both title and text are non-null.
                            if (notesTitle != null && notesText != null) {
                                request.noteTitle = notesTitle;
                                request.noteText = notesText;
                            }
                            if (textBlocks != null) {
                                request.setTextBlocks(textBlocks);
                            }

                            finished = saveImages(context, request, title, cropRegions, pair.first.pageId, isNewInstance);

                            if (j == -1) {
                                j = finished;
                            }
                        } else {
                            // The fallback request gets notes but no text blocks, and it is never
                            // flagged for reuse.
                            request = new ThumbnailRequest(context, size.x, size.y);
                            if (notesTitle != null && notesText != null) {
                                request.noteTitle = notesTitle;
                                request.noteText = notesText;
                            }
                            finished = saveImages(context, request, title, cropRegions, pair.first.pageId, false);
                            if (j == -1) {
                                j = finished;
                            }
                        }
                    } catch (Exception e) {
                        CrashLogger.logException(e, LOG_TAG, "FastSaving", null);
                    } finally {
                        mediaStore.lock.unlock();
                    }
                }
            }
            return j;
        } return j;
    }

    /**
     * Exports each region through the request and keeps the non-null URIs. Each URI's last path
     * segment becomes an id, and when rowSelId (the task's title) is non-empty those ids are
     * marked dirty under it. Returns the first id parsed as a long, or -1 if no crop was exported.
     * A non-numeric segment or a null rowSelId throws, and processInBackground catches it.
     */
    public static long saveImages(Context cxt, ThumbnailRequest request, String rowSelId, List<ThumbnailRequest.CropRect> regions, String videoId, boolean shouldReuse) {
        request.videoPath = videoId;
        Vector<Uri> uris = new Vector<>();
        regions.size();
        for (ThumbnailRequest.CropRect crop : regions) {
            Uri uri = request.exportCropDefault(crop, shouldReuse);
            if (uri != null) {
                uris.add(uri);
            }
        }
        if (!uris.isEmpty()) {
            String segments[] = new String[uris.size()];
            for (int x = 0; x < uris.size(); x++) {
                if (uris.get(x) != null) {
                    segments[x] = uris.get(x).getLastPathSegment();
                }
            }
            Arrays.toString(segments);

            if (rowSelId.length() > 0) {
                DataContentProvider.updateMarkDirty(cxt.getContentResolver(), rowSelId, segments, true);
            }
            return Long.parseLong(segments[0]);
        }
        return -1L;
    }

    @Override
    public void onPostExecute(Long result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onSaveFinished(result);
        }
    }
}
