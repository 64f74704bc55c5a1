package com.dalnonia.dalnonia;

import app.overlay.TextEditOrBuilder;
import app.overlay.ScreenInfoProtoBuilderTag;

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
import java.util.List;

public  final class ScreenInfoProto$SelectionEdits extends
    GeneratedMessageLite<ScreenInfoProto$SelectionEdits, ScreenInfoProto$SelectionEdits.Builder> implements
    MessageLiteOrBuilder {
  public ScreenInfoProto$SelectionEdits() {
    textEdit_ = emptyProtobufList();
  }
  public static final int TEXT_EDIT_FIELD_NUMBER = 1;
  public Internal.ProtobufList<ScreenInfoProto$TextEdit> textEdit_;
  public List<ScreenInfoProto$TextEdit> getTextEditList() {
    return textEdit_;
  }
  public List<? extends TextEditOrBuilder>
      getTextEditOrBuilderList() {
    return textEdit_;
  }
  public int getTextEditCount() {
    return textEdit_.size();
  }
  public ScreenInfoProto$TextEdit getTextEdit(int index) {
    return textEdit_.get(index);
  }
  public TextEditOrBuilder getTextEditOrBuilder(
      int index) {
    return textEdit_.get(index);
  }
  // Copies the list before the first change while it is still immutable.
  private void ensureTextEditIsMutable() {
    if (!textEdit_.isModifiable()) {
      textEdit_ = GeneratedMessageLite.mutableCopy(textEdit_);
     }
  }

  private void setTextEdit(
      int index, ScreenInfoProto$TextEdit value) {
    value.getClass();
  ensureTextEditIsMutable();
    textEdit_.set(index, value);
  }
  private void addTextEdit(ScreenInfoProto$TextEdit value) {
    value.getClass();
  ensureTextEditIsMutable();
    textEdit_.add(value);
  }
  private void addTextEdit(
      int index, ScreenInfoProto$TextEdit value) {
    value.getClass();
  ensureTextEditIsMutable();
    textEdit_.add(index, value);
  }
  private void addAllTextEdit(
      Iterable<? extends ScreenInfoProto$TextEdit> values) {
    ensureTextEditIsMutable();
    AbstractMessageLite.addAll(
        values, textEdit_);
  }
  private void clearTextEdit() {
    textEdit_ = emptyProtobufList();
  }
  private void removeTextEdit(int index) {
    ensureTextEditIsMutable();
    textEdit_.remove(index);
  }

  public static ScreenInfoProto$SelectionEdits parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$SelectionEdits parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$SelectionEdits parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$SelectionEdits parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ScreenInfoProto$SelectionEdits parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$SelectionEdits parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$SelectionEdits parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$SelectionEdits parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$SelectionEdits parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ScreenInfoProto$SelectionEdits parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ScreenInfoProto$SelectionEdits parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ScreenInfoProto$SelectionEdits parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(ScreenInfoProto$SelectionEdits prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        ScreenInfoProto$SelectionEdits, Builder> implements
      MessageLiteOrBuilder {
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
        return new ScreenInfoProto$SelectionEdits();
      }
      case 4: {
        return new Builder(null);
      }
      case 2: {
          Object[] objects = new Object[] {
            "textEdit_",
            ScreenInfoProto$TextEdit.class,
          };
          String info =
              "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      case 6: {
        Parser<ScreenInfoProto$SelectionEdits> parser = PARSER;
        if (parser == null) {
          synchronized (ScreenInfoProto$SelectionEdits.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<ScreenInfoProto$SelectionEdits>(DEFAULT_INSTANCE);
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


  public static final ScreenInfoProto$SelectionEdits DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ScreenInfoProto$SelectionEdits();
    GeneratedMessageLite.registerDefaultInstance(
      ScreenInfoProto$SelectionEdits.class, DEFAULT_INSTANCE);
  }

  public static ScreenInfoProto$SelectionEdits getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static volatile Parser<ScreenInfoProto$SelectionEdits> PARSER;

  public static Parser<ScreenInfoProto$SelectionEdits> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
