package com.dalnonia.dalnonia;

import app.overlay.HiddenSpanOrBuilder;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code HiddenSpan}
 */
public final class ScreenInfoProto$HiddenSpan extends
    GeneratedMessageLite<ScreenInfoProto$HiddenSpan, ScreenInfoProto$HiddenSpan.Builder>
        implements HiddenSpanOrBuilder {
  public static final int BEGIN_FIELD_NUMBER = 1;
  public int begin_;
  /**
   * <code>uint32 begin = 1;</code>
   * @return begin.
   */
  public int getBegin() {
    return begin_;
  }
  /**
   * <code>uint32 begin = 1;</code>
   */
  private void clearBegin() {
    
    begin_ = 0;
  }
  /**
   * <code>uint32 begin = 1;</code>
   * @param value The begin to set.
   */
  public final void setBegin(
      int value) {
    
    begin_ = value;
  }

  public static final int END_FIELD_NUMBER = 2;
  public int end_;
  /**
   * <code>uint32 end = 2;</code>
   * @return end.
   */
  public int getEnd() {
    return end_;
  }
  /**
   * <code>uint32 end = 2;</code>
   */
  private void clearEnd() {
    
    end_ = 0;
  }
  /**
   * <code>uint32 end = 2;</code>
   * @param value The end to set.
   */
  public final void setEnd(
      int value) {
    
    end_ = value;
  }

  public static ScreenInfoProto$HiddenSpan parseFrom(
      ByteString buf)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf);
  }
  public static ScreenInfoProto$HiddenSpan parseFrom(
      ByteString buf,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
  }
  public static ScreenInfoProto$HiddenSpan parseFrom(
      CodedInputStream buf)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, buf);
  }
  public static ScreenInfoProto$HiddenSpan parseFrom(
      CodedInputStream buf,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
  }
  public static ScreenInfoProto$HiddenSpan parseFrom(
      InputStream buf)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, buf);
  }
  public static ScreenInfoProto$HiddenSpan parseFrom(
      InputStream buf,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
  }
  public static ScreenInfoProto$HiddenSpan parseFrom(
      ByteBuffer buf)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf);
  }
  public static ScreenInfoProto$HiddenSpan parseFrom(
      ByteBuffer buf,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
  }
  public static ScreenInfoProto$HiddenSpan parseFrom(
      byte[] buf)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf);
  }
  public static ScreenInfoProto$HiddenSpan parseFrom(
      byte[] buf,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
  }
  public static ScreenInfoProto$HiddenSpan parseDelimitedFrom(
      InputStream buf)
      throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, buf);
      }
  public static ScreenInfoProto$HiddenSpan parseDelimitedFrom(
      InputStream buf,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
      }
  public static final ScreenInfoProto$HiddenSpan DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ScreenInfoProto$HiddenSpan();
    GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$HiddenSpan.class, DEFAULT_INSTANCE);
  }
  public static ScreenInfoProto$HiddenSpan getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static ScreenInfoProto$HiddenSpan.Builder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }
  public static ScreenInfoProto$HiddenSpan.Builder newBuilder(ScreenInfoProto$HiddenSpan prototype) {
    return DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static volatile Parser<ScreenInfoProto$HiddenSpan> PARSER;

  public static Parser<ScreenInfoProto$HiddenSpan> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
  /**
   * Protobuf type {@code HiddenSpan}
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
          ScreenInfoProto$HiddenSpan, ScreenInfoProto$HiddenSpan.Builder> implements
      HiddenSpanOrBuilder {
    // Construct using ScreenInfoProto$HiddenSpan.newBuilder()
    public Builder() {
      super(DEFAULT_INSTANCE);
    }

    public Builder setBegin(int value) {
      copyOnWrite();
      instance.setBegin(value);
      return this;
    }

    public Builder setEnd(int value) {
      copyOnWrite();
      instance.setEnd(value);
      return this;
    }
  }
  @Override
  public final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ScreenInfoProto$HiddenSpan();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "begin_",
            "end_",
          };
          String info =
              "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\u000b\u0002\u000b";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<ScreenInfoProto$HiddenSpan> parser = PARSER;
        if (parser == null) {
          synchronized (ScreenInfoProto$HiddenSpan.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER =
                  parser =
                      new DefaultInstanceBasedParser<ScreenInfoProto$HiddenSpan>(
                          DEFAULT_INSTANCE);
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
}
