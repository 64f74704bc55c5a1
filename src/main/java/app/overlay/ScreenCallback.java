package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Marker type that only extends MessageLiteOrBuilder.
 */
public interface ScreenCallback extends MessageLiteOrBuilder {}
