package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Marker interface with no members of its own.
 */
public interface ConfigContract extends MessageLiteOrBuilder {
}
