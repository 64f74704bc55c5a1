package com.dalnonia.dalnonia;

import app.overlay.TextBlockOrBuilder;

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
import java.util.List;

/**
 * <pre>
 * result of text recognition
 * </pre>
 */
public  final class ScreenInfoProto$RecognizedText extends
    GeneratedMessageLite<ScreenInfoProto$RecognizedText, ScreenInfoProto$RecognizedText.Builder> implements
    MessageLiteOrBuilder {
  public ScreenInfoProto$RecognizedText() {
    textBlock_ = emptyProtobufList();
    textBlockCompressed_ = ByteString.EMPTY;
  }
  public enum TextSource
      implements Internal.EnumLite {
    /**
     * <code>TEXT_SOURCE_RECOGNIZER = 0;</code>
     */
    TEXT_SOURCE_RECOGNIZER(0),
    /**
     * <code>TEXT_SOURCE_DIRECT_FROM_SOURCE = 1;</code>
     */
    TEXT_SOURCE_DIRECT_FROM_SOURCE(1),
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


    private TextSource(int value) {
      this.value = value;
    }

  

    public final int value;
  

  }

  public static final int TEXTBLOCK_FIELD_NUMBER = 1;
  public Internal.ProtobufList<ScreenInfoProto$TextBlock> textBlock_;
  public List<ScreenInfoProto$TextBlock> getTextBlockList() {
    return textBlock_;
  }
  public List<? extends TextBlockOrBuilder>
      getTextBlockOrBuilderList() {
    return textBlock_;
  }
  public int getTextBlockCount() {
    return textBlock_.size();
  }
  public ScreenInfoProto$TextBlock getTextBlock(int index) {
    return textBlock_.get(index);
  }
  public TextBlockOrBuilder getTextBlockOrBuilder(
      int index) {
    return textBlock_.get(index);
  }
  private void ensureTextBlockIsMutable() {
    if (!textBlock_.isModifiable()) {
      textBlock_ = GeneratedMessageLite.mutableCopy(textBlock_);
     }
  }

  public final void setTextBlock(
      int index, ScreenInfoProto$TextBlock value) {
    value.getClass();
  ensureTextBlockIsMutable();
    textBlock_.set(index, value);
  }
  public final void addTextBlock(ScreenInfoProto$TextBlock value) {
    value.getClass();
  ensureTextBlockIsMutable();
    textBlock_.add(value);
  }
  private void addTextBlock(
      int index, ScreenInfoProto$TextBlock value) {
    value.getClass();
  ensureTextBlockIsMutable();
    textBlock_.add(index, value);
  }
  public final void addAllTextBlock(
      Iterable<? extends ScreenInfoProto$TextBlock> values) {
    ensureTextBlockIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, textBlock_);
  }
  private void clearTextBlock() {
    textBlock_ = emptyProtobufList();
  }
  private void removeTextBlock(int index) {
    ensureTextBlockIsMutable();
    textBlock_.remove(index);
  }

  public static final int IS_PARTIAL_FIELD_NUMBER = 2;
  public boolean isPartial_;
  public boolean getIsPartial() {
    return isPartial_;
  }
  private void setIsPartial(boolean value) {
    
    isPartial_ = value;
  }
  private void clearIsPartial() {

    isPartial_ = false;
  }

  public static final int ERROR_WHILE_RECOGIZING_FIELD_NUMBER = 3;
  public boolean errorWhileRecogizing_;
  public boolean getErrorWhileRecogizing() {
    return errorWhileRecogizing_;
  }
  public final void setErrorWhileRecogizing(boolean value) {
    
    errorWhileRecogizing_ = value;
  }
  private void clearErrorWhileRecogizing() {

    errorWhileRecogizing_ = false;
  }

  public static final int TEXT_BLOCK_COMPRESSED_FIELD_NUMBER = 4;
  public ByteString textBlockCompressed_;
  public ByteString getTextBlockCompressed() {
    return textBlockCompressed_;
  }
  public final void setTextBlockCompressed(ByteString value) {
    value.getClass();
    
    textBlockCompressed_ = value;
  }
  private void clearTextBlockCompressed() {

    textBlockCompressed_ = getDefaultInstance().getTextBlockCompressed();
  }

  public static final int TEXT_SOURCE_FIELD_NUMBER = 5;
  public int textSource_;
  public int getTextSourceValue() {
    return textSource_;
  }
  /**
   * Numbers without a matching constant map to UNRECOGNIZED.
   */
  public ScreenInfoProto$RecognizedText.TextSource getTextSource() {
    ScreenInfoProto$RecognizedText.TextSource result;
    switch (textSource_) {
      case 0:
        result = ScreenInfoProto$RecognizedText.TextSource.TEXT_SOURCE_RECOGNIZER;
        break;
      case 1:
        result = ScreenInfoProto$RecognizedText.TextSource.TEXT_SOURCE_DIRECT_FROM_SOURCE;
        break;
      default:
        result = null;
        break;
    }
    return result == null ? ScreenInfoProto$RecognizedText.TextSource.UNRECOGNIZED : result;
  }
  private void setTextSourceValue(int value) {
      textSource_ = value;
  }
  public final void setTextSource(ScreenInfoProto$RecognizedText.TextSource value) {
    textSource_ = value.getNumber();
    
  }
  private void clearTextSource() {
    
    textSource_ = 0;
  }

  public static ScreenInfoProto$RecognizedText parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$RecognizedText parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$RecognizedText parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$RecognizedText parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$RecognizedText parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$RecognizedText parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$RecognizedText parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$RecognizedText parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$RecognizedText parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$RecognizedText parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$RecognizedText parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$RecognizedText parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(ScreenInfoProto$RecognizedText prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * <pre>
   * result of text recognition
   * </pre>
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
        ScreenInfoProto$RecognizedText, Builder> implements
      MessageLiteOrBuilder {
    public Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder clearTextBlock() {
      copyOnWrite();
    ((ScreenInfoProto$RecognizedText) this.instance).clearTextBlock();
      return this;
    }
    public Builder addTextBlock(ScreenInfoProto$TextBlock value) {
      copyOnWrite();
    ((ScreenInfoProto$RecognizedText) this.instance).addTextBlock(value);
      return this;
    }
    public Builder addTextBlock(
        ScreenInfoProto$TextBlock.Builder builderForValue) {
      copyOnWrite();
    ((ScreenInfoProto$RecognizedText) this.instance).addTextBlock(builderForValue.build());
      return this;
    }

    public Builder setIsPartial(boolean value) {
      copyOnWrite();
    ((ScreenInfoProto$RecognizedText) this.instance).setIsPartial(value);
      return this;
    }

    public Builder addAllTextBlock(Iterable<? extends ScreenInfoProto$TextBlock> values) {
      copyOnWrite();
      instance.addAllTextBlock(values);
      return this;
    }

    public Builder addTextBlock(int index, ScreenInfoProto$TextBlock value) {
      copyOnWrite();
      instance.addTextBlock(index, value);
      return this;
    }

    public ScreenInfoProto$TextBlock getTextBlock(int index) {
      return instance.getTextBlock(index);
    }

    public int getTextBlockCount() {
      return instance.getTextBlockCount();
    }

    public List<ScreenInfoProto$TextBlock> getTextBlockList() {
      return instance.getTextBlockList();
    }

    public Builder setErrorWhileRecogizing(boolean value) {
      copyOnWrite();
      instance.setErrorWhileRecogizing(value);
      return this;
    }

    public Builder setTextBlock(int index, ScreenInfoProto$TextBlock value) {
      copyOnWrite();
      instance.setTextBlock(index, value);
      return this;
    }

    public Builder setTextBlockCompressed(ByteString value) {
      copyOnWrite();
      instance.setTextBlockCompressed(value);
      return this;
    }

    public Builder setTextSource(ScreenInfoProto$RecognizedText.TextSource value) {
      copyOnWrite();
      instance.setTextSource(value);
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
        return new ScreenInfoProto$RecognizedText();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "textBlock_",
            ScreenInfoProto$TextBlock.class,
            "isPartial_",
            "errorWhileRecogizing_",
            "textBlockCompressed_",
            "textSource_",
          };
          String info =
              "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0001\u0000\u0001\u001b\u0002\u0007" +
              "\u0003\u0007\u0004\n\u0005\f";
          return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<ScreenInfoProto$RecognizedText> parser = PARSER;
        if (parser == null) {
          synchronized (ScreenInfoProto$RecognizedText.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<ScreenInfoProto$RecognizedText>(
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


  public static final ScreenInfoProto$RecognizedText DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ScreenInfoProto$RecognizedText();
    GeneratedMessageLite.registerDefaultInstance(
      ScreenInfoProto$RecognizedText.class, DEFAULT_INSTANCE);
  }

  public static ScreenInfoProto$RecognizedText getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static volatile Parser<ScreenInfoProto$RecognizedText> PARSER;

  public static Parser<ScreenInfoProto$RecognizedText> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
