package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by ScreenInfoProto$TextEdit and its builder.
 */
public interface TextEditOrBuilder extends MessageLiteOrBuilder {
}
