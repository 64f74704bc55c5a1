package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Marker type for preview options; it adds nothing to MessageLiteOrBuilder.
 */
public interface PreviewOption extends MessageLiteOrBuilder {
}
