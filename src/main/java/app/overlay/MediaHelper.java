/*
 * Writes and reads a trailer that appends a serialized FileAdditionalInfo after rendered content.
 * createInfoStream yields the rendered bytes, then the info followed by 17 bytes: a 4-byte
 * big-endian length, nine ASCII letters and four zero bytes. The readers check that trailer at the
 * file's end in getAdditionalInfoLength and then seek back by 17 plus the length to the info,
 * which readThumbnailSize decodes as a leading varint and parseInfo as the whole message.
 */
package app.overlay;

import android.content.Context;

import com.dalnonia.dalnonia.ScreenInfoProto$FileAdditionalInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import com.dalnonia.dalnonia.ScreenInfoProto$WebElementPropertiesList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;

public class MediaHelper {

    /**
     * Creates a reader that first returns the rendered text blocks and then the info
     * with a 17-byte trailer appended.
     * <p>
     * The info chunk is: [INFO] [SIZE_OF_INFO][MAGIC]
     * <p>
     * INFO: A serialized protobuf
     * SIZE_OF_INFO: 4-byte size of INFO
     * MAGIC: nine ASCII bytes followed by four zero bytes
     *
     * @param collectionProto The info detail to be appended.
     */
    public static ChunkedReader createInfoStream(final RecentItem renderer,
                                                 final ScreenInfoProto$FileAdditionalInfo collectionProto,
                                                 final List<ScreenInfoProto$TextBlock> webResources) {
        // A copy of the caller's proto, extended with the page properties exported from renderer.
        ScreenInfoProto$FileAdditionalInfo.Builder builder = ScreenInfoProto$FileAdditionalInfo.newBuilder(collectionProto);
        ScreenInfoProto$WebElementPropertiesList webPage = renderer.exportProperties(webResources);
        builder.setWebPage(webPage);
        return new ChunkedReader() {
            // Which chunk getData() returns next; execute() starts over.
            public int state = 0;

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void execute() {
                state = 0;
            }

            @Override
            public byte[] getData() {
                // First call returns the rendered bytes, second the info plus trailer, then null
                // until execute resets the sequence.
                if (state == 0) {
                    state++;
                    return renderer.renderToBytes(webResources);
                } else if (state == 1) {
                    state++;
                    // Built on the second call, so it holds whatever the builder contains at that
                    // moment.
                    final byte[] infoBytes = builder.build().toByteArray();
                    // 4 bytes for the size of the info, then the magic
                    ByteBuffer prependedBytes = ByteBuffer.allocate(17);

                    // A ByteBuffer view writes big-endian at bytes 0 to 3; a length of 300 becomes
                    // 00 00 01 2C.
                    prependedBytes.asIntBuffer().put(infoBytes.length);
                    prependedBytes.put(4, (byte) 'S');
                    prependedBytes.put(5, (byte) 'C');
                    prependedBytes.put(6, (byte) 'R');
                    prependedBytes.put(7, (byte) 'E');
                    prependedBytes.put(8, (byte) 'E');
                    prependedBytes.put(9, (byte) 'N');
                    prependedBytes.put(10, (byte) 'P');
                    prependedBytes.put(11, (byte) 'L');
                    prependedBytes.put(12, (byte) 'E');
                    prependedBytes.put(13, (byte) '\0');
                    prependedBytes.put(14, (byte) '\0');
                    prependedBytes.put(15, (byte) '\0');
                    prependedBytes.put(16, (byte) '\0');
                    // Info then trailer: a 300-byte info yields 317 bytes, with the trailer at
                    // offsets 300 to 316.
                    List<byte[]> byteList = Arrays.asList(infoBytes, prependedBytes.array());
                    int count = 0;
                    for (int i = 0; i < 2; i++) {
                        count += byteList.get(i).length;
                    }
                    byte[] mergedArrays = Arrays.copyOf(byteList.get(0), count);
                    int start = byteList.get(0).length;
                    for (int i = 1; i < 2; i++) {
                        byte[] array = byteList.get(i);
                        System.arraycopy(array, 0, mergedArrays, start, array.length);
                        start += array.length;
                    }
                    return mergedArrays;

                } else {
                    return null;
                }
            }
        };
    }

