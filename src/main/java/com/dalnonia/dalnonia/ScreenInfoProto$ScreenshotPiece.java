package com.dalnonia.dalnonia;

import app.overlay.ScreenshotPieceOrBuilder;
import app.overlay.ScreenInfoProtoBuilderTag;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public  final class ScreenInfoProto$ScreenshotPiece extends
    GeneratedMessageLite<ScreenInfoProto$ScreenshotPiece, ScreenInfoProto$ScreenshotPiece.Builder> implements
    ScreenshotPieceOrBuilder {
  public ScreenInfoProto$ScreenshotPiece() {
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

  public static final int WIDTH_FIELD_NUMBER = 3;
  public int width_;
  public int getWidth() {
    return width_;
  }
  private void setWidth(int value) {
    
    width_ = value;
  }
  private void clearWidth() {
    
    width_ = 0;
  }

  public static final int HEIGHT_FIELD_NUMBER = 4;
  public int height_;
  public int getHeight() {
    return height_;
  }
  private void setHeight(int value) {
    
    height_ = value;
  }
  private void clearHeight() {
    
    height_ = 0;
  }

  public static final int START_OFFSET_IN_STREAM_FIELD_NUMBER = 5;
  public int startOffsetInStream_;
  public int getStartOffsetInStream() {
    return startOffsetInStream_;
  }
  private void setStartOffsetInStream(int value) {
    
    startOffsetInStream_ = value;
  }
  private void clearStartOffsetInStream() {
    
    startOffsetInStream_ = 0;
  }

  public static final int LENGTH_IN_STREAM_FIELD_NUMBER = 6;
  public int lengthInStream_;
  public int getLengthInStream() {
    return lengthInStream_;
  }
  private void setLengthInStream(int value) {
    
    lengthInStream_ = value;
  }
  private void clearLengthInStream() {
    
    lengthInStream_ = 0;
  }

  public static ScreenInfoProto$ScreenshotPiece parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$ScreenshotPiece parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$ScreenshotPiece parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$ScreenshotPiece parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$ScreenshotPiece parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$ScreenshotPiece parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$ScreenshotPiece parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$ScreenshotPiece parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$ScreenshotPiece parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$ScreenshotPiece parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$ScreenshotPiece parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$ScreenshotPiece parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(ScreenInfoProto$ScreenshotPiece prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        ScreenInfoProto$ScreenshotPiece, Builder> implements
      ScreenshotPieceOrBuilder {
    public Builder(ScreenInfoProtoBuilderTag tag) {
      super(DEFAULT_INSTANCE);
    }

    public Builder() {
      super(DEFAULT_INSTANCE);
    }
  }
  // Cases are the ordinals of the requested operation.
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  public final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method.ordinal()) {
      case 3: {
        return new ScreenInfoProto$ScreenshotPiece();
      }
      case 4: {
        return new Builder(null);
      }
      case 2: {
          Object[] objects = new Object[] {
            "left_",
            "top_",
            "width_",
            "height_",
            "startOffsetInStream_",
            "lengthInStream_",
          };
          String info =
              "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u000b\u0002\u000b" +
              "\u0003\u000b\u0004\u000b\u0005\u000b\u0006\u000b";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      case 6: {
        Parser<ScreenInfoProto$ScreenshotPiece> parser = PARSER;
        if (parser == null) {
          synchronized (ScreenInfoProto$ScreenshotPiece.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<ScreenInfoProto$ScreenshotPiece>(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
      }
      case 0: {
        return (byte) 1;
      }
      case 1: {
        return null;
      }
    }
    throw new UnsupportedOperationException();
  }


  public static final ScreenInfoProto$ScreenshotPiece DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ScreenInfoProto$ScreenshotPiece();
    GeneratedMessageLite.registerDefaultInstance(
      ScreenInfoProto$ScreenshotPiece.class, DEFAULT_INSTANCE);
  }

  public static ScreenInfoProto$ScreenshotPiece getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static volatile Parser<ScreenInfoProto$ScreenshotPiece> PARSER;

  public static Parser<ScreenInfoProto$ScreenshotPiece> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
