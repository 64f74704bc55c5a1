package com.dalnonia.dalnonia;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by ScreenInfoProto$SelectionInfoAndData and its builder.
 */
public interface ScreenInfoProto$SelectionInfoAndDataOrBuilder extends MessageLiteOrBuilder {
}
