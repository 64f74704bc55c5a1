package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Marker type that only takes MessageLiteOrBuilder under a name in this package.
 */
public interface AppSettingsObserver extends MessageLiteOrBuilder {
}
