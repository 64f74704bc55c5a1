package com.dalnonia.dalnonia;

import app.overlay.CloudProtoBuilderTag;
import app.overlay.FileOperationOrBuilder;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class CloudProto$FileOperation extends GeneratedMessageLite<CloudProto$FileOperation, CloudProto$FileOperation.Builder> implements FileOperationOrBuilder {
    public static final int GLOBAL_ID_FIELD_NUMBER = 2;
    public static final int JSON_GDRIVE_FILE_FIELD_NUMBER = 3;
    public static final int OPERATION_FIELD_NUMBER = 1;
    public static final CloudProto$FileOperation DEFAULT_INSTANCE;
    public static volatile Parser<CloudProto$FileOperation> PARSER;
    public String globalId_ = "";
    public String jsonGdriveFile_ = "";
    public int operation_;

    public enum OperationType implements Internal.EnumLite {
        ADD(0),
        REMOVE(1),
        UNRECOGNIZED(-1);
        
        public final int number;

        private OperationType(int i) {
            this.number = i;
        }

        @Override
        public final int getNumber() {
            if (this != UNRECOGNIZED) {
                return this.number;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
    }

    private void setOperationValue(int value) {
        this.operation_ = value;
    }

    public final CloudProto$FileOperation.OperationType getOperation() {
        CloudProto$FileOperation.OperationType result;
        if (this.operation_ == 0) {
            result = CloudProto$FileOperation.OperationType.ADD;
        } else if (this.operation_ == 1) {
            result = CloudProto$FileOperation.OperationType.REMOVE;
        } else {
            result = null;
        }
        return result == null ? CloudProto$FileOperation.OperationType.UNRECOGNIZED : result;
    }

    public final int getOperationValue() {
        return this.operation_;
    }

    public final void setOperation(CloudProto$FileOperation.OperationType value) {
        this.operation_ = value.getNumber();
    }

    private void clearOperation() {
        this.operation_ = 0;
    }

    public final String getGlobalId() {
        return this.globalId_;
    }

    public final ByteString getGlobalIdBytes() {
        return ByteString.copyFromUtf8(this.globalId_);
    }

    public final void setGlobalId(String value) {
        if (value != null) {
            this.globalId_ = value;
            return;
        }
        throw new NullPointerException();
    }

    private void clearGlobalId() {
        this.globalId_ = getDefaultInstance().getGlobalId();
    }

    private void setGlobalIdBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.globalId_ = value.toStringUtf8();
    }

    public final String getJsonGdriveFile() {
        return this.jsonGdriveFile_;
    }

    public final ByteString getJsonGdriveFileBytes() {
        return ByteString.copyFromUtf8(this.jsonGdriveFile_);
    }

    private void setJsonGdriveFile(String value) {
        if (value != null) {
            this.jsonGdriveFile_ = value;
            return;
        }
        throw new NullPointerException();
    }

    private void clearJsonGdriveFile() {
        this.jsonGdriveFile_ = getDefaultInstance().getJsonGdriveFile();
    }

    private void setJsonGdriveFileBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.jsonGdriveFile_ = value.toStringUtf8();
    }

    public static CloudProto$FileOperation parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperation) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CloudProto$FileOperation parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperation) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CloudProto$FileOperation parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperation) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CloudProto$FileOperation parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperation) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CloudProto$FileOperation parseFrom(InputStream input) throws IOException {
        return (CloudProto$FileOperation) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$FileOperation parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$FileOperation) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$FileOperation parseDelimitedFrom(InputStream input) throws IOException {
        return (CloudProto$FileOperation) parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$FileOperation parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$FileOperation) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$FileOperation parseFrom(CodedInputStream input) throws IOException {
        return (CloudProto$FileOperation) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$FileOperation parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$FileOperation) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$FileOperation parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperation) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static CloudProto$FileOperation parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperation) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static Parser<CloudProto$FileOperation> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static CloudProto$FileOperation getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(CloudProto$FileOperation prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\f\u0002Ȉ\u0003Ȉ", new Object[]{"operation_", "globalId_", "jsonGdriveFile_"});
            case 3:
                return new CloudProto$FileOperation();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<CloudProto$FileOperation> parser = PARSER;
                if (parser == null) {
                    synchronized (CloudProto$FileOperation.class) {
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
        CloudProto$FileOperation defaultInstance = new CloudProto$FileOperation();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(CloudProto$FileOperation.class, defaultInstance);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<CloudProto$FileOperation, Builder> implements FileOperationOrBuilder {
        public Builder(CloudProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(CloudProto$FileOperation.DEFAULT_INSTANCE);
        }

        public final Builder setJsonGdriveFile(String value) {
            copyOnWrite();
            ((CloudProto$FileOperation) this.instance).setJsonGdriveFile(value);
            return this;
        }

        public Builder setGlobalId(String value) {
            copyOnWrite();
            instance.setGlobalId(value);
            return this;
        }

        public Builder setOperation(CloudProto$FileOperation.OperationType value) {
            copyOnWrite();
            instance.setOperation(value);
            return this;
        }
    }
}
