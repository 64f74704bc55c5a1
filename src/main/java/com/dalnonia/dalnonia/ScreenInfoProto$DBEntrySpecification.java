package com.dalnonia.dalnonia;

import app.overlay.DBEntrySpecificationOrBuilder;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ScreenInfoProto$DBEntrySpecification extends GeneratedMessageLite<ScreenInfoProto$DBEntrySpecification, com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification.Builder> implements DBEntrySpecificationOrBuilder {
    public static final ScreenInfoProto$DBEntrySpecification DEFAULT_INSTANCE;
    public static volatile Parser<ScreenInfoProto$DBEntrySpecification> PARSER = null;
    public static final int DOCID_FIELD_NUMBER = 1;
    public static final int TIMESTAMP_FIELD_NUMBER = 2;
    public static final int ROWID_FIELD_NUMBER = 3;
    public long docid_;
    public long rowId_;
    public long timestamp_;

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$DBEntrySpecification, com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification.Builder> implements DBEntrySpecificationOrBuilder {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }

        @Override
        public long getRowId() {
            return instance.getRowId();
        }

        public com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification.Builder setDocid(long value) {
            copyOnWrite();
            instance.setDocid(value);
            return this;
        }

        public com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification.Builder setRowId(long value) {
            copyOnWrite();
            instance.setRowId(value);
            return this;
        }

        public Builder setTimestamp(long value) {
            copyOnWrite();
            instance.setTimestamp(value);
            return this;
        }
    }

    public long getDocid() {
        return this.docid_;
    }

    private void setDocid(long value) {
        this.docid_ = value;
    }

    private void clearDocid() {
        this.docid_ = 0;
    }

    public long getTimestamp() {
        return this.timestamp_;
    }

    final void setTimestamp(long value) {
        this.timestamp_ = value;
    }

    private void clearTimestamp() {
        this.timestamp_ = 0;
    }

    @Override
    public long getRowId() {
        return this.rowId_;
    }

    final void setRowId(long value) {
        this.rowId_ = value;
    }

    private void clearRowId() {
        this.rowId_ = 0;
    }

    public static ScreenInfoProto$DBEntrySpecification parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$DBEntrySpecification parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$DBEntrySpecification parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$DBEntrySpecification parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$DBEntrySpecification parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$DBEntrySpecification parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$DBEntrySpecification parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$DBEntrySpecification parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$DBEntrySpecification parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$DBEntrySpecification parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$DBEntrySpecification parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$DBEntrySpecification parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification.Builder newBuilder() {
        return (com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification.Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification.Builder newBuilder(ScreenInfoProto$DBEntrySpecification prototype) {
        return (com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification.Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    static {
        ScreenInfoProto$DBEntrySpecification defaultInstance = new ScreenInfoProto$DBEntrySpecification();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$DBEntrySpecification.class, defaultInstance);
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"docid_", "timestamp_", "rowId_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0003\0\0\u0001\u0003\u0003\0\0\0\u0001\u0002\u0002\u0002\u0003\u0002", objects);
            case NEW_MUTABLE_INSTANCE:
                return new ScreenInfoProto$DBEntrySpecification();
            case NEW_BUILDER:
                return new com.dalnonia.dalnonia.ScreenInfoProto$DBEntrySpecification.Builder();
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<ScreenInfoProto$DBEntrySpecification> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$DBEntrySpecification.class) {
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

    public static ScreenInfoProto$DBEntrySpecification getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ScreenInfoProto$DBEntrySpecification> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
