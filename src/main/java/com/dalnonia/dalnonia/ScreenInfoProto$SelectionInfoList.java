package com.dalnonia.dalnonia;

import com.dalnonia.dalnonia.ScreenInfoProto$SelectionInfoAndDataOrBuilder;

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

public final class ScreenInfoProto$SelectionInfoList extends GeneratedMessageLite<ScreenInfoProto$SelectionInfoList, ScreenInfoProto$SelectionInfoList.Builder> implements MessageLiteOrBuilder {

    public static final ScreenInfoProto$SelectionInfoList DEFAULT_INSTANCE;

    public static volatile Parser<ScreenInfoProto$SelectionInfoList> PARSER;

    public static final int SELECTION_INFO_AND_DATA_FIELD_NUMBER = 1;

    public Internal.ProtobufList<ScreenInfoProto$SelectionInfoAndData> selectionInfoAndData_ = GeneratedMessageLite.emptyProtobufList();

    static {
        ScreenInfoProto$SelectionInfoList defaultInstance = new ScreenInfoProto$SelectionInfoList();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$SelectionInfoList.class, defaultInstance);
    }

    private void clearSelectionInfoAndData() {
        this.selectionInfoAndData_ = GeneratedMessageLite.emptyProtobufList();
    }

    // Replaces an immutable list with a mutable copy before any change.
    private void ensureSelectionInfoAndDataIsMutable() {
        Internal.ProtobufList<ScreenInfoProto$SelectionInfoAndData> list = this.selectionInfoAndData_;
        if (list.isModifiable()) {
            return;
        }
        this.selectionInfoAndData_ = GeneratedMessageLite.mutableCopy(list);
    }

    public static ScreenInfoProto$SelectionInfoList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ScreenInfoProto$SelectionInfoList.Builder newBuilder() {
        return (ScreenInfoProto$SelectionInfoList.Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static ScreenInfoProto$SelectionInfoList.Builder newBuilder(ScreenInfoProto$SelectionInfoList prototype) {
        return (ScreenInfoProto$SelectionInfoList.Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static ScreenInfoProto$SelectionInfoList parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$SelectionInfoList parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfoList parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$SelectionInfoList parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfoList parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$SelectionInfoList parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfoList parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$SelectionInfoList parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfoList parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$SelectionInfoList parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfoList parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$SelectionInfoList parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<ScreenInfoProto$SelectionInfoList> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void removeSelectionInfoAndData(int index) {
        ensureSelectionInfoAndDataIsMutable();
        this.selectionInfoAndData_.remove(index);
    }

    private void setSelectionInfoAndData(int index, ScreenInfoProto$SelectionInfoAndData value) {
        value.getClass();
        ensureSelectionInfoAndDataIsMutable();
        this.selectionInfoAndData_.set(index, value);
    }

    private void addAllSelectionInfoAndData(Iterable<? extends ScreenInfoProto$SelectionInfoAndData> iterable) {
        ensureSelectionInfoAndDataIsMutable();
        AbstractMessageLite.addAll(iterable, this.selectionInfoAndData_);
    }

    private void addSelectionInfoAndData(int index, ScreenInfoProto$SelectionInfoAndData value) {
        value.getClass();
        ensureSelectionInfoAndDataIsMutable();
        this.selectionInfoAndData_.add(index, value);
    }

    final void addSelectionInfoAndData(ScreenInfoProto$SelectionInfoAndData value) {
        value.getClass();
        ensureSelectionInfoAndDataIsMutable();
        this.selectionInfoAndData_.add(value);
    }

    public ScreenInfoProto$SelectionInfoAndData getSelectionInfoAndData(int index) {
        return this.selectionInfoAndData_.get(index);
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", new Object[]{"selectionInfoAndData_", ScreenInfoProto$SelectionInfoAndData.class});
            case 3:
                return new ScreenInfoProto$SelectionInfoList();
            case 4:
                return new Builder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Lazily created parser, double-checked under the class lock.
                Parser<ScreenInfoProto$SelectionInfoList> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$SelectionInfoList.class) {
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

    public ScreenInfoProto$SelectionInfoAndDataOrBuilder getSelectionInfoAndDataOrBuilder(int index) {
        return this.selectionInfoAndData_.get(index);
    }

    public List<? extends ScreenInfoProto$SelectionInfoAndDataOrBuilder> getSelectionInfoAndDataOrBuilderList() {
        return this.selectionInfoAndData_;
    }

    public int getSelectionInfoAndDataCount() {
        return this.selectionInfoAndData_.size();
    }

    public List<ScreenInfoProto$SelectionInfoAndData> getSelectionInfoAndDataList() {
        return this.selectionInfoAndData_;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$SelectionInfoList, ScreenInfoProto$SelectionInfoList.Builder> implements MessageLiteOrBuilder {

        public Builder() {
            super(ScreenInfoProto$SelectionInfoList.DEFAULT_INSTANCE);
        }

        public Builder addSelectionInfoAndData(int index, ScreenInfoProto$SelectionInfoAndData value) {
            copyOnWrite();
            instance.addSelectionInfoAndData(index, value);
            return this;
        }

        public Builder addSelectionInfoAndData(ScreenInfoProto$SelectionInfoAndData value) {
            copyOnWrite();
            instance.addSelectionInfoAndData(value);
            return this;
        }
    }
}
