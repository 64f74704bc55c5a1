/*
 * Exposes the row id of a DB entry specification to both the message and its builder.
 */
package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by ScreenInfoProto$DBEntrySpecification and its builder.
 */
public interface DBEntrySpecificationOrBuilder extends MessageLiteOrBuilder {

    long getRowId();
}
