package com.dalnonia.dalnonia;

import app.overlay.CloudProtoBuilderTag;
import app.overlay.LabelStateOrBuilder;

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

public final class CloudProto$LabelState extends GeneratedMessageLite<CloudProto$LabelState, CloudProto$LabelState.Builder> implements LabelStateOrBuilder {
    public static final int COUNTER_FIELD_NUMBER = 2;
    public static final CloudProto$LabelState DEFAULT_INSTANCE;
    public static final int LABEL_FIELD_NUMBER = 1;
    public static volatile Parser<CloudProto$LabelState> PARSER;
    public long counter_;
    public String label_ = "";

    public final String getLabel() {
        return this.label_;
    }

    public final ByteString getLabelBytes() {
        return ByteString.copyFromUtf8(this.label_);
    }

    private void setLabel(String value) {
        if (value != null) {
            this.label_ = value;
            return;
        }
        throw new NullPointerException();
    }

    private void clearLabel() {
        this.label_ = getDefaultInstance().getLabel();
    }

    private void setLabelBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.label_ = value.toStringUtf8();
    }

    public final long getCounter() {
        return this.counter_;
    }

    private void setCounter(long value) {
        this.counter_ = value;
    }

    private void clearCounter() {
        this.counter_ = 0;
    }

    public static CloudProto$LabelState parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (CloudProto$LabelState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CloudProto$LabelState parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$LabelState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CloudProto$LabelState parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (CloudProto$LabelState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CloudProto$LabelState parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$LabelState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CloudProto$LabelState parseFrom(InputStream input) throws IOException {
        return (CloudProto$LabelState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$LabelState parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$LabelState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$LabelState parseDelimitedFrom(InputStream input) throws IOException {
        return (CloudProto$LabelState) parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$LabelState parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$LabelState) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$LabelState parseFrom(CodedInputStream input) throws IOException {
        return (CloudProto$LabelState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$LabelState parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$LabelState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$LabelState parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (CloudProto$LabelState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static CloudProto$LabelState parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$LabelState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static Parser<CloudProto$LabelState> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static CloudProto$LabelState getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(CloudProto$LabelState prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<CloudProto$LabelState, Builder> implements LabelStateOrBuilder {
        public Builder(CloudProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(CloudProto$LabelState.DEFAULT_INSTANCE);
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001Ȉ\u0002\u0003", new Object[]{"label_", "counter_"});
            case 3:
                return new CloudProto$LabelState();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<CloudProto$LabelState> parser = PARSER;
                if (parser == null) {
                    synchronized (CloudProto$LabelState.class) {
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
        CloudProto$LabelState defaultInstance = new CloudProto$LabelState();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(CloudProto$LabelState.class, defaultInstance);
    }
}
