package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Marker type that adds nothing to MessageLiteOrBuilder.
 */
@SuppressWarnings("ALL")
public interface ThumbnailSource extends MessageLiteOrBuilder {
}
