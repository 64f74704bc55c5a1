package com.dalnonia.dalnonia;

import app.overlay.ScreenInfoProtoBuilderTag;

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

public final class ScreenInfoProto$ScreenText extends GeneratedMessageLite<ScreenInfoProto$ScreenText, ScreenInfoProto$ScreenText.Builder> implements MessageLiteOrBuilder {
    public static final ScreenInfoProto$ScreenText DEFAULT_INSTANCE;
    public static volatile Parser<ScreenInfoProto$ScreenText> PARSER = null;
    public static final int RECOGNIZEDTEXT_FIELD_NUMBER = 1;
    public ScreenInfoProto$RecognizedText recognizedText_;

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$ScreenText, Builder> implements MessageLiteOrBuilder {
        public Builder(ScreenInfoProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(ScreenInfoProto$ScreenText.DEFAULT_INSTANCE);
        }

        public Builder setRecognizedText(ScreenInfoProto$RecognizedText value) {
            copyOnWrite();
            instance.setRecognizedText(value);
            return this;
        }
    }

    public static void access$9000(ScreenInfoProto$ScreenText text, ScreenInfoProto$RecognizedText recognizedText) {
        text.mergeRecognizedText(recognizedText);
    }

    public static void access$9100(ScreenInfoProto$ScreenText text) {
        text.clearRecognizedText();
    }

    public static Parser<ScreenInfoProto$ScreenText> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static ScreenInfoProto$ScreenText getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final void setRecognizedText(ScreenInfoProto$RecognizedText value) {
        value.getClass();
        this.recognizedText_ = value;
    }

    private void mergeRecognizedText(ScreenInfoProto$RecognizedText value) {
        value.getClass();
        if (this.recognizedText_ == null || this.recognizedText_ == ScreenInfoProto$RecognizedText.getDefaultInstance()) {
            this.recognizedText_ = value;
        } else {
            // merge the new value into a copy of the current one
            ScreenInfoProto$RecognizedText.Builder builder = ScreenInfoProto$RecognizedText.newBuilder(this.recognizedText_);
            builder.mergeFrom(value);
            this.recognizedText_ = builder.buildPartial();
        }
    }

    private void clearRecognizedText() {
        this.recognizedText_ = null;
    }

    public boolean hasRecognizedText() {
        return this.recognizedText_ != null;
    }

    public ScreenInfoProto$RecognizedText getRecognizedText() {
        return this.recognizedText_ == null ? ScreenInfoProto$RecognizedText.getDefaultInstance() : this.recognizedText_;
    }

    public static ScreenInfoProto$ScreenText parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$ScreenText parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenText parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$ScreenText parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenText parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$ScreenText parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenText parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$ScreenText parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenText parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$ScreenText parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenText parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$ScreenText parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$ScreenText prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t", new Object[]{"recognizedText_"});
            case 3:
                return new ScreenInfoProto$ScreenText();
            case 4:
                return new Builder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<ScreenInfoProto$ScreenText> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$ScreenText.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        ScreenInfoProto$ScreenText defaultInstance = new ScreenInfoProto$ScreenText();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$ScreenText.class, defaultInstance);
    }
}
