package com.dalnonia.dalnonia;

import app.overlay.FileOperationListOrBuilder;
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
import java.util.List;

public final class CloudProto$FileOperationList extends GeneratedMessageLite<CloudProto$FileOperationList, CloudProto$FileOperationList.Builder> implements FileOperationListOrBuilder {
    public static final int FILE_OPERATION_FIELD_NUMBER = 1;
    public static final CloudProto$FileOperationList DEFAULT_INSTANCE;
    public static volatile Parser<CloudProto$FileOperationList> PARSER;
    public Internal.ProtobufList<CloudProto$FileOperation> fileOperation_ = emptyProtobufList();

    public final List<CloudProto$FileOperation> getFileOperationList() {
        return this.fileOperation_;
    }

    public final List<? extends FileOperationOrBuilder> getFileOperationOrBuilderList() {
        return this.fileOperation_;
    }

    public final int getFileOperationCount() {
        return this.fileOperation_.size();
    }

    public final CloudProto$FileOperation getFileOperation(int index) {
        return this.fileOperation_.get(index);
    }

    public final FileOperationOrBuilder getFileOperationOrBuilder(int index) {
        return this.fileOperation_.get(index);
    }

    private void ensureFileOperationIsMutable() {
        Internal.ProtobufList<CloudProto$FileOperation> tmp = this.fileOperation_;
        if (!tmp.isModifiable()) {
            this.fileOperation_ = GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    private void setFileOperation(int index, CloudProto$FileOperation value) {
        if (value != null) {
            ensureFileOperationIsMutable();
            this.fileOperation_.set(index, value);
            return;
        }
        throw new NullPointerException();
    }

    private void addFileOperation(CloudProto$FileOperation value) {
        if (value != null) {
            ensureFileOperationIsMutable();
            this.fileOperation_.add(value);
            return;
        }
        throw new NullPointerException();
    }

    private void addFileOperation(int index, CloudProto$FileOperation value) {
        if (value != null) {
            ensureFileOperationIsMutable();
            this.fileOperation_.add(index, value);
            return;
        }
        throw new NullPointerException();
    }

    private void addAllFileOperation(Iterable<? extends CloudProto$FileOperation> values) {
        ensureFileOperationIsMutable();
        AbstractMessageLite.addAll(values, this.fileOperation_);
    }

    private void clearFileOperation() {
        this.fileOperation_ = emptyProtobufList();
    }

    private void removeFileOperation(int index) {
        ensureFileOperationIsMutable();
        this.fileOperation_.remove(index);
    }

    public static CloudProto$FileOperationList parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperationList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CloudProto$FileOperationList parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperationList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CloudProto$FileOperationList parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperationList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CloudProto$FileOperationList parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperationList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CloudProto$FileOperationList parseFrom(InputStream input) throws IOException {
        return (CloudProto$FileOperationList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$FileOperationList parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$FileOperationList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$FileOperationList parseDelimitedFrom(InputStream input) throws IOException {
        return (CloudProto$FileOperationList) parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$FileOperationList parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$FileOperationList) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$FileOperationList parseFrom(CodedInputStream input) throws IOException {
        return (CloudProto$FileOperationList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$FileOperationList parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$FileOperationList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$FileOperationList parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperationList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static CloudProto$FileOperationList parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$FileOperationList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static Parser<CloudProto$FileOperationList> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static CloudProto$FileOperationList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(CloudProto$FileOperationList prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<CloudProto$FileOperationList, Builder> implements FileOperationListOrBuilder {
        public Builder(CloudProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(CloudProto$FileOperationList.DEFAULT_INSTANCE);
        }

        public final CloudProto$FileOperationList.Builder addFileOperation(CloudProto$FileOperation.Builder builderForValue) {
            copyOnWrite();
            ((CloudProto$FileOperationList) this.instance).addFileOperation((CloudProto$FileOperation) builderForValue.build());
            return this;
        }

        public Builder addFileOperation(CloudProto$FileOperation value) {
            copyOnWrite();
            instance.addFileOperation(value);
            return this;
        }

        public Builder addFileOperation(int index, CloudProto$FileOperation value) {
            copyOnWrite();
            instance.addFileOperation(index, value);
            return this;
        }

        public int getFileOperationCount() {
            return instance.getFileOperationCount();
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", new Object[]{"fileOperation_", CloudProto$FileOperation.class});
            case 3:
                return new CloudProto$FileOperationList();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<CloudProto$FileOperationList> parser = PARSER;
                if (parser == null) {
                    synchronized (CloudProto$FileOperationList.class) {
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
        CloudProto$FileOperationList defaultInstance = new CloudProto$FileOperationList();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(CloudProto$FileOperationList.class, defaultInstance);
    }
}
