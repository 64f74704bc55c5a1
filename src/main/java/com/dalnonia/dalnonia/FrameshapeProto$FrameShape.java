package com.dalnonia.dalnonia;

import app.overlay.FrameShapeOrBuilder;
import app.overlay.FrameshapeProtoBuilderTag;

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

public final class FrameshapeProto$FrameShape extends GeneratedMessageLite<FrameshapeProto$FrameShape, FrameshapeProto$FrameShape.Builder> implements FrameShapeOrBuilder {
    public static final int BOTTOM_FIELD_NUMBER = 7;
    public static final int FILENAME_FIELD_NUMBER = 2;
    public static final int LEFT_FIELD_NUMBER = 4;
    public static final int MASK_FILENAME_FIELD_NUMBER = 3;
    public static final int NAME_FIELD_NUMBER = 1;
    public static volatile Parser<FrameshapeProto$FrameShape> PARSER = null;
    public static final int RIGHT_FIELD_NUMBER = 6;
    public static final int TOP_FIELD_NUMBER = 5;
    public static final FrameshapeProto$FrameShape DEFAULT_INSTANCE = new FrameshapeProto$FrameShape();
    public int bottom_;
    public int left_;
    public int right_;
    public int top_;
    public String name_ = "";
    public String filename_ = "";
    public String maskFilename_ = "";

    public static final class Builder extends GeneratedMessageLite.Builder<FrameshapeProto$FrameShape, Builder> implements FrameShapeOrBuilder {
        public Builder() {
            super(FrameshapeProto$FrameShape.DEFAULT_INSTANCE);
        }

        public Builder(FrameshapeProtoBuilderTag tag) {
            this();
        }

        public String getFilename() {
            return instance.getFilename();
        }

        public String getMaskFilename() {
            return instance.getMaskFilename();
        }

        public Builder setLeft(int value) {
            copyOnWrite();
            instance.setLeft(value);
            return this;
        }

        public Builder setName(String value) {
            copyOnWrite();
            instance.setName(value);
            return this;
        }

        public Builder setTop(int value) {
            copyOnWrite();
            instance.setTop(value);
            return this;
        }

        public Builder setBottom(int value) {
            copyOnWrite();
            instance.setBottom(value);
            return this;
        }

        public Builder setFilename(String value) {
            copyOnWrite();
            instance.setFilename(value);
            return this;
        }

        public Builder setMaskFilename(String value) {
            copyOnWrite();
            instance.setMaskFilename(value);
            return this;
        }

        public Builder setRight(int value) {
            copyOnWrite();
            instance.setRight(value);
            return this;
        }
    }

    public String getName() {
        return this.name_;
    }

    public ByteString getNameBytes() {
        return ByteString.copyFromUtf8(this.name_);
    }

    public final void setName(String value) {
        value.getClass();
        this.name_ = value;
    }

    private void setNameBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.name_ = value.toStringUtf8();
    }

    private void clearName() {
        this.name_ = getDefaultInstance().getName();
    }

    public String getFilename() {
        return this.filename_;
    }

    public ByteString getFilenameBytes() {
        return ByteString.copyFromUtf8(this.filename_);
    }

    public final void setFilename(String value) {
        value.getClass();
        this.filename_ = value;
    }

    private void setFilenameBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.filename_ = value.toStringUtf8();
    }

    private void clearFilename() {
        this.filename_ = getDefaultInstance().getFilename();
    }

    public String getMaskFilename() {
        return this.maskFilename_;
    }

    public ByteString getMaskFilenameBytes() {
        return ByteString.copyFromUtf8(this.maskFilename_);
    }

    public final void setMaskFilename(String value) {
        value.getClass();
        this.maskFilename_ = value;
    }

    private void setMaskFilenameBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.maskFilename_ = value.toStringUtf8();
    }

    private void clearMaskFilename() {
        this.maskFilename_ = getDefaultInstance().getMaskFilename();
    }

    public int getLeft() {
        return this.left_;
    }

    public final void setLeft(int value) {
        this.left_ = value;
    }

    private void clearLeft() {
        this.left_ = 0;
    }

    public int getTop() {
        return this.top_;
    }

    public final void setTop(int value) {
        this.top_ = value;
    }

    private void clearTop() {
        this.top_ = 0;
    }

    public int getRight() {
        return this.right_;
    }

    public final void setRight(int value) {
        this.right_ = value;
    }

    private void clearRight() {
        this.right_ = 0;
    }

    public int getBottom() {
        return this.bottom_;
    }

    public final void setBottom(int value) {
        this.bottom_ = value;
    }

    private void clearBottom() {
        this.bottom_ = 0;
    }

    public static FrameshapeProto$FrameShape parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static FrameshapeProto$FrameShape parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static FrameshapeProto$FrameShape parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static FrameshapeProto$FrameShape parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static FrameshapeProto$FrameShape parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static FrameshapeProto$FrameShape parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static FrameshapeProto$FrameShape parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static FrameshapeProto$FrameShape parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static FrameshapeProto$FrameShape parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static FrameshapeProto$FrameShape parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static FrameshapeProto$FrameShape parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static FrameshapeProto$FrameShape parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(FrameshapeProto$FrameShape prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new FrameshapeProto$FrameShape();
            case NEW_BUILDER:
                return new Builder((FrameshapeProtoBuilderTag) null);
            case BUILD_MESSAGE_INFO:
                Object[] objects = {"name_", "filename_", "maskFilename_", "left_", "top_", "right_", "bottom_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0007\u0000\u0000\u0001\u0007\u0007\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ\u0003Ȉ\u0004\u000b\u0005\u000b\u0006\u000b\u0007\u000b", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<FrameshapeProto$FrameShape> parser = PARSER;
                if (parser == null) {
                    synchronized (FrameshapeProto$FrameShape.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(FrameshapeProto$FrameShape.class, DEFAULT_INSTANCE);
    }

    public static FrameshapeProto$FrameShape getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<FrameshapeProto$FrameShape> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
