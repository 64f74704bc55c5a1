package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Supplies a row id on top of MessageLiteOrBuilder.
 */
public interface RowIdProvider extends MessageLiteOrBuilder {
    long getRowId();
}
