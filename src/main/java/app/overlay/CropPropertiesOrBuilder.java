package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by ScreenInfoProto$CropProperties and its builder.
 */
public interface CropPropertiesOrBuilder extends MessageLiteOrBuilder {
}
