package com.dalnonia.dalnonia;

import app.overlay.ThumbnailInfoOrBuilder;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ScreenInfoProto$ThumbnailInfo extends
    GeneratedMessageLite<ScreenInfoProto$ThumbnailInfo, ScreenInfoProto$ThumbnailInfo.Builder> implements
    ThumbnailInfoOrBuilder {

  public static final int DOCID_FIELD_NUMBER = 1;
  public long docid_;
  /**
   * @return The docid.
   */
  public long getDocid() {
    return docid_;
  }
  /**
   * @param value The docid to set.
   */
  public final void setDocid(long value) {

    docid_ = value;
  }
  public final void clearDocid() {

    docid_ = 0L;
  }

  public static final int IMAGE_FIELD_NUMBER = 2;
  public ScreenInfoProto$Image image_;
  public boolean hasImage() {
    return image_ != null;
  }
  /**
   * @return The image.
   */
  public ScreenInfoProto$Image getImage() {
    return image_ == null ? ScreenInfoProto$Image.getDefaultInstance() : image_;
  }
  @SuppressWarnings("unused")
  private void setImage(ScreenInfoProto$Image value) {
    value.getClass();
  image_ = value;
    
    }
  @SuppressWarnings("unused")
  private void mergeImage(ScreenInfoProto$Image value) {
    value.getClass();
  if (image_ != null &&
        image_ != ScreenInfoProto$Image.getDefaultInstance()) {
      image_ =
        ScreenInfoProto$Image.newBuilder(image_).mergeFrom(value).buildPartial();
    } else {
      image_ = value;
    }
    
  }
  @SuppressWarnings("unused")
  private void clearImage() {  image_ = null;
    
  }

  public static final int SELECTION_INFO_FIELD_NUMBER = 3;
  public ScreenInfoProto$SelectionInfo selectionInfo_;
  public boolean hasSelectionInfo() {
    return selectionInfo_ != null;
  }
  /**
   * @return The selectionInfo.
   */
  @Override
  public ScreenInfoProto$SelectionInfo getSelectionInfo() {
    return selectionInfo_ == null ? ScreenInfoProto$SelectionInfo.getDefaultInstance() : selectionInfo_;
  }
  public final void setSelectionInfo(ScreenInfoProto$SelectionInfo value) {
    value.getClass();
  selectionInfo_ = value;
    
    }
  @SuppressWarnings("unused")
  private void mergeSelectionInfo(ScreenInfoProto$SelectionInfo value) {
    value.getClass();
  if (selectionInfo_ != null &&
        selectionInfo_ != ScreenInfoProto$SelectionInfo.getDefaultInstance()) {
      selectionInfo_ =
        ScreenInfoProto$SelectionInfo.newBuilder(selectionInfo_).mergeFrom(value).buildPartial();
    } else {
      selectionInfo_ = value;
    }
    
  }
  @SuppressWarnings("unused")
  private void clearSelectionInfo() {  selectionInfo_ = null;
    
  }

  public static final int VIDEO_PATH_FIELD_NUMBER = 4;
  public String videoPath_ = "";
  /**
   * @return The videoPath.
   */
  public String getVideoPath() {
    return videoPath_;
  }
  /**
   * @return The bytes for videoPath.
   */
  public ByteString getVideoPathBytes() {
    return ByteString.copyFromUtf8(videoPath_);
  }
  /**
   * @param value The videoPath to set.
   */
  public final void setVideoPath(
      String value) {
    value.getClass();

    videoPath_ = value;
  }
  @SuppressWarnings("unused")
  private void clearVideoPath() {

    videoPath_ = getDefaultInstance().getVideoPath();
  }
  /**
   * @param value The bytes for videoPath to set.
   */
  @SuppressWarnings("unused")
  private void setVideoPathBytes(
      ByteString value) {
    AbstractMessageLite.checkByteStringIsUtf8(value);
    videoPath_ = value.toStringUtf8();
  }

  public static ScreenInfoProto$ThumbnailInfo parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$ThumbnailInfo parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$ThumbnailInfo parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$ThumbnailInfo parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$ThumbnailInfo parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$ThumbnailInfo parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$ThumbnailInfo parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$ThumbnailInfo parseFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$ThumbnailInfo parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$ThumbnailInfo parseDelimitedFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseDelimitedFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$ThumbnailInfo parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$ThumbnailInfo parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(ScreenInfoProto$ThumbnailInfo prototype) {
    return DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static Parser<ScreenInfoProto$ThumbnailInfo> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        ScreenInfoProto$ThumbnailInfo, Builder> implements
      ThumbnailInfoOrBuilder {
    public Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setImage(ScreenInfoProto$Image.Builder value) {
      copyOnWrite();
      ((ScreenInfoProto$ThumbnailInfo) instance).setImage(
                value.build());
      return this;
    }

    @Override
    public ScreenInfoProto$SelectionInfo getSelectionInfo() {
      return instance.getSelectionInfo();
    }

    public Builder clearDocid() {
      copyOnWrite();
      instance.clearDocid();
      return this;
    }

    public Builder setDocid(long value) {
      copyOnWrite();
      instance.setDocid(value);
      return this;
    }

    public Builder setSelectionInfo(ScreenInfoProto$SelectionInfo value) {
      copyOnWrite();
      instance.setSelectionInfo(value);
      return this;
    }

    public Builder setVideoPath(String value) {
      copyOnWrite();
      instance.setVideoPath(value);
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
            "docid_",
            "image_",
            "selectionInfo_",
            "videoPath_",
          };
          String info =
              "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0002\u0002\t\u0003"
              + "\t\u0004\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case 3: {
        return new ScreenInfoProto$ThumbnailInfo();
      }
      case 4: {
        return new Builder();
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      case 6: {
        Parser<ScreenInfoProto$ThumbnailInfo> parser = PARSER;
        if (parser == null) {
          synchronized (ScreenInfoProto$ThumbnailInfo.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<ScreenInfoProto$ThumbnailInfo>(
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


  public static final ScreenInfoProto$ThumbnailInfo DEFAULT_INSTANCE;
  static {
    ScreenInfoProto$ThumbnailInfo defaultInstance = new ScreenInfoProto$ThumbnailInfo();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      ScreenInfoProto$ThumbnailInfo.class, defaultInstance);
  }

  public static ScreenInfoProto$ThumbnailInfo getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static volatile Parser<ScreenInfoProto$ThumbnailInfo> PARSER;

}
