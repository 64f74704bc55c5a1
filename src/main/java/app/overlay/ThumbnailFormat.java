/*
 * Maps the thumbnail payload format to its wire number; UNRECOGNIZED covers unknown numbers and
 * has no number itself, so getNumber throws for it.
 */
package app.overlay;

import com.google.protobuf.Internal;

/**
 * Protobuf enum for the payload format of a BrowseProto$Thumbnail.
 */
public enum ThumbnailFormat implements Internal.EnumLite {
    JPEG(0),
    UNRECOGNIZED(-1);

    public final int value;

    ThumbnailFormat(int value) {
        this.value = value;
    }

    @Override
    public final int getNumber() {
        if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
        return this.value;
    }
}
