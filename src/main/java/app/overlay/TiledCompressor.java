/*
 * Draws a page in strips of STRIP_HEIGHT rows into one bitmap and passes each strip's pixels to a
 * streaming encoder, so memory holds one strip however tall the page is. compress picks the
 * encoder, whose constructor writes the file header at once; each strip then goes through
 * page.drawTiles and writeRows, and finish writes the tail after the last strip. JpegEncoder
 * buffers rows into 8-row block rows, transforms and Huffman-codes them, and keeps bit and DC
 * state across calls. PngEncoder deflates rows as one zlib stream cut into IDAT chunks.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes a page that is too large to render into one bitmap: the page is drawn STRIP_HEIGHT rows at
 * a time into one reused strip bitmap, and every strip is encoded straight into the stream. The
 * format follows AppUtils.compressBitmap: PNG from quality 98 up, JPEG below.
 */
public class TiledCompressor {

    /**
     * Receives progress and answers the stop check; it is the task's ListenerDelegate.
     */
    public interface ResultListener {
    }

    /** A multiple of the 8-row block rows of JPEG, so only the last strip can end mid-block. */
    public static final int STRIP_HEIGHT = 128;

    /**
     * page supplies the size, the text blocks and drawTiles; quality picks the format and, below
     * 98, the JPEG steps; output receives every byte and is neither flushed nor closed here.
     */
    public final RecentItem page;
    public final int quality;
    public final OutputStream output;

    public TiledCompressor(RecentItem page, int quality, OutputStream output) {
        this.page = page;
        this.quality = quality;
        this.output = output;
    }

    /**
     * Stops between strips once the task is stopped, leaving the output unfinished. Progress goes
     * to the task's callback in percent of the rows written.
     */
    public void compress(ResultListener listener) throws IOException {
        // The listener is assumed to be a ListenerDelegate, as PdfPrinter assumes a CallbackAdapter.
        RecentItem.RenderAndCompressTask task = ((ListenerDelegate) listener).delegate;
        int width = page.width;
        int height = page.height;
        // Both constructors write their headers at once, so the stream holds bytes before the
        // first strip is drawn; with PNG the quality plays no further part.
        StripEncoder encoder = quality >= 98 ? new PngEncoder(output, width, height) : new JpegEncoder(output, width, height, quality);
        // One bitmap serves every strip, and a page shorter than STRIP_HEIGHT gets one of its own
        // height. Example: a page 1080 wide needs 1080 x 128 x 4 = 552960 bytes for it.
        Bitmap strip = Bitmap.createBitmap(width, Math.min(STRIP_HEIGHT, height), Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(strip);
            int[] pixels = new int[width * strip.getHeight()];
            // drawTiles gets the same stop check that the loop polls between strips.
            RecentItem.Cancellation cancellation = task::isStopped;
            for (int top = 0; top < height; top += STRIP_HEIGHT) {
                if (task.isStopped()) {
                    return;
                }
                // Example: height 300 gives strips of 128, 128 and 44 rows starting at 0, 128 and
                // 256.
                int rows = Math.min(STRIP_HEIGHT, height - top);
                Rect src = new Rect(0, top, width, top + rows);
                // The canvas is shifted up by top, so the page (edits included) draws at its own
                // coordinates.
                canvas.save();
                canvas.translate(0, -top);
                page.drawTiles(null, canvas, Color.WHITE, RecentItem.IDENTITY_MATRIX, src, new RectF(src), null, false, page.textBlocks, null, cancellation);
                canvas.restore();
                // Only the rows just drawn are copied; for a shorter last strip the lower rows of
                // the bitmap and of pixels still hold an earlier strip and are not read.
                strip.getPixels(pixels, 0, width, 0, 0, width, rows);
                encoder.writeRows(pixels, rows);
                if (task.callback != null) {
                    // With height 300 the reports are 42, 85 and 100; the long product keeps 100 *
                    // rows from overflowing an int.
                    task.callback.onProgress((int) (100L * (top + rows) / height));
                }
            }
            // Reached only when every strip was written, so a stopped or failed run gets no tail.
            encoder.finish();
        } finally {
            // Runs on every exit: normal end, stop, or an IOException from the encoder or the
            // stream.
            strip.recycle();
        }
    }

