/*
 * Protobuf accessor interface for a message with an optional ScreenText field, shared by the
 * message and its builder.
 */
package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

import com.dalnonia.dalnonia.ScreenInfoProto$ScreenText;

public interface ScreenTextOrBuilder extends
        MessageLiteOrBuilder {

    boolean hasScreenText();

    ScreenInfoProto$ScreenText getScreenText();
}
