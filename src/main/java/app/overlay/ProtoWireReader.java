package app.overlay;

/**
 * Reader for wired format for protocol buffer.
 */
public class ProtoWireReader {

    /**
     * Reads a base-128 varint starting at offset.
     */
    public static int readVarint(final byte[] array, int offset) {
        // offset must index a byte inside the array, but the whole varint need not fit.
        if (offset < 0 || offset >= array.length) {
            throw new IllegalArgumentException("offset = " + offset + " is invalid. offset = ");
        }
        // Each byte gives its low 7 bits, least significant group first. For example, 0xAC 0x02
        // yields 0x2C | (0x02 << 7) = 300.
        int htode = array[offset] & 0x7F;
        int shift = 0;
        for (;;) {
            // Check for the most significant bit of array[offset]
            // When it's zero, we're done.
            if ((array[offset] & 0x80) == 0) {
                break;
            }

            // stop at the end of the array.
            if (offset + 1 >= array.length) {
                // A varint cut off by the array end returns the bits read so far instead of
                // failing.
                break;
            }

            // Otherwise, take the lower 7 bits of the next byte.
            final int hibits = array[++offset] & 0x7F;

            // Each byte conveys 7 bits info, so look another 7 bit place.
            shift++;
            htode |= (hibits << (7 * shift));
        }
        return htode;
    }

    /**
     * Scans tags from offset and returns the index just past the first tag whose field number
     * matches, which is where its value starts. Nested messages are not entered.
     */
    public static int skipToField(final byte[] array, int offset, final int fieldNumber) {
        if (offset < 0) {
            throw new IllegalArgumentException("Invalid offset for skipToBegin offset = " + offset);
        }
        int fieldNum;
        int i=offset;
        while (i < array.length) {
            final int typeWireType = readVarint(array, i);
            // A tag is (fieldNumber << 3) | wireType. For example, tag 0x12 is field 2 with wire
            // type 2.
            final int wireType = typeWireType & 0x7;
            fieldNum = typeWireType >> 3;

            i = skipVarint(array, i);
            if (fieldNum == fieldNumber) {
                return i;
            }
            // Wire types are 0 varint, 1 fixed 64-bit, 2 length-prefixed and 5 fixed 32-bit.
            // Skipping the value leaves i on the next tag.
            switch (wireType) {
                case 0:
                    i = skipVarint(array, i);
                    break;
                case 1:
                    i += 8;
                    break;
                case 2:
                    final int length = readVarint(array, i);
                    i = skipVarint(array, i);
                    i += length;
                    break;
                case 5:
                    i += 4;
                    break;
                default:
                    // Unknown. Just ignore.
                    continue;
            }

        }
        // Also returned when a skip jumps past the end of the array.
        return -1;
    }

    /**
     * Skip the varint in the array, starting offset, and return the new offset.
     * @param array The buffer to read from
     * @param offset The begining of varint
     * @return Index of the byte that follows the varint. this is where next reader should start.
     */
    public static int skipVarint(final byte[] array, int offset) {
        if (offset < 0 || offset >= array.length) {
            throw new IllegalArgumentException("offset = " + offset + " is not valid");
        }
        // Skip the offset if the byte at offset is the last byte of Varint.
        if ((array[offset] & 0x80) == 0) {
            // The result may equal array.length when the varint ends the buffer, so callers must
            // check before reading there.
            return ++offset;
        }

        // Now array[offset] has its MSB set, which means a varint has not ended.
        // Move the offset to the next byte, until an MSB is zero.
        do {
            // A varint still open at the last byte ends in ArrayIndexOutOfBoundsException here,
            // unlike in readVarint.
            ++offset;
        } while ((array[offset] & 0x80) != 0);

        // Return the index of the byte that follows the varint.
        return ++offset;
    }
}
