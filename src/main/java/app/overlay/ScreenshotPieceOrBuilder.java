package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by ScreenInfoProto$ScreenshotPiece and its builder.
 */
public interface ScreenshotPieceOrBuilder extends MessageLiteOrBuilder {
}
