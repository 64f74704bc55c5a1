package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

import com.dalnonia.dalnonia.ScreenInfoProto$SelectionInfo;

/**
 * Adds a getter for a ScreenInfoProto$SelectionInfo on top of MessageLiteOrBuilder.
 */
public interface SelectionInfoProvider extends MessageLiteOrBuilder {

    ScreenInfoProto$SelectionInfo getSelectionInfo();
}
