package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Adds no members of its own; it exists only to extend MessageLiteOrBuilder within this package.
 */
public interface ExportOptions extends MessageLiteOrBuilder {
}
