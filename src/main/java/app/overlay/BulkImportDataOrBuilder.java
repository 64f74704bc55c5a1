package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by ScreenInfoProto$BulkImportData and its builder.
 */
public interface BulkImportDataOrBuilder extends MessageLiteOrBuilder {
}
