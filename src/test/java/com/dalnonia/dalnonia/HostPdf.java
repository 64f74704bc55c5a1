/*
 * Gives PdfDocument working natives, with pure Java state keyed by a document id.
 * nativeCreateDocument hands out an id with an empty page list. nativeStartPage creates a white
 * page bitmap and returns a raster canvas handle drawn straight into it, and nativeFinishPage
 * moves that bitmap into the document's list. nativeWriteTo serializes the list, and nativeClose
 * drops the document from both maps. Calls must keep that order: a page is finished only after it
 * was started.
 */
package com.dalnonia.dalnonia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Android's PdfDocument does its work in native code (Skia's PDF backend), which the host lacks:
 * Robolectric's natives return 0 and startPage fails with "document is closed!". This supplies
 * those natives, so the framework's own Java PdfDocument (and PrintedPdfDocument) runs: each
 * page's canvas draws into a white bitmap of the page size, finished pages are kept, and writeTo
 * writes a small valid PDF in Skia's line layout: one page object per page with its MediaBox,
 * whose content shows the page as one 8-bit RGB FlateDecode image. The content rect is not
 * applied (the app prints without margins). Needs {@code @GraphicsMode(NATIVE)}.
 */
@Implements(PdfDocument.class)
public class HostPdf {
    /**
     * Ids start at 1, so a live document never gets the 0 that marks a closed one.
     */
    private static final AtomicLong ids = new AtomicLong();
    /** Per document: its finished pages, then the page being drawn (if any). */
    private static final Map<Long, List<Bitmap>> documents = new ConcurrentHashMap<>();
    /**
     * At most one page in progress per document; starting another page replaces the entry.
     */
    private static final Map<Long, Bitmap> drawing = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateDocument() {
        long id = ids.incrementAndGet();
        documents.put(id, new ArrayList<>());
        return id;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) throws Exception {
        // Page dimensions are used directly as pixel dimensions, so one pixel maps to one unit of
        // the MediaBox.
        Bitmap page = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is transparent black, and the writer drops alpha, so without this
        // erase every undrawn pixel would come out black instead of white paper.
        page.eraseColor(Color.WHITE);
        drawing.put(document, page);
        // The page's canvas is a raster canvas on the page bitmap (the bitmap is kept by the map).
        long bitmapHandle = (long) Bitmap.class.getMethod("getNativeInstance").invoke(page);
        // nInitRaster is private, hence setAccessible; the handle it returns backs the Canvas the
        // framework gives to page drawing.
        Method initRaster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
        initRaster.setAccessible(true);
        return (long) initRaster.invoke(null, bitmapHandle);
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        // remove() also clears the in-progress slot, so the next startPage begins fresh.
        documents.get(document).add(drawing.remove(document));
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<Bitmap> pages = documents.get(document);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        // Object 1 is the catalog and object 2 the page tree. Each page then takes three objects,
        // starting at 3: the page, its content and its image. Page 0 is 3, 4 and 5; page 1 is 6, 7
        // and 8.
        for (int i = 0; i < pages.size(); i++) {
            kids.append(i == 0 ? "" : " ").append(3 + 3 * i).append(" 0 R");
        }
        // object() numbers objects by call order, so these calls must run in exactly the order the
        // numbering above assumes.
        object(pdf, offsets, "<</Type /Catalog\n/Pages 2 0 R>>\n");
        object(pdf, offsets, "<</Type /Pages\n/Kids [" + kids + "]\n/Count " + pages.size() + ">>\n");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth(), h = page.getHeight(), number = 3 + 3 * i;
            object(pdf, offsets, "<</Type /Page\n/Resources <</XObject <</X0 " + (number + 2) + " 0 R>>>>\n"
                    + "/MediaBox [0 0 " + w + " " + h + "]\n/Contents " + (number + 1) + " 0 R\n/Parent 2 0 R>>\n");
            // The content stream saves the graphics state (q), scales the unit square to w by h
            // (cm), paints image X0 (Do) and restores the state (Q).
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /X0 Do Q").getBytes(StandardCharsets.US_ASCII);
            object(pdf, offsets, "<</Length " + content.length + ">> stream\n", content);
            int[] pixels = new int[w * h];
            // Pixels come back row by row, top first, with a stride of w, which matches the order
            // of an image stream's samples.
            page.getPixels(pixels, 0, w, 0, 0, w, h);
            byte[] bytes = new byte[3 * pixels.length];
            // Each packed ARGB int becomes three bytes, with alpha dropped; for example 0xFF336699
            // gives 0x33, 0x66, 0x99, and the byte casts keep only the low 8 bits of each shift.
            for (int p = 0; p < pixels.length; p++) {
                bytes[3 * p] = (byte) (pixels[p] >> 16);
                bytes[3 * p + 1] = (byte) (pixels[p] >> 8);
                bytes[3 * p + 2] = (byte) pixels[p];
            }
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            // Closing the deflater finishes the compressed stream, so rgb.size() is read only
            // after that.
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(rgb)) {
                deflate.write(bytes);
            }
            object(pdf, offsets, "<</Type /XObject\n/Subtype /Image\n/Width " + w + "\n/Height " + h
                    + "\n/ColorSpace /DeviceRGB\n/BitsPerComponent 8\n/Filter /FlateDecode\n/Length "
                    + rgb.size() + ">> stream\n", rgb.toByteArray());
        }
        // Byte position of the xref table, written after startxref so a reader can find the table.
        int xref = pdf.size();
        // Entry 0 is the fixed free-list head, so Size is the object count plus one; each entry is
        // a 10-digit offset, a 5-digit generation and a type.
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        write(pdf, "trailer\n<</Size " + (offsets.size() + 1) + "\n/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
        // The whole file is built in memory and only then copied to the caller's stream.
        pdf.writeTo(out);
    }

    @Implementation
    protected void nativeClose(long document) {
        // Both maps are cleared, so a page still being drawn at close is dropped as well.
        documents.remove(document);
        drawing.remove(document);
    }

    /** Writes the next numbered object: its dictionary, then its stream when one is given. */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[]... stream) {
        // The offset is recorded before the header is written, so the xref entry points at "N 0
        // obj"; N is the list size after the add, so the first object is 1.
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + dictionary);
        // The varargs parameter makes the stream optional: an empty array writes only the
        // dictionary.
        if (stream.length > 0) {
            pdf.write(stream[0], 0, stream[0].length);
            write(pdf, "\nendstream\n");
        }
        write(pdf, "endobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        // All PDF syntax here is ASCII, so one char maps to one byte and pdf.size() stays a true
        // byte offset.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        pdf.write(bytes, 0, bytes.length);
    }
}
