package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by CloudProto$LabelState and its builder.
 */
public interface LabelStateOrBuilder extends MessageLiteOrBuilder {
}
