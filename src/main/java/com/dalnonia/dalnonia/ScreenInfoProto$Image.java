package com.dalnonia.dalnonia;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code Image}
 */
public final class ScreenInfoProto$Image extends
    GeneratedMessageLite<ScreenInfoProto$Image, ScreenInfoProto$Image.Builder>
        implements MessageLiteOrBuilder {
  public ScreenInfoProto$Image() {
    payload_ = ByteString.EMPTY;
    payloadFilename_ = "";
  }
  /**
   * Protobuf enum for the image format.
   */
  public enum ImageFormat implements Internal.EnumLite {
    /**
     * <code>JPEG = 0;</code>
     */
    JPEG(0),
    UNRECOGNIZED(-1),

    ;

    @Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    public final int value;

    private ImageFormat(int value) {
      this.value = value;
    }
  }

  public static final int WIDTH_FIELD_NUMBER = 1;
  public int width_;
  /**
   * <code>int32 width = 1;</code>
   * @return width.
   */
  public int getWidth() {
    return width_;
  }
  /**
   * <code>int32 width = 1;</code>
   */
  private void clearWidth() {
    
    width_ = 0;
  }
  /**
   * <code>int32 width = 1;</code>
   * @param value The width to set.
   */
  public final void setWidth(
      int value) {
    
    width_ = value;
  }

  public static final int HEIGHT_FIELD_NUMBER = 2;
  public int height_;
  /**
   * <code>int32 height = 2;</code>
   * @return height.
   */
  public int getHeight() {
    return height_;
  }
  /**
   * <code>int32 height = 2;</code>
   */
  private void clearHeight() {
    
    height_ = 0;
  }
  /**
   * <code>int32 height = 2;</code>
   * @param value The height to set.
   */
  public final void setHeight(
      int value) {
    
    height_ = value;
  }

  public static final int PAYLOAD_FIELD_NUMBER = 3;
  public ByteString payload_;
  /**
   * <code>bytes payload = 3;</code>
   * @return payload.
   */
  public ByteString getPayload() {
    return payload_;
  }
  /**
   * <code>bytes payload = 3;</code>
   */
  public final void clearPayload() {
    
    payload_ = getDefaultInstance().getPayload();
  }
  /**
   * <code>bytes payload = 3;</code>
   * @param value The payload to set.
   */
  private void setPayload(
      ByteString value) {
    value.getClass();
  
    payload_ = value;
  }

  public static final int FORMAT_FIELD_NUMBER = 4;
  public int format_;
  /**
   * <code>ImageFormat format = 4;</code>
   * @return The enum numeric value on the wire for format.
   */
  public int getFormatValue() {
    return format_;
  }
  /**
   * <code>ImageFormat format = 4;</code>
   * @param value The enum numeric value on the wire for format to set.
   */
  private void setFormatValue(int value) {
    format_ = value;
  }
  /**
   * <code>ImageFormat format = 4;</code>
   * @return The format.
   */
  public ImageFormat getFormat() {
    // Only JPEG (0) is a known value.
    ImageFormat result = format_ != 0 ? null : ImageFormat.JPEG;
    return result == null ? ImageFormat.UNRECOGNIZED : result;
  }
  /**
   * <code>ImageFormat format = 4;</code>
   * @param value The format to set.
   */
  public final void setFormat(ImageFormat value) {
    format_ = value.getNumber();
    
  }
  /**
   * <code>ImageFormat format = 4;</code>
   */
  private void clearFormat() {
    
    format_ = 0;
  }

  public static final int PAYLOAD_FILENAME_FIELD_NUMBER = 5;
  public String payloadFilename_;
  /**
   * <code>string payload_filename = 5;</code>
   * @return payloadFilename.
   */
  public String getPayloadFilename() {
    return payloadFilename_;
  }
  /**
   * <code>string payload_filename = 5;</code>
   * @return The bytes for payloadFilename.
   */
  public ByteString
      getPayloadFilenameBytes() {
    return ByteString.copyFromUtf8(payloadFilename_);
  }
  /**
   * <code>string payload_filename = 5;</code>
   */
  private void clearPayloadFilename() {
    
    payloadFilename_ = getDefaultInstance().getPayloadFilename();
  }
  /**
   * <code>string payload_filename = 5;</code>
   * @param value The payloadFilename to set.
   */
  public final void setPayloadFilename(
      String value) {
    value.getClass();
  
    payloadFilename_ = value;
  }
  /**
   * <code>string payload_filename = 5;</code>
   * @param value The bytes for payloadFilename to set.
   */
  private void setPayloadFilenameBytes(
      ByteString value) {
    AbstractMessageLite.checkByteStringIsUtf8(value);
    payloadFilename_ = value.toStringUtf8();
  }

  public static final int IS_EXTERNAL_STORAGE_FIELD_NUMBER = 6;
  public boolean isExternalStorage_;
  /**
   * <code>bool is_external_storage = 6;</code>
   * @return isExternalStorage.
   */
  public boolean getIsExternalStorage() {
    return isExternalStorage_;
  }
  /**
   * <code>bool is_external_storage = 6;</code>
   */
  private void clearIsExternalStorage() {
    
    isExternalStorage_ = false;
  }
  /**
   * <code>bool is_external_storage = 6;</code>
   * @param value The isExternalStorage to set.
   */
  public final void setIsExternalStorage(
      boolean value) {
    
    isExternalStorage_ = value;
  }

  public static ScreenInfoProto$Image parseFrom(
      ByteString buf)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf);
  }
  public static ScreenInfoProto$Image parseFrom(
      ByteString buf,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
  }
  public static ScreenInfoProto$Image parseFrom(
      CodedInputStream buf)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, buf);
  }
  public static ScreenInfoProto$Image parseFrom(
      CodedInputStream buf,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
  }
  public static ScreenInfoProto$Image parseFrom(
      InputStream buf)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, buf);
  }
  public static ScreenInfoProto$Image parseFrom(
      InputStream buf,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
  }
  public static ScreenInfoProto$Image parseFrom(
      ByteBuffer buf)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf);
  }
  public static ScreenInfoProto$Image parseFrom(
      ByteBuffer buf,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
  }
  public static ScreenInfoProto$Image parseFrom(
      byte[] buf)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf);
  }
  public static ScreenInfoProto$Image parseFrom(
      byte[] buf,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
  }
  public static ScreenInfoProto$Image parseDelimitedFrom(
      InputStream buf)
      throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, buf);
      }
  public static ScreenInfoProto$Image parseDelimitedFrom(
      InputStream buf,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, buf, extensionRegistry);
      }
  public static final ScreenInfoProto$Image DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ScreenInfoProto$Image();
    GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$Image.class, DEFAULT_INSTANCE);
  }
  public static ScreenInfoProto$Image getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static ScreenInfoProto$Image.Builder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }
  public static ScreenInfoProto$Image.Builder newBuilder(ScreenInfoProto$Image prototype) {
    return DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static volatile Parser<ScreenInfoProto$Image> PARSER;

  public static Parser<ScreenInfoProto$Image> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
  /**
   * Protobuf type {@code Image}
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
          ScreenInfoProto$Image, ScreenInfoProto$Image.Builder> implements
      MessageLiteOrBuilder {
    // Construct using ScreenInfoProto$Image.newBuilder()
    public Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * <code>int32 height = 2;</code>
     * @param value The height to set.
     */
    public ScreenInfoProto$Image.Builder setHeight(int value) {
      copyOnWrite();
      instance.setHeight(value);
      return this;
    }

    /**
     * <code>int32 width = 1;</code>
     * @param value The width to set.
     */
    public ScreenInfoProto$Image.Builder setWidth(int value) {
      copyOnWrite();
      instance.setWidth(value);
      return this;
    }

    public Builder clearPayload() {
      copyOnWrite();
      instance.clearPayload();
      return this;
    }

    public Builder setIsExternalStorage(boolean value) {
      copyOnWrite();
      instance.setIsExternalStorage(value);
      return this;
    }

    public Builder setPayloadFilename(String value) {
      copyOnWrite();
      instance.setPayloadFilename(value);
      return this;
    }

    public Builder setFormat(ImageFormat value) {
      copyOnWrite();
      instance.setFormat(value);
      return this;
    }
  }
  @Override
  public final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ScreenInfoProto$Image();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "width_",
            "height_",
            "payload_",
            "format_",
            "payloadFilename_",
            "isExternalStorage_",
          };
          String info =
              "\0\u0006\0\0\u0001\u0006\u0006\0\0\0\u0001\u0004\u0002" +
              "\u0004\u0003\n\u0004\f\u0005\u0208\u0006\u0007";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<ScreenInfoProto$Image> parser = PARSER;
        if (parser == null) {
          synchronized (ScreenInfoProto$Image.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER =
                  parser =
                      new DefaultInstanceBasedParser<ScreenInfoProto$Image>(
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
