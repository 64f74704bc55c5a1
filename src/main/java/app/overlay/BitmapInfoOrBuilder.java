package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by LoggingProto$BitmapInfo and its builder.
 */
public interface BitmapInfoOrBuilder extends MessageLiteOrBuilder {
}
