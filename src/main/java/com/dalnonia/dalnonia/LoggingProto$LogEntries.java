package com.dalnonia.dalnonia;

import app.overlay.LoggingProtoBuilderTag;
import app.overlay.LogEntryOrBuilder;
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

public final class LoggingProto$LogEntries extends GeneratedMessageLite<LoggingProto$LogEntries, LoggingProto$LogEntries.Builder> implements MessageLiteOrBuilder {
    public static final int COMPRESSED_FIELD_NUMBER = 7;
    public static final int DEVICE_FIELD_NUMBER = 4;
    public static final LoggingProto$LogEntries DEFAULT_INSTANCE = new LoggingProto$LogEntries();
    public static final int ID_FIELD_NUMBER = 1;
    public static final int LOG_ENTRY_FIELD_NUMBER = 5;
    public static final int MANUFACTURER_FIELD_NUMBER = 2;
    public static final int MODEL_FIELD_NUMBER = 3;
    public static volatile Parser<LoggingProto$LogEntries> PARSER;
    public static final int SDK_FIELD_NUMBER = 6;
    public int sdk_;
    public String id_ = "";
    public String manufacturer_ = "";
    public String model_ = "";
    public String device_ = "";
    public Internal.ProtobufList<LoggingProto$LogEntry> logEntry_ = GeneratedMessageLite.emptyProtobufList();
    public ByteString compressed_ = ByteString.EMPTY;

    public static final class Builder extends GeneratedMessageLite.Builder<LoggingProto$LogEntries, Builder> implements MessageLiteOrBuilder {
        public Builder(LoggingProtoBuilderTag tag) {
            super(LoggingProto$LogEntries.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(LoggingProto$LogEntries.DEFAULT_INSTANCE);
        }

        public Builder addLogEntry(LoggingProto$LogEntry value) {
            copyOnWrite();
            instance.addLogEntry(value);
            return this;
        }

        public Builder addLogEntry(int index, LoggingProto$LogEntry value) {
            copyOnWrite();
            instance.addLogEntry(index, value);
            return this;
        }

        public Builder setDevice(String value) {
            copyOnWrite();
            instance.setDevice(value);
            return this;
        }

        public Builder setId(String value) {
            copyOnWrite();
            instance.setId(value);
            return this;
        }

        public Builder setManufacturer(String value) {
            copyOnWrite();
            instance.setManufacturer(value);
            return this;
        }

        public Builder setModel(String value) {
            copyOnWrite();
            instance.setModel(value);
            return this;
        }

        public Builder setSdk(int value) {
            copyOnWrite();
            instance.setSdk(value);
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
                Object[] objects = {"id_", "manufacturer_", "model_", "device_", "logEntry_", LoggingProto$LogEntry.class, "sdk_", "compressed_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0007\0\0\u0001\u0007\u0007\0\u0001\0\u0001\u0208\u0002\u0208\u0003\u0208\u0004\u0208\u0005\u001b\u0006\u000b\u0007\n", objects);
            case 3:
                return new LoggingProto$LogEntries();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (LoggingProto$LogEntries.class) {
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

    public String getId() {
        return this.id_;
    }

    public ByteString getIdBytes() {
        return ByteString.copyFromUtf8(this.id_);
    }

    final void setId(String value) {
        value.getClass();
        this.id_ = value;
    }

    private void setIdBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.id_ = value.toStringUtf8();
    }

    private void clearId() {
        this.id_ = getDefaultInstance().getId();
    }

    public String getManufacturer() {
        return this.manufacturer_;
    }

    public ByteString getManufacturerBytes() {
        return ByteString.copyFromUtf8(this.manufacturer_);
    }

    final void setManufacturer(String value) {
        value.getClass();
        this.manufacturer_ = value;
    }

    private void setManufacturerBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.manufacturer_ = value.toStringUtf8();
    }

    private void clearManufacturer() {
        this.manufacturer_ = getDefaultInstance().getManufacturer();
    }

    public String getModel() {
        return this.model_;
    }

    public ByteString getModelBytes() {
        return ByteString.copyFromUtf8(this.model_);
    }

    final void setModel(String value) {
        value.getClass();
        this.model_ = value;
    }

    private void setModelBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.model_ = value.toStringUtf8();
    }

    private void clearModel() {
        this.model_ = getDefaultInstance().getModel();
    }

    public String getDevice() {
        return this.device_;
    }

    public ByteString getDeviceBytes() {
        return ByteString.copyFromUtf8(this.device_);
    }

    final void setDevice(String value) {
        value.getClass();
        this.device_ = value;
    }

    private void setDeviceBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.device_ = value.toStringUtf8();
    }

    private void clearDevice() {
        this.device_ = getDefaultInstance().getDevice();
    }

    public List<LoggingProto$LogEntry> getLogEntryList() {
        return this.logEntry_;
    }

    public List<? extends LogEntryOrBuilder> getLogEntryOrBuilderList() {
        return this.logEntry_;
    }

    public int getLogEntryCount() {
        return this.logEntry_.size();
    }

    public LoggingProto$LogEntry getLogEntry(int index) {
        return this.logEntry_.get(index);
    }

    public LogEntryOrBuilder getLogEntryOrBuilder(int index) {
        return this.logEntry_.get(index);
    }

    private void ensureLogEntryIsMutable() {
        if (!this.logEntry_.isModifiable()) {
            this.logEntry_ = GeneratedMessageLite.mutableCopy(this.logEntry_);
        }
    }

    private void setLogEntry(int index, LoggingProto$LogEntry value) {
        value.getClass();
        ensureLogEntryIsMutable();
        this.logEntry_.set(index, value);
    }

    final void addLogEntry(LoggingProto$LogEntry value) {
        value.getClass();
        ensureLogEntryIsMutable();
        this.logEntry_.add(value);
    }

    private void addLogEntry(int index, LoggingProto$LogEntry value) {
        value.getClass();
        ensureLogEntryIsMutable();
        this.logEntry_.add(index, value);
    }

    private void addAllLogEntry(Iterable<? extends LoggingProto$LogEntry> values) {
        ensureLogEntryIsMutable();
        addAll(values, this.logEntry_);
    }

    private void clearLogEntry() {
        this.logEntry_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void removeLogEntry(int index) {
        ensureLogEntryIsMutable();
        this.logEntry_.remove(index);
    }

    public int getSdk() {
        return this.sdk_;
    }

    final void setSdk(int value) {
        this.sdk_ = value;
    }

    private void clearSdk() {
        this.sdk_ = 0;
    }

    public ByteString getCompressed() {
        return this.compressed_;
    }

    public final void setCompressed(ByteString value) {
        value.getClass();
        this.compressed_ = value;
    }

    private void clearCompressed() {
        this.compressed_ = getDefaultInstance().getCompressed();
    }

    public static LoggingProto$LogEntries getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<LoggingProto$LogEntries> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(LoggingProto$LogEntries prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static LoggingProto$LogEntries parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$LogEntries parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$LogEntries parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$LogEntries parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$LogEntries parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$LogEntries parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$LogEntries parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$LogEntries parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$LogEntries parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$LogEntries parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$LogEntries parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$LogEntries parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(LoggingProto$LogEntries.class, DEFAULT_INSTANCE);
    }
}
