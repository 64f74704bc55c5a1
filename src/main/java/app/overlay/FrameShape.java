/*
 * Manages frame shapes: six built-in shapes picked by index, plus shapes listed in a downloaded
 * file. The list is parsed into a protobuf kept in preferences, and each entry's image and mask
 * files are requested; when the list changes, cached files it no longer names are deleted.
 * Subclasses supply getPath, which the two render methods fill into a bitmap after a rotation and
 * a vertical scale about the centre.
 */
package app.overlay;

import com.dalnonia.dalnonia.FrameshapeProto$FrameShape;
import com.dalnonia.dalnonia.FrameshapeProto$FrameShapes;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Base64;


import androidx.collection.ArraySet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public abstract class FrameShape {
    /**
     * Six entries, one per built-in case in createForIndex; its length is the index where
     * downloaded shapes begin.
     */
    public static final int[] frameOrder = new int[] {
            0,
            1,
            3,
            2,
            4,
            5,
    };
    /**
     * Starts as the unit rectangle (0,0)-(1,1); getBounds returns this same instance, so a caller
     * that changes it changes the shape's bounds.
     */
    public final RectF bounds;

    public FrameShape() {
        super();

        bounds = new RectF(0, 0, 1, 1);
    }

    public static void downloadShapes(final Context context) {
        // The age argument is the remote config value multiplied by 1000. A file returned here is
        // synced at once, and the callback sends a downloaded file through the same sync.
        File listFile = FileDownloader.getFileWithCallback(context, "shapes_v2.txt", RemoteConfigManager.buildFallbackUrl("shapes_v2.txt"), 1000L * RemoteConfigManager.etffss.get(), downloaded -> syncShapeList(context, downloaded));
        if (listFile != null) {
            syncShapeList(context, listFile);
        }
    }

    /**
     * Expects name|file|mask|left,top,right,bottom, e.g. "star|s.png|sm.png|0,0,10,10". A line
     * with fewer than four fields, a rect without exactly four parts or a non-integer coordinate
     * adds nothing, and fields after the fourth are ignored.
     */
    public static void parseShapeLine(Context context, final String line, FrameshapeProto$FrameShapes.Builder target) {
        String[] linePartsArray = line.split("\\|");
        if (linePartsArray.length < 4) {
            return;
        }
        String[] rectPartsArray = linePartsArray[3].split(",");
        if (rectPartsArray.length != 4) {
            return;
        }
        final FrameshapeProto$FrameShape.Builder shapeBuilder = FrameshapeProto$FrameShape.newBuilder().setName(linePartsArray[0]).setFilename(linePartsArray[1]).setMaskFilename(linePartsArray[2]);
        try {
            shapeBuilder.setLeft(Integer.parseInt(rectPartsArray[0])).setTop(Integer.parseInt(rectPartsArray[1])).setRight(Integer.parseInt(rectPartsArray[2])).setBottom(Integer.parseInt(rectPartsArray[3]));
        } catch (NumberFormatException ex) {
            Arrays.toString(rectPartsArray);
            return;
        }
        // Both files are requested with no callback, and the shape is added whatever those
        // requests return.
        FileDownloader.getFileWithCallback(context, shapeBuilder.getFilename(), RemoteConfigManager.buildFallbackUrl(shapeBuilder.getFilename()), -1L, null);
        FileDownloader.getFileWithCallback(context, shapeBuilder.getMaskFilename(), RemoteConfigManager.buildFallbackUrl(shapeBuilder.getMaskFilename()), -1L, null);
        target.addFrameShape(shapeBuilder.build());
    }

    public static void syncShapeList(Context context, File listFile) {
        FrameshapeProto$FrameShapes oldShapes = Preferences.getFrameShapes(context);
        String newMd5 = AppUtils.computeMd5(new FileChunkProvider(listFile), null);
        // A matching hash means this list was already parsed, so nothing is re-read or deleted.
        if (oldShapes.getContentsMd5().equals(newMd5)) {
            return;
        }
        FrameshapeProto$FrameShapes.Builder newShapesBuilder = FrameshapeProto$FrameShapes.newBuilder().setContentsMd5(newMd5);
        try (FileInputStream fs = new FileInputStream(listFile)) {
            listFile.getPath();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(fs))) {
                String line;
                do {
                    line = reader.readLine();
                    if (line != null) {
                        parseShapeLine(context, line, newShapesBuilder);
                    }
                } while (line != null);
            }
        } catch (IOException ex) {
            // A read error keeps the lines parsed so far, and that partial list is still saved
            // below under the new hash.
            CrashLogger.logNonFatal(ex, "zq", "Error while reading file with frame shape list");
        }
        // Each list is reduced to the set of image and mask file names it references, so the two
        // sets can be compared.
        ArraySet<String> previousFileNames = new ArraySet<>(0);
        ArraySet<String> newFileNames = new ArraySet<>(0);
        for (int i = 0; i < oldShapes.getFrameShapeCount(); ++i) {
            FrameshapeProto$FrameShape oldShape = oldShapes.getFrameShape(i);
            previousFileNames.add(oldShape.getFilename());
            previousFileNames.add(oldShape.getMaskFilename());
        }

        for (int i = 0; i < newShapesBuilder.getFrameShapeCount(); ++i) {
            FrameshapeProto$FrameShape newShape = newShapesBuilder.getFrameShape(i);
            newFileNames.add(newShape.getFilename());
            newFileNames.add(newShape.getMaskFilename());
        }

        // Delete cached files that no shape in the new list refers to.
        for (String fileName : previousFileNames) {
            if (newFileNames.contains(fileName)) {
                continue;
            }
            // Delete failures are ignored, so one bad file stops neither the other deletions nor
            // the save.
            try {
                if (AppUtils.isCacheFileExists(context, fileName)) {
                    AppUtils.getCacheFile(context, fileName).delete();
                }
            } catch (Exception ex) {
            }
        }
        Preferences.setSharedPrefValue(context, "frame_shapes", Base64.encodeToString(newShapesBuilder.build().toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP), false, false);
    }

    public static FrameShape createForIndex(Context context, int index) {
        switch (index) {
            case 0:
                return new CircleFrameShape();
            case 1:
                return new SquareFrameShape();
            case 2:
                return new HeartFrameShape();
            case 3:
                return new RoundedSquareFrame();
            case 4:
                return new CloudFrameShape();
            case 5:
                return new SpikeyFrame();
        }
        // Any index past the built-ins maps to a downloaded shape; with six built-ins, index 7
        // gives downloaded entry 1.
        return new FrameShapeOverlay(context, index - frameOrder.length);
    }

    public static int toIndex(int index) {
        return index;
    }

    public static int countShapes(Context context) {
        // Built-ins plus downloaded entries, e.g. 6 + 3 = 9, so valid indexes for createForIndex
        // run from 0 to 8.
        return frameOrder.length + Preferences.getFrameShapes(context).getFrameShapeCount();
    }

    public static void downloadShapesAsync(Context context) {
        // Each call starts a new thread, so the download, parsing and file deletion run off the
        // caller's thread.
        new Thread(() -> downloadShapes(context)).start();
    }

    public RectF getBounds(Context context) {
        return bounds;
    }

    public Path getPath(int width, int height) {
        // The base class has no path; both render methods rely on a subclass returning one.
        return null;
    }

    /**
     * Builds a mask in a new ARGB_8888 bitmap: black background with the shape filled white and
     * anti-aliased.
     */
    public Bitmap renderMask(Context context, int angle, float scaleV, int width, int height) {

        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dst);

        canvas.drawColor(Color.BLACK);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.WHITE);

        Path shape = getPath(width, height);

        canvas.save();

        float cX = (float) width / 2;
        float cY = (float) height / 2;

        // The path is transformed by the later call first: it is rotated by angle degrees about
        // the centre, then scaled vertically by scaleV, so scaleV 0.5 squashes the rotated shape
        // to half height.
        canvas.scale(1, scaleV, cX, cY);
        canvas.rotate(angle, cX, cY);

        canvas.drawPath(shape, fill);

        canvas.restore();

        return dst;
    }

    /**
     * Same transform as renderMask, but the shape is filled black on a transparent background, so
     * only the shape's pixels are opaque.
     */
    public Bitmap renderShape(Context context, int angle, float scaleV, int width, int height) {

        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dst);

        canvas.drawColor(Color.TRANSPARENT);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.BLACK);

        Path shape = getPath(width, height);

        canvas.save();

        float cX = (float) width / 2;
        float cY = (float) height / 2;

        canvas.scale(1, scaleV, cX, cY);
        canvas.rotate(angle, cX, cY);

        canvas.drawPath(shape, fill);

        canvas.restore();

        return dst;
    }

    public abstract String getName(Context cx);
}
