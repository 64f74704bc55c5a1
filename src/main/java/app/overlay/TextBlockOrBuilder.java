package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by ScreenInfoProto$TextBlock and its builder.
 */
public interface TextBlockOrBuilder extends MessageLiteOrBuilder {
}
