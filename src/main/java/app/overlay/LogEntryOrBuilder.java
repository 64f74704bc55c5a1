package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by LoggingProto$LogEntry and its builder.
 */
public interface LogEntryOrBuilder extends MessageLiteOrBuilder {
}
