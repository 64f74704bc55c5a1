/*
 * Renders a word in black on white at text size 100, keeps the bitmap's ARGB pixels, and finds the
 * tight box of non-white pixels in it. getCorrelation takes a screen image as a row-major int
 * array and a line of rects, forms unions of those rects whose aspect ratio is close to the
 * template's, and scores each one by zero-normalized cross correlation of the low pixel byte. The
 * best union is written into the caller's matchingRect. computeCorrelation first box-averages the
 * larger region down to the smaller one's grid in the reused scratch array. centerLine and
 * refCenterLine are also reused, and are overwritten on every strip comparison.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;

import java.util.List;

/**
 * Each instance is one template: its pixels and tight box are built once in the constructor, then
 * read by every correlation call.
 */
public class TextTemplate {

    public String word;
    public String label;
    public int mode; // 1 = app name; 2 = quick symbol

    // bitmap data
    public int[] bitmapPixels;
    /**
     * Both equal the rendered bitmap's size: the rounded measureText width and the ink height from
     * getTextBounds.
     */
    public int width;
    public int height;
    /**
     * Right and bottom are exclusive, as in Rect. If no pixel differs from opaque white, all four
     * sides stay 0.
     */
    public final Rect textBounds = new Rect();

    /**
     * The word must render to a nonzero width and height; otherwise Bitmap.createBitmap throws
     * IllegalArgumentException.
     */
    public TextTemplate(String word, String label, int mode) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(100f);
        paint.setStyle(Paint.Style.FILL);

