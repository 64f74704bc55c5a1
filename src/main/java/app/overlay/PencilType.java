/*
 * Maps the pencil styles to their stored numbers in both directions. getNumber gives 0, 1 or 2 and
 * throws for UNRECOGNIZED, while forNumber returns null rather than UNRECOGNIZED for any other
 * number, such as 3 or -1.
 */
package app.overlay;

import com.google.protobuf.Internal;

/**
 * Protobuf enum for the pen used by a pencil edit (stored in EditorProto$Edit and EditorProto$EditorPreferences).
 */
public enum PencilType implements Internal.EnumLite {
    PENCIL_TYPE_SIMPLE(0),
    PENCIL_TYPE_MARKER(1),
    PENCIL_TYPE_SPRAY(2),
    UNRECOGNIZED(-1);

    public final int value;

    PencilType(int value) {
        this.value = value;
    }

    @Override
    public final int getNumber() {
        if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
        return this.value;
    }

    public static PencilType forNumber(int value) {
        switch (value) {
            case 0:
                return PENCIL_TYPE_SIMPLE;
            case 1:
                return PENCIL_TYPE_MARKER;
            case 2:
                return PENCIL_TYPE_SPRAY;
            default:
                return null;
        }
    }
}
