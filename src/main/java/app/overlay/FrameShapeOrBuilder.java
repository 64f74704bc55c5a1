package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by FrameshapeProto$FrameShape and its builder.
 */
public interface FrameShapeOrBuilder extends MessageLiteOrBuilder {
}
