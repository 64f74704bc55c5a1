package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by ScreenInfoProto$WebElementProperties and its builder.
 */
@SuppressWarnings("ALL")
public interface WebElementPropertiesOrBuilder extends MessageLiteOrBuilder {
}
