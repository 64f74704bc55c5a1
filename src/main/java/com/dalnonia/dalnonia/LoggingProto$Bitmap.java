package com.dalnonia.dalnonia;

import app.overlay.LoggingProtoBuilderTag;
import com.google.protobuf.Parser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLiteOrBuilder;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class LoggingProto$Bitmap extends GeneratedMessageLite<LoggingProto$Bitmap, LoggingProto$Bitmap.Builder> implements MessageLiteOrBuilder {
    public static final int BITMAP_FIELD_NUMBER = 4;
    public static final LoggingProto$Bitmap DEFAULT_INSTANCE = new LoggingProto$Bitmap();
    public static final int HEIGHT_FIELD_NUMBER = 2;
    public static final int NUM_COLUMNS_FIELD_NUMBER = 3;
    public static volatile Parser<LoggingProto$Bitmap> PARSER;
    public static final int WIDTH_FIELD_NUMBER = 1;
    public int height_;
    public int numColumns_;
    public int width_;
    public ByteString bitmap_ = ByteString.EMPTY;

    public static final class Builder extends GeneratedMessageLite.Builder<LoggingProto$Bitmap, Builder> implements MessageLiteOrBuilder {
        public Builder(LoggingProtoBuilderTag tag) {
            super(LoggingProto$Bitmap.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(LoggingProto$Bitmap.DEFAULT_INSTANCE);
        }

        public Builder setBitmap(ByteString value) {
            copyOnWrite();
            instance.setBitmap(value);
            return this;
        }

        public Builder setHeight(int value) {
            copyOnWrite();
            instance.setHeight(value);
            return this;
        }

        public Builder setNumColumns(int value) {
            copyOnWrite();
            instance.setNumColumns(value);
            return this;
        }

        public Builder setWidth(int value) {
            copyOnWrite();
            instance.setWidth(value);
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
                Object[] objects = {"width_", "height_", "numColumns_", "bitmap_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0004\0\0\u0001\u0004\u0004\0\0\0\u0001\u0004\u0002\u0004\u0003\u0004\u0004\n", objects);
            case 3:
                return new LoggingProto$Bitmap();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (LoggingProto$Bitmap.class) {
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

    public int getWidth() {
        return this.width_;
    }

    public final void setWidth(int value) {
        this.width_ = value;
    }

    private void clearWidth() {
        this.width_ = 0;
    }

    public int getHeight() {
        return this.height_;
    }

    public final void setHeight(int value) {
        this.height_ = value;
    }

    private void clearHeight() {
        this.height_ = 0;
    }

    public int getNumColumns() {
        return this.numColumns_;
    }

    public final void setNumColumns(int value) {
        this.numColumns_ = value;
    }

    private void clearNumColumns() {
        this.numColumns_ = 0;
    }

    public ByteString getBitmap() {
        return this.bitmap_;
    }

    public final void setBitmap(ByteString value) {
        value.getClass();
        this.bitmap_ = value;
    }

    private void clearBitmap() {
        this.bitmap_ = getDefaultInstance().getBitmap();
    }

    public static LoggingProto$Bitmap getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<LoggingProto$Bitmap> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(LoggingProto$Bitmap prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static LoggingProto$Bitmap parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$Bitmap parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$Bitmap parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$Bitmap parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$Bitmap parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$Bitmap parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$Bitmap parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$Bitmap parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$Bitmap parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$Bitmap parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$Bitmap parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$Bitmap parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(LoggingProto$Bitmap.class, DEFAULT_INSTANCE);
    }
}
