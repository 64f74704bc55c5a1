package com.dalnonia.dalnonia;

import app.overlay.FileOperationListOrBuilder;
import app.overlay.CloudProtoBuilderTag;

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

public final class CloudProto$SequenceOfFileOperationLists extends GeneratedMessageLite<CloudProto$SequenceOfFileOperationLists, CloudProto$SequenceOfFileOperationLists.Builder> implements MessageLiteOrBuilder {
    public static final int DELTA_START_FIELD_NUMBER = 1;
    public static final CloudProto$SequenceOfFileOperationLists DEFAULT_INSTANCE;
    public static final int FILE_OPERATION_LISTS_FIELD_NUMBER = 2;
    public static volatile Parser<CloudProto$SequenceOfFileOperationLists> PARSER;
    public long deltaStart_;
    public Internal.ProtobufList<CloudProto$FileOperationList> fileOperationLists_ = emptyProtobufList();

    public final long getDeltaStart() {
        return this.deltaStart_;
    }

    public final void setDeltaStart(long value) {
        this.deltaStart_ = value;
    }

    private void clearDeltaStart() {
        this.deltaStart_ = 0;
    }

    public final List<CloudProto$FileOperationList> getFileOperationListsList() {
        return this.fileOperationLists_;
    }

    public final List<? extends FileOperationListOrBuilder> getFileOperationListsOrBuilderList() {
        return this.fileOperationLists_;
    }

    public final int getFileOperationListsCount() {
        return this.fileOperationLists_.size();
    }

    public final CloudProto$FileOperationList getFileOperationLists(int index) {
        return this.fileOperationLists_.get(index);
    }

    public final FileOperationListOrBuilder getFileOperationListsOrBuilder(int index) {
        return this.fileOperationLists_.get(index);
    }

    private void ensureFileOperationListsIsMutable() {
        Internal.ProtobufList<CloudProto$FileOperationList> tmp = this.fileOperationLists_;
        if (!tmp.isModifiable()) {
            this.fileOperationLists_ = GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    private void setFileOperationLists(int index, CloudProto$FileOperationList value) {
        if (value != null) {
            ensureFileOperationListsIsMutable();
            this.fileOperationLists_.set(index, value);
            return;
        }
        throw new NullPointerException();
    }

    public final void addFileOperationLists(CloudProto$FileOperationList value) {
        if (value != null) {
            ensureFileOperationListsIsMutable();
            this.fileOperationLists_.add(value);
            return;
        }
        throw new NullPointerException();
    }

    private void addFileOperationLists(int index, CloudProto$FileOperationList value) {
        if (value != null) {
            ensureFileOperationListsIsMutable();
            this.fileOperationLists_.add(index, value);
            return;
        }
        throw new NullPointerException();
    }

    private void addAllFileOperationLists(Iterable<? extends CloudProto$FileOperationList> values) {
        ensureFileOperationListsIsMutable();
        AbstractMessageLite.addAll(values, this.fileOperationLists_);
    }

    private void clearFileOperationLists() {
        this.fileOperationLists_ = emptyProtobufList();
    }

    private void removeFileOperationLists(int index) {
        ensureFileOperationListsIsMutable();
        this.fileOperationLists_.remove(index);
    }

    public static CloudProto$SequenceOfFileOperationLists parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (CloudProto$SequenceOfFileOperationLists) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CloudProto$SequenceOfFileOperationLists parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$SequenceOfFileOperationLists) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CloudProto$SequenceOfFileOperationLists parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (CloudProto$SequenceOfFileOperationLists) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CloudProto$SequenceOfFileOperationLists parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$SequenceOfFileOperationLists) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CloudProto$SequenceOfFileOperationLists parseFrom(InputStream input) throws IOException {
        return (CloudProto$SequenceOfFileOperationLists) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$SequenceOfFileOperationLists parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$SequenceOfFileOperationLists) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$SequenceOfFileOperationLists parseDelimitedFrom(InputStream input) throws IOException {
        return (CloudProto$SequenceOfFileOperationLists) parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$SequenceOfFileOperationLists parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$SequenceOfFileOperationLists) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$SequenceOfFileOperationLists parseFrom(CodedInputStream input) throws IOException {
        return (CloudProto$SequenceOfFileOperationLists) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$SequenceOfFileOperationLists parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$SequenceOfFileOperationLists) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$SequenceOfFileOperationLists parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (CloudProto$SequenceOfFileOperationLists) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static CloudProto$SequenceOfFileOperationLists parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$SequenceOfFileOperationLists) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static Parser<CloudProto$SequenceOfFileOperationLists> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static CloudProto$SequenceOfFileOperationLists getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(CloudProto$SequenceOfFileOperationLists prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<CloudProto$SequenceOfFileOperationLists, Builder> implements MessageLiteOrBuilder {
        public Builder(CloudProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(CloudProto$SequenceOfFileOperationLists.DEFAULT_INSTANCE);
        }

        public Builder addFileOperationLists(CloudProto$FileOperationList value) {
            copyOnWrite();
            instance.addFileOperationLists(value);
            return this;
        }

        public Builder addFileOperationLists(int index, CloudProto$FileOperationList value) {
            copyOnWrite();
            instance.addFileOperationLists(index, value);
            return this;
        }

        public Builder setDeltaStart(long value) {
            copyOnWrite();
            instance.setDeltaStart(value);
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u0003\u0002\u001b", new Object[]{"deltaStart_", "fileOperationLists_", CloudProto$FileOperationList.class});
            case 3:
                return new CloudProto$SequenceOfFileOperationLists();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<CloudProto$SequenceOfFileOperationLists> parser = PARSER;
                if (parser == null) {
                    synchronized (CloudProto$SequenceOfFileOperationLists.class) {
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
        CloudProto$SequenceOfFileOperationLists defaultInstance = new CloudProto$SequenceOfFileOperationLists();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(CloudProto$SequenceOfFileOperationLists.class, defaultInstance);
    }
}
