/*
 * Lets callers read the selection info the same way from a built message or from its builder.
 */
package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

import com.dalnonia.dalnonia.ScreenInfoProto$SelectionInfo;

/**
 * Read access shared by ScreenInfoProto$ThumbnailInfo and its builder.
 */
public interface ThumbnailInfoOrBuilder extends MessageLiteOrBuilder {

    ScreenInfoProto$SelectionInfo getSelectionInfo();
}
