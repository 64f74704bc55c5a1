package com.dalnonia.dalnonia;

import app.overlay.LoggingProtoBuilderTag;
import app.overlay.BitmapInfoOrBuilder;
import com.google.protobuf.Internal;
import com.google.protobuf.Parser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLiteOrBuilder;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class LoggingProto$DebugInfo extends GeneratedMessageLite<LoggingProto$DebugInfo, LoggingProto$DebugInfo.Builder> implements MessageLiteOrBuilder {
    public static final int BITMAP_INFO_FIELD_NUMBER = 1;
    public static final int CURRENT_ASSISTANT_FIELD_NUMBER = 3;
    public static final LoggingProto$DebugInfo DEFAULT_INSTANCE = new LoggingProto$DebugInfo();
    public static final int EXCEPTION_FIELD_NUMBER = 4;
    public static volatile Parser<LoggingProto$DebugInfo> PARSER;
    public static final int TYPE_FIELD_NUMBER = 2;
    public Internal.ProtobufList<LoggingProto$BitmapInfo> bitmapInfo_ = GeneratedMessageLite.emptyProtobufList();
    public int type_;
    public String currentAssistant_ = "";
    public String exception_ = "";

    public static final class Builder extends GeneratedMessageLite.Builder<LoggingProto$DebugInfo, Builder> implements MessageLiteOrBuilder {
        public Builder(LoggingProtoBuilderTag tag) {
            super(LoggingProto$DebugInfo.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(LoggingProto$DebugInfo.DEFAULT_INSTANCE);
        }

        public Builder addBitmapInfo(LoggingProto$BitmapInfo value) {
            copyOnWrite();
            instance.addBitmapInfo(value);
            return this;
        }

        public Builder addBitmapInfo(int index, LoggingProto$BitmapInfo value) {
            copyOnWrite();
            instance.addBitmapInfo(index, value);
            return this;
        }

        public Builder setCurrentAssistant(String value) {
            copyOnWrite();
            instance.setCurrentAssistant(value);
            return this;
        }

        public Builder setException(String value) {
            copyOnWrite();
            instance.setException(value);
            return this;
        }

        public Builder setType(int value) {
            copyOnWrite();
            instance.setType(value);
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
                Object[] objects = {"bitmapInfo_", LoggingProto$BitmapInfo.class, "type_", "currentAssistant_", "exception_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0004\0\0\u0001\u0004\u0004\0\u0001\0\u0001\u001b\u0002\u0004\u0003\u0208\u0004\u0208", objects);
            case 3:
                return new LoggingProto$DebugInfo();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (LoggingProto$DebugInfo.class) {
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

    public List<LoggingProto$BitmapInfo> getBitmapInfoList() {
        return this.bitmapInfo_;
    }

    public List<? extends BitmapInfoOrBuilder> getBitmapInfoOrBuilderList() {
        return this.bitmapInfo_;
    }

    public int getBitmapInfoCount() {
        return this.bitmapInfo_.size();
    }

    public LoggingProto$BitmapInfo getBitmapInfo(int index) {
        return this.bitmapInfo_.get(index);
    }

    public BitmapInfoOrBuilder getBitmapInfoOrBuilder(int index) {
        return this.bitmapInfo_.get(index);
    }

    private void ensureBitmapInfoIsMutable() {
        if (!this.bitmapInfo_.isModifiable()) {
            this.bitmapInfo_ = GeneratedMessageLite.mutableCopy(this.bitmapInfo_);
        }
    }

    private void setBitmapInfo(int index, LoggingProto$BitmapInfo value) {
        value.getClass();
        ensureBitmapInfoIsMutable();
        this.bitmapInfo_.set(index, value);
    }

    public final void addBitmapInfo(LoggingProto$BitmapInfo value) {
        value.getClass();
        ensureBitmapInfoIsMutable();
        this.bitmapInfo_.add(value);
    }

    private void addBitmapInfo(int index, LoggingProto$BitmapInfo value) {
        value.getClass();
        ensureBitmapInfoIsMutable();
        this.bitmapInfo_.add(index, value);
    }

    private void addAllBitmapInfo(Iterable<? extends LoggingProto$BitmapInfo> values) {
        ensureBitmapInfoIsMutable();
        addAll(values, this.bitmapInfo_);
    }

    private void clearBitmapInfo() {
        this.bitmapInfo_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void removeBitmapInfo(int index) {
        ensureBitmapInfoIsMutable();
        this.bitmapInfo_.remove(index);
    }

    public int getType() {
        return this.type_;
    }

    final void setType(int value) {
        this.type_ = value;
    }

    private void clearType() {
        this.type_ = 0;
    }

    public String getCurrentAssistant() {
        return this.currentAssistant_;
    }

    public ByteString getCurrentAssistantBytes() {
        return ByteString.copyFromUtf8(this.currentAssistant_);
    }

    final void setCurrentAssistant(String value) {
        value.getClass();
        this.currentAssistant_ = value;
    }

    private void setCurrentAssistantBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.currentAssistant_ = value.toStringUtf8();
    }

    private void clearCurrentAssistant() {
        this.currentAssistant_ = getDefaultInstance().getCurrentAssistant();
    }

    public String getException() {
        return this.exception_;
    }

    public ByteString getExceptionBytes() {
        return ByteString.copyFromUtf8(this.exception_);
    }

    public final void setException(String value) {
        value.getClass();
        this.exception_ = value;
    }

    private void setExceptionBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.exception_ = value.toStringUtf8();
    }

    private void clearException() {
        this.exception_ = getDefaultInstance().getException();
    }

    public static LoggingProto$DebugInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<LoggingProto$DebugInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(LoggingProto$DebugInfo prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static LoggingProto$DebugInfo parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$DebugInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$DebugInfo parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$DebugInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$DebugInfo parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$DebugInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$DebugInfo parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$DebugInfo parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$DebugInfo parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$DebugInfo parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$DebugInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$DebugInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(LoggingProto$DebugInfo.class, DEFAULT_INSTANCE);
    }
}
