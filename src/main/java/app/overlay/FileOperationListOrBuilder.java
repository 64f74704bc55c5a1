package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by CloudProto$FileOperationList and its builder.
 */
public interface FileOperationListOrBuilder extends MessageLiteOrBuilder {
}
