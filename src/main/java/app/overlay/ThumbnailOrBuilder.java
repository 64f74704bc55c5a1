package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by BrowseProto$Thumbnail and its builder.
 */
public interface ThumbnailOrBuilder extends MessageLiteOrBuilder {
}
