/*
 * Tests DataContentProvider through the ContentResolver, over a fresh data layer each time.
 * storeCapture builds a PNG, wraps it with recognized text in a ScreenInfo and writes that to a
 * cache file. It then inserts a selection into SCREENSHOT_URI that names the file and carries a
 * serialized SelectionInfo. The id parsed from the returned URI is the selection id that searches,
 * label filters and thumbnail lookups return or take. Other tests cover label creation, attachment
 * and deletion records, empty and unmatched searches, and refusal of unknown paths.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.overlay.DataLayerProcess;
import app.overlay.AppUtils;
import app.overlay.FileChunkProvider;
import app.overlay.FileHelper;
import app.overlay.RecognizedTextConverter;
import app.overlay.ThumbnailRequest;

/**
 * DataContentProvider (as the manifest declares it) over ScreenshotInfo.db: a capture's
 * ScreenInfo and selection stored and found again, labels created, attached and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderJobTest {

    /**
     * The resolver reaches the provider the manifest declares, so every call goes through
     * DataContentProvider's URI matching.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void startProcess() {
        // A new process, as Android starts it (see DataLayerProcess).
        DataLayerProcess.start(false);
    }

    /** Stores a capture as ThumbnailRequest does: the ScreenInfo, then the selection through mScreenshot. */
    private long storeCapture(String recognizedWords, long timestamp) throws IOException {
        // Each capture gets its own size: under Robolectric's legacy graphics the encoded bytes
        // (and so the capture's hash, which joins equal screenshots) depend only on the size.
        int width = 100 + 10 * recognizedWords.length();
        Bitmap bitmap = Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888);
        // OR-ing with Color.BLACK sets the alpha byte to 0xFF, so the fill is opaque whatever the
        // hash, and the low 24 bits of the hash give the color.
        new Canvas(bitmap).drawColor(Color.BLACK | recognizedWords.hashCode());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The words go into a single text block; they are what the text searches later match.
        ScreenInfoProto$RecognizedText text = ScreenInfoProto$RecognizedText.newBuilder()
                .addTextBlock(ScreenInfoProto$TextBlock.newBuilder().setText(recognizedWords)).build();
        ScreenInfoProto$ScreenInfo screenInfo = AppUtils.buildScreenInfo(context, null, text,
                new FileChunkProvider(png.toByteArray()), width, 100, timestamp, null, false, false);

        // ThumbnailRequest hands the ScreenInfo over through a gen_payload pipe; Robolectric's
        // ParcelFileDescriptor.createPipe is a plain file (reads do not wait for the writer), so the
        // ScreenInfo enters through a file URI, which the provider's "ptf" reads the same way.
        File screenInfoFile = new File(context.getCacheDir(), "screenInfo" + timestamp);
        try (FileOutputStream out = new FileOutputStream(screenInfoFile)) {
            out.write(screenInfo.toByteArray());
        }
        Uri screenInfoUri = Uri.fromFile(screenInfoFile);
        // The same whole-image rectangle, from (0,0) to (width,100), is used for both offsets, so
        // the selection covers the full capture.
        ScreenInfoProto$Rect whole = ScreenInfoProto$Rect.newBuilder().setRight(width).setBottom(100).build();
        ContentValues values = new ContentValues();
        values.put("ptf", screenInfoUri.toString());
        values.put("psi", ScreenInfoProto$SelectionInfo.newBuilder()
                .setRectOffsetInOriginalImage(whole).setRectOffsetInCurrentImageNotSaved(whole)
                .setTimestamp(timestamp).build().toByteArray());
        values.put("forcedDocId", -1L);
        values.put("updateOnlyDoc", false);
        Uri selectionUri = resolver.insert(DataContentProvider.SCREENSHOT_URI, values);
        // The insert has already read the ScreenInfo, which getScreenInfo later returns, so the
        // temporary file can go.
        screenInfoFile.delete();
        assertNotNull("the provider stored the capture", selectionUri);
        // The id at the end of the returned URI is the selection id.
        return DataContentProvider.parseIdFromUri(selectionUri);
    }

    @Test
    public void captureIsStoredAndFoundBySearchTextAndByDocId() throws IOException {
        long selectionId = storeCapture("Invoice from Paris", 1_700_000_000_000L);
        long otherId = storeCapture("Grocery list", 1_700_000_100_000L);

        // Matching ignores case and accepts a prefix: "paris" finds "Paris" and "groc" finds
        // "Grocery", each returning only its own capture.
        assertArrayEquals(new long[]{selectionId}, DataContentProvider.getSelectionIds(context, "paris", null));
        assertArrayEquals(new long[]{otherId}, DataContentProvider.getSelectionIds(context, "groc", null));

        ScreenInfoProto$ThumbnailInfo thumbnail = DataContentProvider.getThumbnailInfoById(resolver, selectionId);
        assertEquals(1_700_000_000_000L, thumbnail.getSelectionInfo().getTimestamp());
        assertEquals(100 + 10 * "Invoice from Paris".length(), thumbnail.getImage().getWidth());
        assertNotNull("the thumbnail image was written", FileHelper.loadThumbnailBytes(context, thumbnail));
        // The ScreenInfo is looked up by the thumbnail's doc id; its text is stored compressed, so
        // it is decompressed and turned back into plain text.
        ScreenInfoProto$ScreenInfo screenInfo = DataContentProvider.getScreenInfo(resolver, thumbnail.getDocid());
        assertEquals("Invoice from Paris", RecognizedTextConverter.toPlainText(
                ThumbnailRequest.decompressRecognizedText(screenInfo.getScreenText())));
    }

    @Test
    public void labelIsCreatedAttachedUsedAsFilterAndDeleted() throws IOException {
        long first = storeCapture("first capture", 1_700_000_000_000L);
        long second = storeCapture("second capture", 1_700_000_200_000L);

        // A second call with the same name returns the same id, so getOrCreateLabelId adds no
        // duplicate label.
        long labelId = DataContentProvider.getOrCreateLabelId(resolver, "Receipts", null, null, true);
        assertEquals(labelId, DataContentProvider.getOrCreateLabelId(resolver, "Receipts", null, null, true));
        // Attach the label to the first capture, as the label dialog does.
        resolver.update(DataContentProvider.LABELS_INFO_URI, new ContentValues(), "+" + labelId,
                new String[]{String.valueOf(first)});

        // The "+" plus label id selection, with the selection id as its argument, attached the
        // label, so filtering by that label yields only the first capture.
        assertArrayEquals(new long[]{first},
                DataContentProvider.getSelectionIds(context, null, new long[]{labelId}));
        // With no filter every capture is returned, newest timestamp first.
        assertArrayEquals(new long[]{second, first}, DataContentProvider.getSelectionIds(context, null, null));
        // A label name also finds its captures in a search.
        assertArrayEquals(new long[]{first}, DataContentProvider.getSelectionIds(context, "recei", null));

        // Deleting a label removes its row and leaves a record, read back through
        // DELETIONS_INFO_URI with "labelsdel", that keeps its tag.
        DataContentProvider.deleteLabelByTag(resolver, "Receipts");
        try (Cursor labels = resolver.query(DataContentProvider.LABELS_INFO_URI, new String[]{"_id"},
                "tag = ?", new String[]{"Receipts"}, null)) {
            assertEquals(0, labels.getCount());
        }
        try (Cursor deletions = resolver.query(DataContentProvider.DELETIONS_INFO_URI, null, null,
                new String[]{"labelsdel"}, null)) {
            assertTrue(deletions.moveToFirst());
            assertEquals("Receipts", deletions.getString(deletions.getColumnIndex("tag")));
        }
    }

    @Test
    public void emptySearchListsEverythingAndUnknownUriIsRefused() throws IOException {
        long first = storeCapture("alpha", 1_700_000_000_000L);
        long second = storeCapture("beta", 1_700_000_300_000L);

        // A blank search acts like no search and lists everything newest first; a search with no
        // match yields an empty array, not null.
        assertArrayEquals(new long[]{second, first}, DataContentProvider.getSelectionIds(context, "  ", null));
        assertArrayEquals(new long[0], DataContentProvider.getSelectionIds(context, "nothinglikethis", null));
        // An id with no row gives null rather than an exception.
        assertNull(DataContentProvider.getThumbnailInfoById(resolver, 9999));

        Uri unknown = Uri.parse("content://com.dalnonia.dalnonia.DataContentProvider/noSuchTable");
        // A path the provider does not match makes both query and insert throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, new ContentValues()));
    }
}
