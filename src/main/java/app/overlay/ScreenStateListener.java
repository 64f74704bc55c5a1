package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Marker type over MessageLiteOrBuilder with no members of its own.
 */
public interface ScreenStateListener extends MessageLiteOrBuilder {
}
