package com.dalnonia.dalnonia;

import app.overlay.EditorProtoBuilderTag;
import app.overlay.PencilType;

import com.google.protobuf.AbstractMessageLite;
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

public final class EditorProto$EditorPreferences extends GeneratedMessageLite<EditorProto$EditorPreferences, EditorProto$EditorPreferences.Builder> implements MessageLiteOrBuilder {
    public static final int FILL_COLOR_FIELD_NUMBER = 4;
    public static volatile Parser<EditorProto$EditorPreferences> PARSER = null;
    public static final int PENCIL_TYPE_FIELD_NUMBER = 1;
    public static final int STROKE_COLOR_FIELD_NUMBER = 2;
    public static final int STROKE_WIDTH_FIELD_NUMBER = 3;
    public static final int TEXT_FIELD_NUMBER = 5;
    public int fillColor_;
    public int pencilType_;
    public int strokeColor_;
    public int strokeWidth_;
    public String text_ = "";
    public static final EditorProto$EditorPreferences DEFAULT_INSTANCE = new EditorProto$EditorPreferences();

    static {
        GeneratedMessageLite.registerDefaultInstance(EditorProto$EditorPreferences.class, DEFAULT_INSTANCE);
    }

    public int getPencilTypeValue() {
        return this.pencilType_;
    }

    public PencilType getPencilType() {
        PencilType result = PencilType.forNumber(this.pencilType_);
        return result == null ? PencilType.UNRECOGNIZED : result;
    }

    private void setPencilTypeValue(int value) {
        this.pencilType_ = value;
    }

    public final void setPencilType(PencilType value) {
        this.pencilType_ = value.getNumber();
    }

    private void clearPencilType() {
        this.pencilType_ = 0;
    }

    public int getStrokeColor() {
        return this.strokeColor_;
    }

    public final void setStrokeColor(int value) {
        this.strokeColor_ = value;
    }

    private void clearStrokeColor() {
        this.strokeColor_ = 0;
    }

    public int getStrokeWidth() {
        return this.strokeWidth_;
    }

    public final void setStrokeWidth(int value) {
        this.strokeWidth_ = value;
    }

    private void clearStrokeWidth() {
        this.strokeWidth_ = 0;
    }

    public int getFillColor() {
        return this.fillColor_;
    }

    public final void setFillColor(int value) {
        this.fillColor_ = value;
    }

    private void clearFillColor() {
        this.fillColor_ = 0;
    }

    public String getText() {
        return this.text_;
    }

    public ByteString getTextBytes() {
        return ByteString.copyFromUtf8(this.text_);
    }

    public final void setText(String value) {
        value.getClass();
        this.text_ = value;
    }

    private void setTextBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.text_ = value.toStringUtf8();
    }

    private void clearText() {
        this.text_ = getDefaultInstance().getText();
    }

    public static EditorProto$EditorPreferences parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EditorProto$EditorPreferences parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static EditorProto$EditorPreferences parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EditorProto$EditorPreferences parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static EditorProto$EditorPreferences parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static EditorProto$EditorPreferences parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EditorProto$EditorPreferences parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static EditorProto$EditorPreferences parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EditorProto$EditorPreferences parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static EditorProto$EditorPreferences parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EditorProto$EditorPreferences parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EditorProto$EditorPreferences parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<EditorProto$EditorPreferences> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static EditorProto$EditorPreferences getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static EditorProto$EditorPreferences.Builder newBuilder() {
        return (EditorProto$EditorPreferences.Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static EditorProto$EditorPreferences.Builder newBuilder(EditorProto$EditorPreferences prototype) {
        return (EditorProto$EditorPreferences.Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<EditorProto$EditorPreferences, EditorProto$EditorPreferences.Builder> implements MessageLiteOrBuilder {
        // used by dynamicMethod, which passes null
        public Builder(EditorProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(EditorProto$EditorPreferences.DEFAULT_INSTANCE);
        }

        public int getFillColor() {
            return instance.getFillColor();
        }

        public PencilType getPencilType() {
            return instance.getPencilType();
        }

        public int getStrokeColor() {
            return instance.getStrokeColor();
        }

        public int getStrokeWidth() {
            return instance.getStrokeWidth();
        }

        public String getText() {
            return instance.getText();
        }

        public Builder setFillColor(int value) {
            copyOnWrite();
            instance.setFillColor(value);
            return this;
        }

        public Builder setPencilType(PencilType value) {
            copyOnWrite();
            instance.setPencilType(value);
            return this;
        }

        public Builder setStrokeColor(int value) {
            copyOnWrite();
            instance.setStrokeColor(value);
            return this;
        }

        public Builder setStrokeWidth(int value) {
            copyOnWrite();
            instance.setStrokeWidth(value);
            return this;
        }

        public Builder setText(String value) {
            copyOnWrite();
            instance.setText(value);
            return this;
        }
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001\f\u0002\u000b\u0003\u000b\u0004\u000b\u0005\u0208", new Object[]{"pencilType_", "strokeColor_", "strokeWidth_", "fillColor_", "text_"});
            case 3:
                return new EditorProto$EditorPreferences();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<EditorProto$EditorPreferences> parser = PARSER;
                if (parser == null) {
                    synchronized (EditorProto$EditorPreferences.class) {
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
}
