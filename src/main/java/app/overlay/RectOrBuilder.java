package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by ScreenInfoProto$Rect and its builder.
 */
public interface RectOrBuilder extends MessageLiteOrBuilder {
}
