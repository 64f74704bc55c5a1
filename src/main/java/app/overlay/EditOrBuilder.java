package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by EditorProto$Edit and its builder.
 */
public interface EditOrBuilder extends MessageLiteOrBuilder {
}