    /** Encodes rows of ARGB pixels, top to bottom, straight into the output. */
    abstract static class StripEncoder {
        /**
         * Rows arrive top to bottom, row r at pixels[r * width]; any count may be passed, since
         * the encoders carry partial state between calls.
         */
        abstract void writeRows(int[] pixels, int rows) throws IOException;

        /**
         * Must be called once, after the last row, to flush pending output and write the end of
         * the file.
         */
        abstract void finish() throws IOException;
    }

    /** Baseline JPEG, 4:4:4, with the standard tables of the JPEG spec (Annex K) scaled to the quality. */
    static final class JpegEncoder extends StripEncoder {
        /**
         * Entry i is the row-major index of zigzag position i; writeHeaders and encodeBlock both
         * go through it, so quant steps and coefficients come out in the same order.
         */
        static final int[] ZIGZAG = {
                0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
                12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
                35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
                58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};
        static final int[] LUMA_QUANT = {
                16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
                14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
                18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
                49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
        static final int[] CHROMA_QUANT = {
                17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
                24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
                99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
                99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99};
        /**
         * Entry n - 1 is the number of codes of length n, as buildCodes reads it; the matching
         * values lists give the symbols in code order, AC symbols being (run << 4) | size as
         * writeValue looks them up.
         */
        static final int[] DC_LUMA_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        static final int[] DC_CHROMA_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
        static final int[] DC_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        static final int[] AC_LUMA_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
        static final int[] AC_LUMA_VALUES = {
                0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
                0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
                0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
                0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
                0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
                0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
                0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
                0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
                0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
                0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
                0xf9, 0xfa};
        static final int[] AC_CHROMA_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
        static final int[] AC_CHROMA_VALUES = {
                0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
                0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
                0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
                0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
                0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
                0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
                0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
                0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
                0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
                0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
                0xf9, 0xfa};
        /** cos((2x + 1) u pi / 16), indexed [x * 8 + u]. */
        static final double[] COS = new double[64];

        static {
            // Filled once per class load, so the 1024 multiplications per block in encodeBlock
            // read table entries instead of calling Math.cos.
            for (int x = 0; x < 8; x++) {
                for (int u = 0; u < 8; u++) {
                    COS[x * 8 + u] = Math.cos((2 * x + 1) * u * Math.PI / 16);
                }
            }
        }

        final OutputStream out;
        final int width;
        final int height;
        final int[][] quant = new int[2][64];
        /**
         * Each table has 256 slots indexed by symbol; listed symbols hold {code, length}, the rest
         * stay null.
         */
        final int[][][] codes = new int[4][][];     // DC luma, AC luma, DC chroma, AC chroma: {code, length} by value
        /**
         * DC coefficients are coded as the difference from the previous block of the same
         * component; all three start at 0 and carry across every strip, since the page is one
         * scan.
         */
        final int[] lastDc = new int[3];
        final double[][] planes;                    // Y, Cb, Cr of up to 8 rows, 8 * paddedWidth each
        final int paddedWidth;
        final double[] block = new double[64];
        final double[] rowPass = new double[64];
        /**
         * planeRows counts rows buffered toward the current block row; rowsDone counts all rows,
         * so the last, partial block row is recognised.
         */
        int planeRows = 0;
        int rowsDone = 0;
        /**
         * Bits not yet written as a whole byte; bitCount stays below 8 between calls.
         */
        int bitBuffer = 0;
        int bitCount = 0;

        JpegEncoder(OutputStream out, int width, int height, int quality) throws IOException {
            this.out = out;
            this.width = width;
            this.height = height;
            // Rounded up to whole blocks: width 1081 gives 1088.
            paddedWidth = (width + 7) / 8 * 8;
            planes = new double[3][8 * paddedWidth];
            // The libjpeg quality scaling: 50 keeps the base tables, 100 makes every step 1.
            quality = Math.max(1, Math.min(100, quality));
            // Example: quality 90 gives scale 20, so base step 16 becomes (16 x 20 + 50) / 100 =
            // 3; quality 25 gives scale 200 and 32. Steps are clamped to 1-255 because
            // writeHeaders writes each as one byte.
            int scale = quality < 50 ? 5000 / quality : 200 - 2 * quality;
            for (int i = 0; i < 64; i++) {
                quant[0][i] = Math.max(1, Math.min(255, (LUMA_QUANT[i] * scale + 50) / 100));
                quant[1][i] = Math.max(1, Math.min(255, (CHROMA_QUANT[i] * scale + 50) / 100));
            }
            codes[0] = buildCodes(DC_LUMA_BITS, DC_VALUES);
            codes[1] = buildCodes(AC_LUMA_BITS, AC_LUMA_VALUES);
            codes[2] = buildCodes(DC_CHROMA_BITS, DC_VALUES);
            codes[3] = buildCodes(AC_CHROMA_BITS, AC_CHROMA_VALUES);
            // Written last, because the headers include the scaled quant tables.
            writeHeaders();
        }

        /** Canonical Huffman codes from the count of codes of each length (1 to 16). */
        static int[][] buildCodes(int[] bits, int[] values) {
            // Codes of one length are consecutive, and each step to the next length doubles the
            // next free code. Example: no code of length 1 and two of length 2 give 00 and 01, and
            // length 3 then starts at 100.
            int[][] result = new int[256][];
            int code = 0;
            int k = 0;
            for (int length = 1; length <= 16; length++) {
                for (int i = 0; i < bits[length - 1]; i++) {
                    result[values[k++]] = new int[]{code++, length};
                }
                code <<= 1;
            }
            return result;
        }

        /**
         * The length counts its own two bytes plus the payload, big-endian: 16 covers the 14 JFIF
         * bytes, and 2 + 2 * 65 covers two tables of one id byte and 64 steps.
         */
        void writeMarker(int marker, int length) throws IOException {
            out.write(0xFF);
            out.write(marker);
            out.write(length >> 8);
            out.write(length & 0xFF);
        }

        void writeHeaders() throws IOException {
            out.write(0xFF);
            out.write(0xD8);
            writeMarker(0xE0, 16);
            out.write(new byte[]{'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});
            writeMarker(0xDB, 2 + 2 * 65);
            for (int t = 0; t < 2; t++) {
                out.write(t);
                for (int i = 0; i < 64; i++) {
                    out.write(quant[t][ZIGZAG[i]]);
                }
            }
            // Frame header: precision, height and width as 16-bit big-endian values, then three
            // components with ids 1 to 3, sampling 1 x 1 and quant table 0 for luma, 1 for chroma.
            writeMarker(0xC0, 17);
            out.write(8);
            out.write(height >> 8);
            out.write(height & 0xFF);
            out.write(width >> 8);
            out.write(width & 0xFF);
            out.write(3);
            for (int c = 0; c < 3; c++) {
                out.write(c + 1);
                out.write(0x11);
                out.write(c == 0 ? 0 : 1);
            }
            int[][] bits = {DC_LUMA_BITS, AC_LUMA_BITS, DC_CHROMA_BITS, AC_CHROMA_BITS};
            int[][] values = {DC_VALUES, AC_LUMA_VALUES, DC_VALUES, AC_CHROMA_VALUES};
            // High nibble is the table class (0 DC, 1 AC), low nibble the table id, in the order
            // of codes[0..3]; each table adds one such byte, 16 counts and its values to the
            // length.
            int[] classAndId = {0x00, 0x10, 0x01, 0x11};
            int length = 2;
            for (int[] v : values) {
                length += 17 + v.length;
            }
            writeMarker(0xC4, length);
            for (int t = 0; t < 4; t++) {
                out.write(classAndId[t]);
                for (int b : bits[t]) {
                    out.write(b);
                }
                for (int v : values[t]) {
                    out.write(v);
                }
            }
            // Scan header: components 1 to 3 with DC and AC tables 0 for luma and 1 for chroma,
            // then spectral range 0-63 and approximation 0, as a single baseline scan needs.
            writeMarker(0xDA, 12);
            out.write(3);
            for (int c = 0; c < 3; c++) {
                out.write(c + 1);
                out.write(c == 0 ? 0x00 : 0x11);
            }
            out.write(0);
            out.write(63);
            out.write(0);
        }

        @Override
        void writeRows(int[] pixels, int rows) throws IOException {
            for (int r = 0; r < rows; r++) {
                int offset = planeRows * paddedWidth;
                for (int x = 0; x < paddedWidth; x++) {
                    // Columns past the right edge repeat the last pixel.
                    int color = pixels[r * width + Math.min(x, width - 1)];
                    int red = (color >> 16) & 0xFF;
                    int green = (color >> 8) & 0xFF;
                    int blue = color & 0xFF;
                    // Y is shifted down by 128 so the DCT input is centred on 0; Cb and Cr already
                    // are, as their usual +128 offset is left out.
                    planes[0][offset + x] = 0.299 * red + 0.587 * green + 0.114 * blue - 128;
                    planes[1][offset + x] = -0.168736 * red - 0.331264 * green + 0.5 * blue;
                    planes[2][offset + x] = 0.5 * red - 0.418688 * green - 0.081312 * blue;
                }
                planeRows++;
                rowsDone++;
                // A block row is encoded once 8 rows are buffered or the page's last row arrives;
                // rows short of 8 otherwise wait in the planes for the next call.
                if (planeRows == 8 || rowsDone == height) {
                    encodeBlockRow();
                }
            }
        }

        void encodeBlockRow() throws IOException {
            // Rows past the bottom edge repeat the last row.
            for (int c = 0; c < 3; c++) {
                // Example: height 300 leaves 4 rows for the last block row (300 - 37 x 8), so rows
                // 4-7 copy row 3 of each plane; for a full block row the loop does nothing.
                for (int r = planeRows; r < 8; r++) {
                    System.arraycopy(planes[c], (planeRows - 1) * paddedWidth, planes[c], r * paddedWidth, paddedWidth);
                }
            }
            planeRows = 0;
            // Blocks go out left to right with Y, Cb, Cr for each column, the interleaved order of
            // one 1 x 1 scan of three components.
            for (int bx = 0; bx < paddedWidth; bx += 8) {
                for (int c = 0; c < 3; c++) {
                    encodeBlock(c, bx);
                }
            }
        }

        void encodeBlock(int component, int bx) throws IOException {
            double[] plane = planes[component];
            // Separable forward DCT: rows first, then columns.
            for (int y = 0; y < 8; y++) {
                for (int u = 0; u < 8; u++) {
                    double sum = 0;
                    for (int x = 0; x < 8; x++) {
                        sum += plane[y * paddedWidth + bx + x] * COS[x * 8 + u];
                    }
                    rowPass[y * 8 + u] = sum;
                }
            }
            for (int v = 0; v < 8; v++) {
                for (int u = 0; u < 8; u++) {
                    double sum = 0;
                    for (int y = 0; y < 8; y++) {
                        sum += rowPass[y * 8 + u] * COS[y * 8 + v];
                    }
                    double cu = u == 0 ? Math.sqrt(0.5) : 1;
                    double cv = v == 0 ? Math.sqrt(0.5) : 1;
                    // 0.25 x Cu x Cv is the 2-D DCT scaling, with 1/sqrt(2) for the zero frequency
                    // of each axis.
                    block[v * 8 + u] = 0.25 * cu * cv * sum;
                }
            }
            int table = component == 0 ? 0 : 1;
            int[][] dcCodes = codes[table * 2];
            int[][] acCodes = codes[table * 2 + 1];
            // Coefficients are rounded to the nearest step; only the DC difference is coded, so dc
            // 12 after 10 writes 2.
            int dc = (int) Math.round(block[0] / quant[table][0]);
            writeValue(dcCodes, 0, dc - lastDc[component]);
            lastDc[component] = dc;
            int run = 0;
            for (int i = 1; i < 64; i++) {
                int natural = ZIGZAG[i];
                int value = (int) Math.round(block[natural] / quant[table][natural]);
                if (value == 0) {
                    run++;
                    continue;
                }
                // Runs longer than 15 need one 0xF0 code per 16 zeros: a run of 20 writes one and
                // then codes run 4.
                while (run > 15) {
                    writeBits(acCodes[0xF0][0], acCodes[0xF0][1]);
                    run -= 16;
                }
                writeValue(acCodes, run, value);
                run = 0;
            }
            // Trailing zeros are sent as the single 0x00 code; a block ending on a non-zero
            // coefficient sends none.
            if (run > 0) {
                writeBits(acCodes[0x00][0], acCodes[0x00][1]);
            }
        }

        /** The Huffman code of (run, size) followed by the size low bits of the value. */
        void writeValue(int[][] table, int run, int value) throws IOException {
            // size is the bit length of the magnitude, and negatives go out as value - 1 cut to
            // size bits. Example: 5 gives size 3 and bits 101, -5 gives 010; for DC the run is 0,
            // so the size alone picks the code.
            int magnitude = Math.abs(value);
            int size = 0;
            while (magnitude > 0) {
                size++;
                magnitude >>= 1;
            }
            int[] code = table[(run << 4) | size];
            writeBits(code[0], code[1]);
            if (size > 0) {
                writeBits(value < 0 ? value - 1 : value, size);
            }
        }

        void writeBits(int value, int count) throws IOException {
            // The value is masked to count bits and appended below the pending ones; bits pushed
            // past the top of the int were already written.
            bitBuffer = (bitBuffer << count) | (value & ((1 << count) - 1));
            bitCount += count;
            while (bitCount >= 8) {
                int b = (bitBuffer >> (bitCount - 8)) & 0xFF;
                out.write(b);
                // A 0xFF in the entropy data is followed by a stuffed zero.
                if (b == 0xFF) {
                    out.write(0);
                }
                bitCount -= 8;
            }
        }

        @Override
        void finish() throws IOException {
            // The last byte is padded with one bits.
            if (bitCount > 0) {
                // The mask cuts 0x7F to 8 - bitCount one bits, which fills and flushes the last
                // byte before the end marker.
                writeBits(0x7F, 8 - bitCount);
            }
            out.write(0xFF);
            out.write(0xD9);
        }
    }

    /** Non-interlaced 8-bit RGB PNG; the rows (filter type 0) are deflated into IDAT chunks as they come. */
    static final class PngEncoder extends StripEncoder {
        final OutputStream out;
        final int width;
        /**
         * One deflate stream spans all rows, and its output may be split into IDAT chunks at any
         * byte, each at most the 65536-byte buffer.
         */
        final Deflater deflater = new Deflater();
        /**
         * A filter byte plus three bytes per pixel; index 0 is never written, so every row has
         * filter type 0, and alpha is dropped.
         */
        final byte[] row;
        final byte[] buffer = new byte[64 * 1024];

        PngEncoder(OutputStream out, int width, int height) throws IOException {
            this.out = out;
            this.width = width;
            row = new byte[1 + 3 * width];
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            // Thirteen bytes: width, height, bit depth 8, colour type 2 (RGB), then compression,
            // filter and interlace left 0.
            byte[] header = new byte[13];
            putInt(header, 0, width);
            putInt(header, 4, height);
            header[8] = 8;
            header[9] = 2;
            writeChunk("IHDR", header, header.length);
        }

        static void putInt(byte[] array, int offset, int value) {
            array[offset] = (byte) (value >> 24);
            array[offset + 1] = (byte) (value >> 16);
            array[offset + 2] = (byte) (value >> 8);
            array[offset + 3] = (byte) value;
        }

        /**
         * Length, type, data, then a CRC-32 over type and data, all big-endian; the int cast keeps
         * the CRC's 32 bits.
         */
        void writeChunk(String type, byte[] data, int length) throws IOException {
            byte[] word = new byte[4];
            putInt(word, 0, length);
            out.write(word);
            byte[] typeBytes = type.getBytes("US-ASCII");
            out.write(typeBytes);
            out.write(data, 0, length);
            CRC32 crc = new CRC32();
            crc.update(typeBytes);
            crc.update(data, 0, length);
            putInt(word, 0, (int) crc.getValue());
            out.write(word);
        }

        @Override
        void writeRows(int[] pixels, int rows) throws IOException {
            for (int r = 0; r < rows; r++) {
                for (int x = 0; x < width; x++) {
                    int color = pixels[r * width + x];
                    row[1 + 3 * x] = (byte) (color >> 16);
                    row[2 + 3 * x] = (byte) (color >> 8);
                    row[3 + 3 * x] = (byte) color;
                }
                // row is refilled for every row, so drain must take in all of it before the next
                // row is copied.
                deflater.setInput(row);
                drain();
            }
        }

        void drain() throws IOException {
            // needsInput turns true once the row is fully taken in; deflate may return 0 while it
            // keeps data back, and then no chunk is written.
            while (!deflater.needsInput()) {
                int length = deflater.deflate(buffer);
                if (length > 0) {
                    writeChunk("IDAT", buffer, length);
                }
            }
        }

        @Override
        void finish() throws IOException {
            // finish makes deflate emit what it held back; end frees the zlib state, so the
            // encoder cannot be used again, and IEND is written with length 0.
            deflater.finish();
            while (!deflater.finished()) {
                int length = deflater.deflate(buffer);
                if (length > 0) {
                    writeChunk("IDAT", buffer, length);
                }
            }
            deflater.end();
            writeChunk("IEND", buffer, 0);
        }
    }
}
