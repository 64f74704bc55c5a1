package com.dalnonia.dalnonia;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ScreenInfoProto$UriParameters extends
    GeneratedMessageLite<ScreenInfoProto$UriParameters, ScreenInfoProto$UriParameters.Builder> implements
    MessageLiteOrBuilder {
  public static final int ROWSELID_FIELD_NUMBER = 1;
  public long rowSelId_;
  /**
   * @return The rowSelId.
   */
  public long getRowSelId() {
    return rowSelId_;
  }
  /**
   * @param value The rowSelId to set.
   */
  final void setRowSelId(long value) {

    rowSelId_ = value;
  }
  @SuppressWarnings("unused")
  private void clearRowSelId() {

    rowSelId_ = 0L;
  }

  public static final int LEFT_FIELD_NUMBER = 2;
  public int left_;
  /**
   * @return The left.
   */
  public int getLeft() {
    return left_;
  }
  /**
   * @param value The left to set.
   */
  final void setLeft(int value) {

    left_ = value;
  }
  @SuppressWarnings("unused")
  private void clearLeft() {

    left_ = 0;
  }

  public static final int TOP_FIELD_NUMBER = 3;
  public int top_;
  /**
   * @return The top.
   */
  public int getTop() {
    return top_;
  }
  /**
   * @param value The top to set.
   */
  final void setTop(int value) {

    top_ = value;
  }
  @SuppressWarnings("unused")
  private void clearTop() {

    top_ = 0;
  }

  public static final int RIGHT_FIELD_NUMBER = 4;
  public int right_;
  /**
   * @return The right.
   */
  public int getRight() {
    return right_;
  }
  /**
   * @param value The right to set.
   */
  final void setRight(int value) {

    right_ = value;
  }
  @SuppressWarnings("unused")
  private void clearRight() {

    right_ = 0;
  }

  public static final int BOTTOM_FIELD_NUMBER = 5;
  public int bottom_;
  /**
   * @return The bottom.
   */
  public int getBottom() {
    return bottom_;
  }
  /**
   * @param value The bottom to set.
   */
  final void setBottom(int value) {

    bottom_ = value;
  }
  @SuppressWarnings("unused")
  private void clearBottom() {

    bottom_ = 0;
  }

  public static ScreenInfoProto$UriParameters parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$UriParameters parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$UriParameters parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$UriParameters parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$UriParameters parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$UriParameters parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$UriParameters parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$UriParameters parseFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$UriParameters parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$UriParameters parseDelimitedFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseDelimitedFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$UriParameters parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$UriParameters parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(ScreenInfoProto$UriParameters prototype) {
    return DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static Parser<ScreenInfoProto$UriParameters> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        ScreenInfoProto$UriParameters, Builder> implements
      MessageLiteOrBuilder {
    public Builder() {
      super(DEFAULT_INSTANCE);
    }

    public Builder setBottom(int value) {
      copyOnWrite();
      instance.setBottom(value);
      return this;
    }

    public Builder setLeft(int value) {
      copyOnWrite();
      instance.setLeft(value);
      return this;
    }

    public Builder setRight(int value) {
      copyOnWrite();
      instance.setRight(value);
      return this;
    }

    public Builder setRowSelId(long value) {
      copyOnWrite();
      instance.setRowSelId(value);
      return this;
    }

    public Builder setTop(int value) {
      copyOnWrite();
      instance.setTop(value);
      return this;
    }
  }
  @Override
  public final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    // Requested operations are told apart by their ordinal.
    switch (method.ordinal()) {
      case 0: {
        return (byte) 1;
      }
      case 1: {
        return null;
      }
      case 2: {
          Object[] objects = new Object[] {
            "rowSelId_",
            "left_",
            "top_",
            "right_",
            "bottom_",
          };
          String info =
              "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u0002\u0002\u0004"
              + "\u0003\u0004\u0004\u0004\u0005\u0004";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case 3: {
        return new ScreenInfoProto$UriParameters();
      }
      case 4: {
        return new Builder();
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      case 6: {
        Parser<ScreenInfoProto$UriParameters> parser = PARSER;
        if (parser == null) {
          synchronized (ScreenInfoProto$UriParameters.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<ScreenInfoProto$UriParameters>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    }
    throw new UnsupportedOperationException();
  }


  public static final ScreenInfoProto$UriParameters DEFAULT_INSTANCE;
  static {
    ScreenInfoProto$UriParameters defaultInstance = new ScreenInfoProto$UriParameters();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      ScreenInfoProto$UriParameters.class, defaultInstance);
  }

  public static ScreenInfoProto$UriParameters getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static volatile Parser<ScreenInfoProto$UriParameters> PARSER;

}