    /**
     * Returns -1 when the file has no info or an exception occurs; otherwise the value of the
     * info's first field, which must be a varint.
     */
    public static long readThumbnailSize(File file) {
        long thumbnailSize = -1;

        int infoLength = getAdditionalInfoLength(file);
        if (infoLength <= 0)
            return thumbnailSize;

        byte[] lengthAsBytes = new byte[8]; // a tag byte and up to 7 varint bytes
        try (InputStream stream = new FileInputStream(file)) {
            // The info starts at file length minus 17 minus its size; a 1000-byte file with 300
            // bytes of info skips 683.
            if (stream.skip((file.length() - 17L - infoLength)) == -1)
                return thumbnailSize;

            int bytesRead = stream.read(lengthAsBytes, 0, 8);
            if (bytesRead != -1) {
                if (!((lengthAsBytes[0] & 0x7) == 0)) {
                    // Thrown inside the try, so it is logged and -1 is returned.
                    throw new IllegalArgumentException("Not a varint");
                }

                long value = 0;
                for (int i = 1; i < 8; i++) {
                    // Each byte adds its low 7 bits, lowest group first, until a byte without the
                    // high bit; 0xAC 0x02 gives 0x2C | (2 << 7) = 300.
                    value |= (((long) lengthAsBytes[i]) & 0x7FL) << ((i - 1) * 7);
                    if ((lengthAsBytes[i] & 0x80) == 0) {
                        break;
                    }
                }
                return value;
            }
        } catch (Exception e) {
            CrashLogger.logException(e,"qq","getThumbnailSize", null);
        }
        return thumbnailSize;
    }


    /**
     * Returns -1 for a missing file, a failed read or a length that cannot fit, 0 when the trailer
     * does not match, otherwise the stored info length.
     */
    public static int getAdditionalInfoLength(File file) {
        if (!file.exists()) {
            return -1;
        }

        byte[] bytes = new byte[17];
        try (InputStream stream = new FileInputStream(file)) {

            if (stream.skip((file.length() - 17L)) == -1)
                return -1;

            if (stream.read(bytes, 0, bytes.length) == -1) {
                return -1;
            }
        } catch (Exception e) {
            // bytes that were not read fail the trailer check below
        }

        int length = 0;
        // All thirteen bytes after the length must match; otherwise length stays 0.
        if ((bytes[13] == 0 && bytes[14] == 0 && bytes[15] == 0 && bytes[16] == 0) // zero bytes after the magic
                && bytes[4] == 'S' && bytes[5] == 'C' && bytes[6] == 'R' && bytes[7] == 'E'
                && bytes[8] == 'E' && bytes[9] == 'N' && bytes[10] == 'P' && bytes[11] == 'L'
                && bytes[12] == 'E') {
            IntBuffer b = ByteBuffer.wrap(bytes, 0, 4).asIntBuffer();
            length = b.get();
        }

        if (length == 0) {
            return 0;
        }

        // The info must fit before the trailer: a 100-byte file with length 90 fails since 90 >
        // 83. Callers treat any result <= 0 as no info.
        if (length > file.length() - 17L) {
            return -1;
        }

        return length;
    }


    /**
     * Resolves the name through FileHelper; a null name gives null.
     */
    public static ScreenInfoProto$FileAdditionalInfo readInfo(Context ctx, String fileName, boolean inMediaProvider) {
        if (fileName == null) {
            return null;
        }

        File file = FileHelper.findPayloadFile(ctx, fileName, inMediaProvider);
        return readInfoFromFile(file);
    }

    public static ScreenInfoProto$FileAdditionalInfo readInfoFromFile(File file) {
        byte[] bytes = readInfoBytes(file);
        if (bytes == null) {
            return null;
        }

        return parseInfo(bytes);
    }

    /**
     * Any parse exception yields null, the same result callers see for a file without info.
     */
    public static ScreenInfoProto$FileAdditionalInfo parseInfo(byte[] bytes) {
        ScreenInfoProto$FileAdditionalInfo info;
        try {
            info = ScreenInfoProto$FileAdditionalInfo.parseFrom(bytes);
        } catch (Exception e) {
            return null;
        }
        return info;
    }

    /**
     * Returns null for a null or missing file, a file without a valid trailer, or a failed skip or
     * read.
     */
    public static byte[] readInfoBytes(File file) {
        if (file == null) {
            return null;
        } else if (!file.exists()) {
            return null;
        } else {
            int infoSize = getAdditionalInfoLength(file);
            if (infoSize <= 0) {
                return null;
            }
            final byte[] infoBytes = new byte[infoSize];
            try (InputStream stream = new FileInputStream(file)) {
                if (stream.skip(file.length() - 17L - infoBytes.length)
                        == -1 || stream.read(infoBytes, 0, infoBytes.length) == -1) {
                    return null;
                }

            } catch (Exception e) {
                return null;
            }
            return infoBytes;
        }
    }
}
