package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by CloudProto$FileOperation and its builder.
 */
public interface FileOperationOrBuilder extends MessageLiteOrBuilder {
}
