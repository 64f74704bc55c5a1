package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access to one entry of a ScreenInfoProto$DBEntryDeletionSpecificationList.
 */
public interface DBEntryDeletionSpecificationOrBuilder extends MessageLiteOrBuilder {

    long getRowId();
}
