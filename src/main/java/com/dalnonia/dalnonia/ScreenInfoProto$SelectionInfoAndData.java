package com.dalnonia.dalnonia;

import com.dalnonia.dalnonia.ScreenInfoProto$SelectionInfoAndDataOrBuilder;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ScreenInfoProto$SelectionInfoAndData extends GeneratedMessageLite<ScreenInfoProto$SelectionInfoAndData, ScreenInfoProto$SelectionInfoAndData.Builder> implements ScreenInfoProto$SelectionInfoAndDataOrBuilder {

    public static final ScreenInfoProto$SelectionInfoAndData DEFAULT_INSTANCE;

    public static volatile Parser<ScreenInfoProto$SelectionInfoAndData> PARSER;

    public static final int SELECTION_INFO_FIELD_NUMBER = 1;

    public static final int SEL_ID_FIELD_NUMBER = 2;

    public ScreenInfoProto$SelectionInfo selectionInfo_;

    public long selId_;

    static {
        ScreenInfoProto$SelectionInfoAndData defaultInstance = new ScreenInfoProto$SelectionInfoAndData();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$SelectionInfoAndData.class, defaultInstance);
    }

    private void clearSelId() {
        this.selId_ = 0L;
    }

    private void clearSelectionInfo() {
        this.selectionInfo_ = null;
    }

    public static ScreenInfoProto$SelectionInfoAndData getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ScreenInfoProto$SelectionInfoAndData.Builder newBuilder() {
        return (ScreenInfoProto$SelectionInfoAndData.Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static ScreenInfoProto$SelectionInfoAndData.Builder newBuilder(ScreenInfoProto$SelectionInfoAndData prototype) {
        return (ScreenInfoProto$SelectionInfoAndData.Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$SelectionInfoAndData parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<ScreenInfoProto$SelectionInfoAndData> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    // Merges into an existing non-default value, otherwise just takes the new one.
    private void mergeSelectionInfo(ScreenInfoProto$SelectionInfo value) {
        value.getClass();
        ScreenInfoProto$SelectionInfo current = this.selectionInfo_;
        if (current == null || current == ScreenInfoProto$SelectionInfo.getDefaultInstance()) {
            this.selectionInfo_ = value;
        } else {
            this.selectionInfo_ = (ScreenInfoProto$SelectionInfo) ScreenInfoProto$SelectionInfo.newBuilder(this.selectionInfo_).mergeFrom(value).buildPartial();
        }
    }

    final void setSelId(long value) {
        this.selId_ = value;
    }

    final void setSelectionInfo(ScreenInfoProto$SelectionInfo value) {
        value.getClass();
        this.selectionInfo_ = value;
    }

    public ScreenInfoProto$SelectionInfo getSelectionInfo() {
        ScreenInfoProto$SelectionInfo selectionInfo = this.selectionInfo_;
        return selectionInfo == null ? ScreenInfoProto$SelectionInfo.getDefaultInstance() : selectionInfo;
    }

    public boolean hasSelectionInfo() {
        return this.selectionInfo_ != null;
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\t\u0002\u0002", new Object[]{"selectionInfo_", "selId_"});
            case 3:
                return new ScreenInfoProto$SelectionInfoAndData();
            case 4:
                return new Builder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Lazily created parser, double-checked under the class lock.
                Parser<ScreenInfoProto$SelectionInfoAndData> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$SelectionInfoAndData.class) {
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

    public long getSelId() {
        return this.selId_;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$SelectionInfoAndData, ScreenInfoProto$SelectionInfoAndData.Builder> implements ScreenInfoProto$SelectionInfoAndDataOrBuilder {

        public Builder() {
            super(ScreenInfoProto$SelectionInfoAndData.DEFAULT_INSTANCE);
        }

        public Builder setSelId(long value) {
            copyOnWrite();
            instance.setSelId(value);
            return this;
        }

        public Builder setSelectionInfo(ScreenInfoProto$SelectionInfo value) {
            copyOnWrite();
            instance.setSelectionInfo(value);
            return this;
        }
    }
}
