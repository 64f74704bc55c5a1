package com.dalnonia.dalnonia;

import app.overlay.FrameShapeOrBuilder;
import app.overlay.FrameshapeProtoBuilderTag;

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

public final class FrameshapeProto$FrameShapes extends GeneratedMessageLite<FrameshapeProto$FrameShapes, FrameshapeProto$FrameShapes.Builder> implements MessageLiteOrBuilder {
    public static final int CONTENTS_MD5_FIELD_NUMBER = 2;
    public static final int FRAME_SHAPE_FIELD_NUMBER = 1;
    public static volatile Parser<FrameshapeProto$FrameShapes> PARSER;
    public static final FrameshapeProto$FrameShapes DEFAULT_INSTANCE = new FrameshapeProto$FrameShapes();
    public String contentsMd5_ = "";
    public Internal.ProtobufList<FrameshapeProto$FrameShape> frameShape_ = GeneratedMessageLite.emptyProtobufList();

    public static final class Builder extends GeneratedMessageLite.Builder<FrameshapeProto$FrameShapes, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(FrameshapeProto$FrameShapes.DEFAULT_INSTANCE);
        }

        public Builder(FrameshapeProtoBuilderTag tag) {
            this();
        }

        public FrameshapeProto$FrameShape getFrameShape(int index) {
            return instance.getFrameShape(index);
        }

        public int getFrameShapeCount() {
            return instance.getFrameShapeCount();
        }

        public Builder addFrameShape(FrameshapeProto$FrameShape value) {
            copyOnWrite();
            instance.addFrameShape(value);
            return this;
        }

        public Builder addFrameShape(int index, FrameshapeProto$FrameShape value) {
            copyOnWrite();
            instance.addFrameShape(index, value);
            return this;
        }

        public Builder setContentsMd5(String value) {
            copyOnWrite();
            instance.setContentsMd5(value);
            return this;
        }
    }

    public List<FrameshapeProto$FrameShape> getFrameShapeList() {
        return this.frameShape_;
    }

    public List<? extends FrameShapeOrBuilder> getFrameShapeOrBuilderList() {
        return this.frameShape_;
    }

    private void ensureFrameShapeIsMutable() {
        if (!this.frameShape_.isModifiable()) {
            this.frameShape_ = GeneratedMessageLite.mutableCopy(this.frameShape_);
        }
    }

    public FrameShapeOrBuilder getFrameShapeOrBuilder(int index) {
        return this.frameShape_.get(index);
    }

    public int getFrameShapeCount() {
        return this.frameShape_.size();
    }

    public FrameshapeProto$FrameShape getFrameShape(int index) {
        return this.frameShape_.get(index);
    }

    private void setFrameShape(int index, FrameshapeProto$FrameShape value) {
        value.getClass();
        ensureFrameShapeIsMutable();
        this.frameShape_.set(index, value);
    }

    public final void addFrameShape(FrameshapeProto$FrameShape value) {
        value.getClass();
        ensureFrameShapeIsMutable();
        this.frameShape_.add(value);
    }

    private void addFrameShape(int index, FrameshapeProto$FrameShape value) {
        value.getClass();
        ensureFrameShapeIsMutable();
        this.frameShape_.add(index, value);
    }

    private void addAllFrameShape(Iterable<? extends FrameshapeProto$FrameShape> values) {
        ensureFrameShapeIsMutable();
        AbstractMessageLite.addAll(values, this.frameShape_);
    }

    private void clearFrameShape() {
        this.frameShape_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void removeFrameShape(int index) {
        ensureFrameShapeIsMutable();
        this.frameShape_.remove(index);
    }

    public String getContentsMd5() {
        return this.contentsMd5_;
    }

    public ByteString getContentsMd5Bytes() {
        return ByteString.copyFromUtf8(this.contentsMd5_);
    }

    public final void setContentsMd5(String value) {
        value.getClass();
        this.contentsMd5_ = value;
    }

    private void setContentsMd5Bytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.contentsMd5_ = value.toStringUtf8();
    }

    private void clearContentsMd5() {
        this.contentsMd5_ = getDefaultInstance().getContentsMd5();
    }

    public static FrameshapeProto$FrameShapes parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static FrameshapeProto$FrameShapes parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static FrameshapeProto$FrameShapes parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static FrameshapeProto$FrameShapes parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static FrameshapeProto$FrameShapes parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static FrameshapeProto$FrameShapes parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static FrameshapeProto$FrameShapes parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static FrameshapeProto$FrameShapes parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static FrameshapeProto$FrameShapes parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static FrameshapeProto$FrameShapes parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static FrameshapeProto$FrameShapes parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static FrameshapeProto$FrameShapes parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(FrameshapeProto$FrameShapes prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new FrameshapeProto$FrameShapes();
            case NEW_BUILDER:
                return new Builder((FrameshapeProtoBuilderTag) null);
            case BUILD_MESSAGE_INFO:
                Object[] objects = {"frameShape_", FrameshapeProto$FrameShape.class, "contentsMd5_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u001b\u0002Ȉ", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<FrameshapeProto$FrameShapes> parser = PARSER;
                if (parser == null) {
                    synchronized (FrameshapeProto$FrameShapes.class) {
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
        GeneratedMessageLite.registerDefaultInstance(FrameshapeProto$FrameShapes.class, DEFAULT_INSTANCE);
    }

    public static FrameshapeProto$FrameShapes getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<FrameshapeProto$FrameShapes> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
