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

public final class ScreenInfoProto$PagePreview
        extends GeneratedMessageLite<ScreenInfoProto$PagePreview, ScreenInfoProto$PagePreview.Builder> implements MessageLiteOrBuilder {
    public static final int COMPRESSED_FIELD_NUMBER = 3;
    public static final int HEIGHT_FIELD_NUMBER = 2;
    public static volatile Parser<ScreenInfoProto$PagePreview> PARSER;
    public static final int WIDTH_FIELD_NUMBER = 1;
    public static final ScreenInfoProto$PagePreview DEFAULT_INSTANCE;
    public int height_;
    public int width_;
    public ByteString compressed_ = ByteString.EMPTY;

    static {
        ScreenInfoProto$PagePreview screenInfoProto$PagePreview = new ScreenInfoProto$PagePreview();
        DEFAULT_INSTANCE = screenInfoProto$PagePreview;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$PagePreview.class, screenInfoProto$PagePreview);
    }

    public static ScreenInfoProto$PagePreview getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ScreenInfoProto$PagePreview.Builder newBuilder() {
        return (ScreenInfoProto$PagePreview.Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static ScreenInfoProto$PagePreview.Builder newBuilder(ScreenInfoProto$PagePreview preview) {
        return (ScreenInfoProto$PagePreview.Builder) DEFAULT_INSTANCE.createBuilder(preview);
    }

    public static Parser<ScreenInfoProto$PagePreview> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static ScreenInfoProto$PagePreview parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$PagePreview parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ScreenInfoProto$PagePreview parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static ScreenInfoProto$PagePreview parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
    }

    public static ScreenInfoProto$PagePreview parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$PagePreview parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$PagePreview parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$PagePreview parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ScreenInfoProto$PagePreview parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$PagePreview parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static ScreenInfoProto$PagePreview parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$PagePreview parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    private void clearCompressed() {
        this.compressed_ = getDefaultInstance().getCompressed();
    }

    private void clearHeight() {
        this.height_ = 0;
    }

    private void clearWidth() {
        this.width_ = 0;
    }

    public final void setCompressed(ByteString byteString) {
        byteString.getClass();
        this.compressed_ = byteString;
    }

    public final void setHeight(int height) {
        this.height_ = height;
    }

    public final void setWidth(int width) {
        this.width_ = width;
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object object, Object object2) {
        switch (method.ordinal()) {
            default: {
                throw new UnsupportedOperationException();
            }
            case 6: {
                Parser parser;
                Parser current = PARSER;
                parser = current;
                if (current == null) {
                    Class<ScreenInfoProto$PagePreview> lockClass = ScreenInfoProto$PagePreview.class;
                    synchronized (lockClass) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<ScreenInfoProto$PagePreview>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            case 4: {
                return new Builder(null);
            }
            case 3: {
                return new ScreenInfoProto$PagePreview();
            }
            case 2: {
                Object[] objectArray = new Object[]{"width_", "height_", "compressed_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002\u000b\u0003\n", objectArray);
            }
            case 1: {
                return null;
            }
            case 0: 
        }
        return (byte)1;
    }

    public ByteString getCompressed() {
        return this.compressed_;
    }

    public int getHeight() {
        return this.height_;
    }

    public int getWidth() {
        return this.width_;
    }

    public static final class Builder
            extends GeneratedMessageLite.Builder<ScreenInfoProto$PagePreview, Builder> implements MessageLiteOrBuilder {
        public Builder(ScreenInfoProtoBuilderTag tag) {
            super(ScreenInfoProto$PagePreview.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(ScreenInfoProto$PagePreview.DEFAULT_INSTANCE);
        }

        public int getHeight() {
            return this.instance.getHeight();
        }

        public int getWidth() {
            return instance.getWidth();
        }

        public Builder setCompressed(ByteString byteString) {
            copyOnWrite();
            instance.setCompressed(byteString);
            return this;
        }

        public Builder setHeight(int height) {
            copyOnWrite();
            instance.setHeight(height);
            return this;
        }

        public Builder setWidth(int width) {
            copyOnWrite();
            instance.setWidth(width);
            return this;
        }
    }
}
