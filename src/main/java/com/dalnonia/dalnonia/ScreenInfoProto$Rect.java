package com.dalnonia.dalnonia;

import app.overlay.RectOrBuilder;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public  final class ScreenInfoProto$Rect extends
    GeneratedMessageLite<ScreenInfoProto$Rect, ScreenInfoProto$Rect.Builder> implements
    RectOrBuilder {
  public ScreenInfoProto$Rect() {
  }
  public static final int LEFT_FIELD_NUMBER = 1;
  public int left_;
  public int getLeft() {
    return left_;
  }
  private void setLeft(int value) {
    
    left_ = value;
  }
  private void clearLeft() {

    left_ = 0;
  }

  public static final int TOP_FIELD_NUMBER = 2;
  public int top_;
  public int getTop() {
    return top_;
  }
  private void setTop(int value) {
    
    top_ = value;
  }
  private void clearTop() {

    top_ = 0;
  }

  public static final int RIGHT_FIELD_NUMBER = 3;
  public int right_;
  public int getRight() {
    return right_;
  }
  private void setRight(int value) {
    
    right_ = value;
  }
  private void clearRight() {

    right_ = 0;
  }

  public static final int BOTTOM_FIELD_NUMBER = 4;
  public int bottom_;
  public int getBottom() {
    return bottom_;
  }
  private void setBottom(int value) {
    
    bottom_ = value;
  }
  private void clearBottom() {

    bottom_ = 0;
  }

  public static ScreenInfoProto$Rect parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$Rect parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$Rect parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$Rect parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$Rect parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$Rect parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$Rect parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$Rect parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$Rect parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$Rect parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$Rect parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$Rect parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(ScreenInfoProto$Rect prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        ScreenInfoProto$Rect, Builder> implements
      RectOrBuilder {
    public Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setBottom(int value) {
      copyOnWrite();
    ((ScreenInfoProto$Rect) this.instance).setBottom(value);
      return this;
    }

    public Builder setLeft(int value) {
      copyOnWrite();
    ((ScreenInfoProto$Rect) this.instance).setLeft(value);
      return this;
    }

    public Builder setRight(int value) {
      copyOnWrite();
    ((ScreenInfoProto$Rect) this.instance).setRight(value);
      return this;
    }

    public Builder setTop(int value) {
      copyOnWrite();
    ((ScreenInfoProto$Rect) this.instance).setTop(value);
      return this;
    }

  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  public final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ScreenInfoProto$Rect();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "left_",
            "top_",
            "right_",
            "bottom_",
          };
          String info =
              "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0004\u0002\u0004" +
              "\u0003\u0004\u0004\u0004";
          return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<ScreenInfoProto$Rect> parser = PARSER;
        if (parser == null) {
          synchronized (ScreenInfoProto$Rect.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<ScreenInfoProto$Rect>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  public static final ScreenInfoProto$Rect DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ScreenInfoProto$Rect();
    GeneratedMessageLite.registerDefaultInstance(
      ScreenInfoProto$Rect.class, DEFAULT_INSTANCE);
  }

  public static ScreenInfoProto$Rect getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static volatile Parser<ScreenInfoProto$Rect> PARSER;

  public static Parser<ScreenInfoProto$Rect> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
