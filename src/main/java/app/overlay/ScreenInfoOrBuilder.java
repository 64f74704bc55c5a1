/*
 * hasScreenText tells an unset screen text apart from a set one, which getScreenText alone does
 * not reveal in protobuf lite.
 */
package app.overlay;

import com.google.protobuf.MessageLiteOrBuilder;

import com.dalnonia.dalnonia.ScreenInfoProto$ScreenText;

/**
 * Read access shared by ScreenInfoProto$ScreenInfo and its builder.
 */
public interface ScreenInfoOrBuilder extends MessageLiteOrBuilder {

    boolean hasScreenText();

    ScreenInfoProto$ScreenText getScreenText();
}