        Rect bounds = new Rect();
        // measureText gives the advance width, while getTextBounds gives the ink box relative to
        // the baseline origin, so bounds.top is negative for glyphs above the baseline.
        float textWidthApprox = paint.measureText(word);
        paint.getTextBounds(word, 0, word.length(), bounds);
        // create bitmap that tries to fit the text
        Bitmap bitmap = Bitmap.createBitmap(Math.round(textWidthApprox), bounds.height(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The x offset right-aligns the ink at the bitmap edge. For example, with an advance of
        // 300, bounds.left 5 and width 290, x = 5, so the ink spans 10 to 300. Passing -bounds.top
        // as the baseline puts the top of the ink on row 0.
        canvas.drawText(word, textWidthApprox - bounds.width() - bounds.left, -bounds.top, paint);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int[] pixels = new int[bitmapWidth * bitmapHeight];
        // Pixels are copied row-major with stride bitmapWidth, so pixel (x, y) sits at y *
        // bitmapWidth + x, the indexing used by every loop below.
        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        bitmapPixels = pixels;
        this.word = word;
        this.label = label;
        this.mode = mode;
        width = bitmapWidth;
        height = bitmapHeight;

        // let's find the detected (drawn) letters box
        // we cannot rely solely on the full bounds because that still gives us some padding depending on the word
        textBounds.left = 0;
        // Scans whole columns from the left. Anti-aliased gray edge pixels also differ from
        // 0xffffffff, so they count as ink.
        find_left:
        for (int x = 0; x < bitmapWidth; x++) {
            for (int y = 0; y < bitmapHeight; y++) {
                if (pixels[(y * bitmapWidth) + x] != 0xffffffff) {
                    textBounds.left = x;
                    break find_left;
                }
            }
        }
        textBounds.top = 0;
        find_top:
        for (int y = 0; y < bitmapHeight; y++) {
            for (int x = 0; x < bitmapWidth; x++) {
                if (pixels[(y * bitmapWidth) + x] != 0xffffffff) {
                    textBounds.top = y;
                    break find_top;
                }
            }
        }
        textBounds.right = 0;
        // This reads the width field, which equals bitmapWidth only because it is assigned above;
        // the assignment must stay before this scan.
        find_right:
        for (int x = width - 1; x >= 0; x--) {
            for (int y = 0; y < bitmapHeight; y++) {
                if (pixels[(y * bitmapWidth) + x] != 0xffffffff) {
                    // The +1 turns the last inked column into an exclusive right edge.
                    textBounds.right = x + 1;
                    break find_right;
                }
            }
        }
        textBounds.bottom = 0;
        find_bottom:
        for (int y = bitmapHeight -1; y >= 0; y--) {
            for (int x = 0; x < bitmapWidth; x++) {
                if (pixels[(y * bitmapWidth) + x] != 0xffffffff) {
                    textBounds.bottom = y + 1;
                    break find_bottom;
                }
            }
        }
    }

    /**
     * Grows only, never shrinks. It is sized to at least smallerRectBitmapWidth * 2 *
     * smallerRect.height() and holds the resampled larger region for one call.
     */
    public int[] scratch = new int[0];

    /**
     * Returns a value from 0 to 1. It returns 0 when the smaller rect is empty or either side has
     * no variation. The larger rect is resampled onto the smaller rect's grid so both sample sets
     * line up cell for cell.
     */
    public final double computeCorrelation(int[] largerRectBitmap, int largerRectBitmapWidth, Rect largerRect,
                              int[] smallerRectBitmap, int smallerRectBitmapWidth, Rect smallerRect) {
        if (scratch.length < smallerRectBitmapWidth * 2 * smallerRect.height()) {
            scratch = new int[smallerRectBitmapWidth * 2 * smallerRect.height()];
        }

        int[] scaledRectBitmap = scratch;

        // Cell (x, y) of the smaller rect receives the mean of its matching block in the larger
        // rect. The cells are stored densely with stride smallerRect.width().
        for (int y = 0; y < smallerRect.height(); y++) {
            for (int x = 0; x < smallerRect.width(); x++) {
                int avgBrightness = averageSample(largerRectBitmap, largerRectBitmapWidth, largerRect, smallerRect, x, y);
                scaledRectBitmap[y * smallerRect.width() + x] = avgBrightness;
            }
        }

        // average brightness for ZNCC
        double textBitmapAverage = 0;
        double rectBitmapAverage = 0;
        int totalPixels = 0;
        for (int y = 0; y < smallerRect.height(); y++) {
            for (int x = 0; x < smallerRect.width(); x++) {
                int rectBitmapAvgSample = scaledRectBitmap[y * smallerRect.width() + x] & 0xff;
                // smallerRect is in the smaller bitmap's own coordinates, so its left and top
                // offsets are added to reach the absolute index.
                int rectBitmapIndex = (smallerRect.top + y) * smallerRectBitmapWidth +
                        smallerRect.left + x;
                int textBitmapAvgSample = smallerRectBitmap[rectBitmapIndex] & 0xff;

                // we get values from 0-255 basically depending on brightness
                // 255 is white - empty pixel; lower values are darker
                // we have a lot of 255s, especially on the text bitmap, so we will center the data around 0
                // when doing cross correlation computing
                textBitmapAverage += textBitmapAvgSample;
                rectBitmapAverage += rectBitmapAvgSample;
                ++totalPixels;
            }
        }

        // Guards the divisions below when smallerRect has zero width or height.
        if (totalPixels == 0) {
            return 0;
        }

        textBitmapAverage /= totalPixels;
        rectBitmapAverage /= totalPixels;

        if (DebugSettings.debugSamplingRect && (largerRect.height() >= 2 || smallerRect.height() >= 2)) {
            StringBuilder textSample = new StringBuilder();
            StringBuilder rectSample = new StringBuilder();
            for (int y = 0; y < smallerRect.height(); y++) {
                for (int x = 0; x < smallerRect.width(); x++) {
                    int rectBitmapAvgSample = averageSample(largerRectBitmap, largerRectBitmapWidth, largerRect, smallerRect, x, y);
                    int rectBitmapIndex = (smallerRect.top + y) * smallerRectBitmapWidth +
                            smallerRect.left + x;
                    int textBitmapAvgSample = smallerRectBitmap[rectBitmapIndex] & 0xff;
                    textSample.append(textBitmapAvgSample > textBitmapAverage ? "O" : ".");
                    rectSample.append(rectBitmapAvgSample > rectBitmapAverage ? "O" : ".");
                }
                textSample.append("\n");
                rectSample.append("\n");
            }
        }

        // After the square roots below, these hold the root of the summed squared deviations, not
        // a variance. This makes the final quotient the Pearson coefficient.
        double textBitmapVariance = 0;
        double rectBitmapVariance = 0;
        for (int y = 0; y < smallerRect.height(); y++) {
            for (int x = 0; x < smallerRect.width(); x++) {
                int rectBitmapAvgSample = scaledRectBitmap[y * smallerRect.width() + x] & 0xff;
                int rectBitmapIndex = (smallerRect.top + y) * smallerRectBitmapWidth +
                        smallerRect.left + x;
                int textBitmapAvgSample = smallerRectBitmap[rectBitmapIndex] & 0xff;

                textBitmapVariance += Math.pow(textBitmapAvgSample - textBitmapAverage, 2);
                rectBitmapVariance += Math.pow(rectBitmapAvgSample - rectBitmapAverage, 2);
            }
        }

        // A flat region, such as an all-white candidate, would divide by zero, so it scores 0.
        if (rectBitmapVariance == 0 || textBitmapVariance == 0) {
            return 0;
        }

        textBitmapVariance = Math.sqrt(textBitmapVariance);
        rectBitmapVariance = Math.sqrt(rectBitmapVariance);

        double crossCorrelation = 0;
        for (int i = 0; i < smallerRect.height(); i++) {
            for (int j = 0; j < smallerRect.width(); j++) {
                int rectBitmapAvgSample = scaledRectBitmap[i * smallerRect.width() + j] & 0xff;
                int rectBitmapIndex = (smallerRect.top + i) * smallerRectBitmapWidth + smallerRect.left + j;
                int textBitmapAvgSample = smallerRectBitmap[rectBitmapIndex] & 0xff;
                crossCorrelation += (rectBitmapAvgSample - rectBitmapAverage) *
                        (textBitmapAvgSample - textBitmapAverage);
            }
        }
        // If every screen sample mirrors the template around its mean, the quotient is -1 and the
        // absolute value returns 1. Light text on a dark background therefore scores the same as
        // dark on light.
        crossCorrelation = crossCorrelation / (textBitmapVariance * rectBitmapVariance);
        return Math.abs(crossCorrelation);
    }

    /**
     * Maps cell (x, y) of smallerRect to a block of the larger bitmap and returns its mean low
     * byte. For example, with a larger width of 300 and a smaller width of 100, the ratio is 3, so
     * x = 10 averages columns largerRect.left + 30 up to, but not including, largerRect.left + 33.
     */
    public static int averageSample(int[] largerRectBitmap, int largerRectBitmapWidth, Rect largerRect, Rect smallerRect, int x, int y) {
        final float horizontalScalingRatio = (float) largerRect.width() / (float) smallerRect.width();
        final float verticalScalingRatio = (float) largerRect.height() / (float) smallerRect.height();

        // Coordinates are absolute in the larger bitmap and clamped to [0, right]. When the ratio
        // is below 1, the rounded block may be empty.
        int left = Math.max(0, Math.min(largerRect.right,
                Math.round((x * horizontalScalingRatio)) + largerRect.left));
        int top = Math.max(0, Math.min(largerRect.bottom,
                Math.round((y * verticalScalingRatio)) + largerRect.top));

        int right = Math.min(largerRect.right, Math.round(left + horizontalScalingRatio));
        int bottom = Math.min(largerRect.bottom, Math.round(top + verticalScalingRatio));

        int count = 0;
        int sum = 0;
        for (int iy = top; iy < bottom; iy++) {
            for (int ix = left; ix < right; ix++) {
                // The mask keeps only the lowest byte, the blue channel of an ARGB pixel. For the
                // gray template it equals brightness.
                int srcPixel = largerRectBitmap[iy * largerRectBitmapWidth + ix] & 0xff;
                sum = sum + srcPixel;
                ++count;
            }
        }
        // When the block is empty, 0f / 0f is NaN, and Math.round returns 0 for it.
        return Math.round((float) sum / (float) count);
    }

    /**
     * Compares width-to-height ratios. For example, a 200x50 rect (ratio 4) against a 300x100
     * template (ratio 3) gives 0.75, below 0.85, so it is rejected.
     */
    public final boolean isCloseInRatio(Rect rect, int templateWidth, int templateHeight) {
        float largerRatio = (float) rect.width() / (float) rect.height();
        float smallerRatio = (float) templateWidth / (float) templateHeight;

        final float ratioThreshold = 0.85f;

        float quotient = Math.min(largerRatio, smallerRatio) / Math.max(largerRatio, smallerRatio);
        return quotient >= ratioThreshold;
    }

    /**
     * In strip mode each rect is reduced to its one-pixel row at centerY, so only one row is
     * correlated.
     */
    public final double correlateRects(int[] largerRectBitmap, int largerRectBitmapWidth, Rect largerRect,
                                  int[] smallerRectBitmap, int smallerRectBitmapWidth, Rect smallerRect,
                                  boolean useStripsMatching) {
        double correlation;
        if (useStripsMatching) {
            // correlate only the center row of each rect
            refCenterLine.set(largerRect.left, largerRect.centerY(), largerRect.right, largerRect.centerY() + 1);
            centerLine.set(smallerRect.left, smallerRect.centerY(), smallerRect.right, smallerRect.centerY() + 1);
            correlation = computeCorrelation(largerRectBitmap, largerRectBitmapWidth , refCenterLine, smallerRectBitmap, smallerRectBitmapWidth, centerLine);
        } else {
            correlation = computeCorrelation(largerRectBitmap, largerRectBitmapWidth , largerRect, smallerRectBitmap, smallerRectBitmapWidth, smallerRect);
        }
        return correlation;
    }

    public final Rect centerLine = new Rect(), refCenterLine = new Rect();

    /**
     * Returns 0 unless a candidate passes the size and ratio checks. matchingRect is the output
     * and is written only when a candidate is scored.
     */
    public double getCorrelation(int[] image, int imageWidth, List<Rect> line, Rect matchingRect) {

        final boolean isQuickSymbol = (mode == 2);

        // A quick symbol is rejected when the line has more than twice as many rects as the word
        // has characters. For "ab", a line of 5 rects gives 0.
        if (isQuickSymbol && line.size() > word.length() * 2) {
            return 0;
        }

        // cap the number of rects per line
        final int maxRectsLine = 100;
        if (line.size() > maxRectsLine) {
            return 0;
        }

        double bestCorrelation = 0;

        final long startTime = SystemClock.elapsedRealtime();
        try {
            String continueString = "getCorrelation line = " + line;

            Rect lineRect = new Rect();

            // Symbols of one or two characters are scored on the whole line union at full
            // resolution, without the strip pre-pass.
            final boolean needsRectCorrelation = isQuickSymbol && word.length() <= 2;
            if (needsRectCorrelation) {
                // short quick symbols are matched against the union of the whole line
                for (int i = 0; i < line.size(); i++) {
                    lineRect.union(line.get(i));
                }

                // Unions under 8 pixels tall carry too few rows to correlate and are skipped, here
                // and in the loop below.
                if (lineRect.height() < 8) {
                    return 0;
                }

                if (!isCloseInRatio(lineRect, width, height)) {
                    return 0;
                }

                continueString = lineRect + "  -- proportions match so checking pixel matching";

                // This is set before scoring, so the line union is reported even when its
                // correlation turns out low.
                matchingRect.set(lineRect);

                bestCorrelation = getImageCorrelation(image, imageWidth, lineRect);
            } else {
                Rect bestRect = new Rect();

                // here the max found value of window correlation will be used
                // instead of overall correlation
                int count = 0;

                // Tries every contiguous run i..j. The union grows as j advances, so with the cap
                // of 100 rects there are at most 5050 candidates.
                for (int i = 0; i < line.size(); i++) {

                    lineRect.set(line.get(i));
                    for (int j = i; j < line.size(); j++) {

                        lineRect.union(line.get(j));

                        if (lineRect.height() < 8) {
                            continue;
                        }

                        // on API 23+ app names are only checked for candidates that start at the first rect
                        // or end at the last one
                        if (Build.VERSION.SDK_INT >= 23 && mode == 1 && count != 0 && j != line.size() - 1) {
                            continueString = "Discarding bounds candidate " + lineRect + " for app name since not in extremes" +
                                    " validCharIndex = " + count +
                                    " j = " + j +
                                    " word length = " + word.length() +
                                    " line.size() = " + line.size();

                            continue;
                        }

                        if (!isCloseInRatio(lineRect, width, height)) {
                            continue;
                        }

                        continueString = lineRect + "  -- proportions match so checking pixel matching";

                        // The cheaper center-row score ranks the candidates; only the winner gets
                        // the full two-dimensional score below.
                        double correlation = getStripImageCorrelation(image, imageWidth, lineRect);
                        if (correlation > bestCorrelation) {
                            continueString = "best correlation so far: " + correlation + " union = " + lineRect;
                            bestCorrelation = correlation;


                            // matchingRect changes only on a strictly better score. If no
                            // candidate passes, the caller's rect is left as it was.
                            matchingRect.set(lineRect);
                            bestRect.set(lineRect);
                        }
                    }
                    // count always equals i at the API check, so count != 0 means the run does not
                    // start at the first rect.
                    ++count;
                }

                // calculate full matching
                if (bestCorrelation < 0.3f) {
                    // Strip winners under 0.3 give 0. Otherwise the full-rect score of bestRect
                    // replaces the strip score, so the returned value can be higher or lower than
                    // the strip score.
                    bestCorrelation = 0;
                } else {
                    bestCorrelation = getImageCorrelation(image, imageWidth, bestRect);
                }
            }
        } finally {
            final long endTime = SystemClock.elapsedRealtime();

        }
        return bestCorrelation;
    }

    /**
     * Treats whichever side is wider as the larger one, since computeCorrelation only averages
     * down. It compares the full bitmap width, not the textBounds width, although textBounds is
     * the region that is correlated.
     */
    public final double getImageCorrelation(int[] image, int imageWidth, Rect lineRect) {
        double correlation;
        if (width > lineRect.width()) {
            // target is larger than screen text; switch parameters
            correlation = correlateRects(
                    bitmapPixels, width, textBounds,
                    image, imageWidth, lineRect,
                    false
            );
        } else {
            correlation = correlateRects(
                    image, imageWidth, lineRect,
                    bitmapPixels, width, textBounds,
                    false
            );
        }

        return correlation;
    }

    /**
     * Same choice of larger side as getImageCorrelation, but only the center rows are correlated.
     */
    public final double getStripImageCorrelation(int[] image, int imageWidth, Rect lineRect) {
        // correlates only the center rows of the two rects
        double correlation;

        if (width > lineRect.width()) {
            // target is larger than screen text; switch parameters
            correlation = correlateRects(
                    bitmapPixels, width, textBounds,
                    image, imageWidth, lineRect,
                    true
            );
        } else {
            correlation = correlateRects(
                    image, imageWidth, lineRect,
                    bitmapPixels, width, textBounds,
                    true
            );
        }

        return correlation;

    }
}
