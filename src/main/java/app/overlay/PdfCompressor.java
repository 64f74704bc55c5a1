/*
 * Rewrites a PDF from a file to a stream line by line, adding one URI link annotation and
 * re-encoding suitable images. writeLinkAnnotations reads the file twice. The first pass finds the
 * highest object number. The second copies each line, adds an /Annots reference to page
 * dictionaries, appends the new annotation object after the highest-numbered object and hands
 * image XObjects to copyImageStream. Stream bodies are copied as raw bytes whose count comes from
 * the preceding /Length line, so line reads and byte reads share one stream.
 */
package app.overlay;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PdfCompressor {
    /**
     * Group 1 is the key with its space, group 2 the number, and group 3 any trailing dictionary
     * end and stream keyword; copyImageStream reuses groups 1 and 3 to rebuild the line around a
     * new length.
     */
    public static final Pattern lengthPattern = Pattern.compile("(/Length )(\\d+)(>> stream.*)*");
    public static final Pattern length1Pattern = Pattern.compile("(/Length1 )(\\d+)(>> stream.*)*");
    /**
     * Matches a line on which the dictionary closes and the stream starts, which is where the raw
     * stream bytes begin.
     */
    public static final Pattern streamPattern = Pattern.compile("^.*(>> stream.*)");

    /**
     * The x1, y1, x2 and y2 values become the annotation's /Rect, and quality is passed to
     * copyImageStream. The new object takes number lastObjectNumber + 1, and every annotated page
     * refers to that one object.
     */
    public static void writeLinkAnnotations(int quality, int x1, int y1, int x2, int y2, File inputFile, OutputStream outputStream, PdfProgressListener listener) throws IOException, DataFormatException {
        String line;
        int lastObjectNumber = 0;
        boolean pageStarted = false;
        int objectNumber;
        float progress = 0f;
        float increment = 0.5f;
        int existingLength = 0;
        boolean objectFound;
        // A line longer than 10240 bytes makes readLine return null, which ends that pass early.
        byte[] lineBuffer = new byte[10 * 1024];
        // Only object headers that stand alone on their line with generation 0 are recognised.
        Pattern objectPattern = Pattern.compile("^(\\d+) 0 obj[\n]*$");
        // First pass: find the highest object number in the file.
        try(FileInputStream fis = new FileInputStream(inputFile)) {
            try(BufferedInputStream bis = new BufferedInputStream(fis)) {
                do {
                    line = readLine(bis, lineBuffer);
                    if(line != null) {
                        // A cheap suffix test skips most lines before the regex runs.
                        if(!line.endsWith("obj")) continue;
                        Matcher matcher = objectPattern.matcher(line);
                        if(!matcher.find()) continue;
                        objectNumber = Integer.parseInt(matcher.group(1));
                        lastObjectNumber = Math.max(lastObjectNumber, objectNumber);
                    }
                } while(line != null && !line.equals("%%EOF"));
            }
        }
        objectFound = false;
        // Second pass: copy the file, adding a link annotation and recompressing images.
        try(FileInputStream fis = new FileInputStream(inputFile)) {
            do {
                // The second pass reads from the unbuffered stream because raw stream bytes are
                // read from it directly below; a buffered wrapper would have consumed them ahead
                // of readLine.
                line = readLine(fis, lineBuffer);
                if(line == null) {
                    break;
                }
                // readLine drops the newline, so it is restored here; a carriage return before it
                // stays part of the line.
                line = line + "\n";
                outputStream.write(line.getBytes(StandardCharsets.UTF_8));
                // The /Annots entry is written right after the first /Contents line that follows a
                // page dictionary's opening line.
                if(pageStarted && line.startsWith("/Contents")) {
                    String annotations = "/Annots [ " + (lastObjectNumber + 1) + " 0 R ]\n";
                    outputStream.write(annotations.getBytes(StandardCharsets.UTF_8));
                    pageStarted = false;
                }
                if(line.contains("obj")) {
                    Matcher matcher = objectPattern.matcher(line);
                    if(matcher.find()) {
                        objectNumber = Integer.parseInt(matcher.group(1));
                        // Seeing the highest-numbered object arms the flag, so the annotation
                        // object is written right after that object's endobj line.
                        if(objectNumber == lastObjectNumber) {
                            objectFound = true;
                        }
                    }
                }
                if(objectFound && line.startsWith("endobj")) {
                    String linkAnnotation = (lastObjectNumber + 1) + " 0 obj\n"
                            + "<</A << "
                            + "/S /URI "
                            + "/Type /Action "
                            + "/URI (" + "https://links.example/app" + ")"
                            + " >> "
                            + "/Rect [ "
                            + x1 + " "
                            + y1 + " "
                            + x2 + " "
                            + y2
                            + " ] "
                            + "/Subtype /Link "
                            + "/Type /Annot"
                            + ">>\n"
                            + "endobj\n";
                    outputStream.write(linkAnnotation.getBytes(StandardCharsets.UTF_8));
                    objectFound = false;
                }
                if(line.startsWith("<</Type /Page")) {
                    pageStarted = true;
                } else if(line.startsWith("<</Type /XObject")) {
                    // copyImageStream reads and writes the XObject's remaining dictionary lines,
                    // and possibly its stream, from this same stream.
                    copyImageStream(quality, fis, outputStream);
                } else if(PdfCompressor.lengthPattern.matcher(line).find()) {
                    existingLength = PdfCompressor.parseLength(line);
                    if(existingLength == -1) {
                        return;
                    }
                } else if(PdfCompressor.length1Pattern.matcher(line).find() && existingLength == 0) {
                    Matcher matcher = PdfCompressor.length1Pattern.matcher(line);
                    if(matcher.find()) {
                        matcher.group(2);
                        existingLength = Integer.parseInt(matcher.group(2));
                    } else {
                        existingLength = -1;
                    }
                }
                // With a length pending, the stream body is copied as raw bytes instead of through
                // readLine, then the length is cleared so the next stream needs its own /Length.
                if(streamPattern.matcher(line).find() && existingLength > 0) {
                    byte streamBuffer[] = new byte[existingLength];
                    outputStream.write(streamBuffer, 0, fis.read(streamBuffer, 0, existingLength));
                    existingLength = 0;
                }
                // Each line adds half of the previous increment, so reported progress runs 0.5,
                // 0.75, 0.875 and approaches 1.
                progress += increment;
                listener.onProgress(progress);
                increment /= 2f;
            } while(!line.equals("%%EOF"));
        }
    }

    /**
     * Reads the dictionary lines of one image XObject. An 8-bit DeviceRGB FlateDecode image
     * without /SMask, whose data inflates to exactly width × height × 3 bytes, is written as
     * /Filter /DCTDecode with the compressed bitmap and a rebuilt /Length line. Lines read before
     * that point are mostly copied through, but the FlateDecode line of a maskless RGB image is
     * held back until the outcome is known.
     */
    public static void copyImageStream(int compressQuality, final InputStream inputStream, final OutputStream outputStream) throws IOException, DataFormatException {
        String line = "";
        byte[] lineBuffer = new byte[10 * 1024];
        boolean foundSmask = false;
        int width = 0;
        int height = 0;
        boolean isRgb = false;
        boolean foundSubtype = false;
        int bitsPerComponent = 0;
        boolean foundFilter = false;
        int length = 0;
        boolean isGrayscale = false;
        String prop2 = "";
        String prop1 = "";
        boolean xobjectDone = false;
        while(!xobjectDone) {
            line = readLine(inputStream, lineBuffer);
            if(line == null) {
                break;
            }
            if(line.startsWith("endstream")) {
                break;
            }
            if(line.startsWith("/SMask")) {
                foundSmask = true;
            } else
            if(line.startsWith("/ColorSpace /DeviceGray")) {
                isGrayscale = true;
            } else
            if(line.startsWith("/Subtype /Image")) {
                foundSubtype = true;
                isRgb = false;
                bitsPerComponent = 0;
                foundFilter = false;
            } else
            if(line.startsWith("/Width ")) {
                width = Integer.parseInt(line.replace("/Width ", ""));
            } else
            if(line.startsWith("/Height ")) {
                height = Integer.parseInt(line.replace("/Height ", ""));
            } else
            if(line.startsWith("/ColorSpace /DeviceRGB")) {
                isRgb = true;
            } else
            if(line.startsWith("/BitsPerComponent ")) {
                bitsPerComponent = Integer.parseInt(line.replace("/BitsPerComponent ", ""));
            } else
            if(line.startsWith("/Filter /FlateDecode")) {
                foundFilter = true;
                // the filter line is replaced later for RGB images without a mask
                if(!foundSmask && isRgb) {
                    continue;
                }
            } else
            if(PdfCompressor.lengthPattern.matcher(line).find()) {
                length = PdfCompressor.parseLength(line);
                Matcher lengthMatcher = PdfCompressor.lengthPattern.matcher(line);
                if(lengthMatcher.find()) {
                    lengthMatcher.group(1);
                    prop1 = lengthMatcher.group(1);
                } else {
                    prop1 = "";
                }
                Matcher lengthMatcher2 = PdfCompressor.lengthPattern.matcher(line);
                if(lengthMatcher2.find()) {
                    lengthMatcher2.group(3);
                    prop2 = lengthMatcher2.group(3);
                } else {
                    prop2 = "";
                }
                if(length == -1) {
                    return;
                }
            }
            // This check runs after each line, and the raw data is read right after the line that
            // completes it, so the conversion relies on the image data starting directly after
            // that line.
            if(!foundSmask && foundSubtype && width > 0 && height > 0 && isRgb && bitsPerComponent == 8 && foundFilter && length > 0) {
                byte[] streamData = new byte[length];
                inputStream.read(streamData, 0, length);
                Inflater inflater = new Inflater();
                inflater.setInput(streamData);
                // The buffer holds exactly 3 bytes per pixel; a 100 × 50 image needs 15000 bytes.
                byte[] decompressedData = new byte[3 * (width * height)];
                int decompressedLength = inflater.inflate(decompressedData);
                inflater.end();
                // A short inflate means the data is not plain packed RGB, so the original filter,
                // length and data are copied and the method returns.
                if(decompressedLength != decompressedData.length) {
                    outputStream.write(("/Filter /FlateDecode\n" + line + "\n").getBytes(StandardCharsets.UTF_8));
                    outputStream.write(streamData);
                    return;
                }
                outputStream.write("/Filter /DCTDecode\n".getBytes(StandardCharsets.UTF_8));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                int[] pixels = new int[width * height];
                int i = 0;
                while(true) {
                    for(; i < decompressedData.length; i += 3) {
                        // Each RGB triple becomes one opaque ARGB pixel: bytes 0x12, 0x34 and 0x56
                        // give 0xFF123456.
                        pixels[i / 3] = 0xFF000000 | ((0xFF & decompressedData[i]) << 16) | ((0xFF & decompressedData[i + 1]) << 8) | (0xFF & decompressedData[i + 2]);
                    }
                    break;
                }
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                AppUtils.compressBitmap(bitmap, compressQuality, (OutputStream) baos);
                // The length line is rebuilt around the compressed size: with prop1 "/Length ",
                // 2048 bytes and prop2 ">> stream", it reads "/Length 2048>> stream".
                outputStream.write((prop1 + baos.size() + prop2 + "\n").getBytes(StandardCharsets.UTF_8));
                outputStream.write(baos.toByteArray());
                baos.size();
                return;
            }
            line = line + "\n";
            outputStream.write(line.getBytes(StandardCharsets.UTF_8));
            // An image with a mask or a gray colour space stops the scan once the current line is
            // copied, and the caller handles the rest.
            if(foundSmask || isGrayscale) {
                return;
            }
            xobjectDone = line.isEmpty();
        }
    }

    /**
     * Returns -1 when the line holds no /Length value.
     */
    public static int parseLength(String line) {
        Matcher lengthMatcher = PdfCompressor.lengthPattern.matcher(line);
        if(lengthMatcher.find()) {
            lengthMatcher.group(2);
            return Integer.parseInt(lengthMatcher.group(2));
        }
        return -1;
    }

    /**
     * Reads single bytes so the stream stays positioned just after the newline, letting callers
     * read raw stream data next. Returns null at end of input, including for a last line with no
     * newline, and when the buffer fills before a newline. Bytes are decoded as UTF-8.
     */
    public static String readLine(InputStream inputStream, byte[] buffer) throws IOException {
        int length = buffer.length;
        int i = 0;
        while(i < length) {
            if(inputStream.read(buffer, i, 1) == -1) {
                return null;
            }
            if(buffer[i] == '\n') {
                return new String(buffer, 0, i, StandardCharsets.UTF_8);
            }
            i++;
        }
        return null;
    }

    /**
     * Receives the running progress total after each line of the second pass.
     */
    public interface PdfProgressListener {
        void onProgress(float progress);
    }
}
