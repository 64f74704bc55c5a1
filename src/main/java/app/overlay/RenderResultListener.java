package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Marker type that gives MessageLiteOrBuilder a name within this package.
 */
public interface RenderResultListener extends MessageLiteOrBuilder {
}
