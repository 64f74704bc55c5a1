package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by ScreenInfoProto$HiddenSpan and its builder.
 */
public interface HiddenSpanOrBuilder extends MessageLiteOrBuilder {
}
