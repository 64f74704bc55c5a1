package com.dalnonia.dalnonia;

import app.overlay.LoggingProtoBuilderTag;
import app.overlay.LogEntryOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class LoggingProto$LogEntry extends GeneratedMessageLite<LoggingProto$LogEntry, LoggingProto$LogEntry.Builder> implements LogEntryOrBuilder {
    public static final int APP_VERSION_FIELD_NUMBER = 4;
    public static final int DEBUG_FIELD_NUMBER = 9;
    public static final LoggingProto$LogEntry DEFAULT_INSTANCE = new LoggingProto$LogEntry();
    public static final int EVENT_FIELD_NUMBER = 8;
    public static final int FONT_SCALE_FIELD_NUMBER = 5;
    public static final int HAS_PERMANENT_KEYS_FIELD_NUMBER = 7;
    public static final int LANGUAGE_FIELD_NUMBER = 3;
    public static volatile Parser<LoggingProto$LogEntry> PARSER;
    public static final int SCALED_DENSITY_FIELD_NUMBER = 6;
    public static final int TIMESTAMP_FIELD_NUMBER = 1;
    public int appVersion_;
    public float fontScale_;
    public boolean hasPermanentKeys_;
    public float scaledDensity_;
    public long timestamp_;
    public String language_ = "";
    public String event_ = "";
    public ByteString debug_ = ByteString.EMPTY;

    public static final class Builder extends GeneratedMessageLite.Builder<LoggingProto$LogEntry, Builder> implements LogEntryOrBuilder {
        public Builder(LoggingProtoBuilderTag tag) {
            super(LoggingProto$LogEntry.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(LoggingProto$LogEntry.DEFAULT_INSTANCE);
        }

        public Builder setDebug(ByteString value) {
            copyOnWrite();
            instance.setDebug(value);
            return this;
        }

        public Builder setTimestamp(long value) {
            copyOnWrite();
            instance.setTimestamp(value);
            return this;
        }

        public Builder setAppVersion(int value) {
            copyOnWrite();
            instance.setAppVersion(value);
            return this;
        }

        public Builder setEvent(String value) {
            copyOnWrite();
            instance.setEvent(value);
            return this;
        }

        public Builder setFontScale(float value) {
            copyOnWrite();
            instance.setFontScale(value);
            return this;
        }

        public Builder setHasPermanentKeys(boolean value) {
            copyOnWrite();
            instance.setHasPermanentKeys(value);
            return this;
        }

        public Builder setLanguage(String value) {
            copyOnWrite();
            instance.setLanguage(value);
            return this;
        }

        public Builder setScaledDensity(float value) {
            copyOnWrite();
            instance.setScaledDensity(value);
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
                Object[] objects = {"timestamp_", "language_", "appVersion_", "fontScale_", "scaledDensity_", "hasPermanentKeys_", "event_", "debug_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\b\0\0\u0001\t\b\0\0\0\u0001\u0003\u0003\u0208\u0004\u000b\u0005\u0001\u0006\u0001\u0007\u0007\b\u0208\t\n", objects);
            case 3:
                return new LoggingProto$LogEntry();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (LoggingProto$LogEntry.class) {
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

    public long getTimestamp() {
        return this.timestamp_;
    }

    final void setTimestamp(long value) {
        this.timestamp_ = value;
    }

    private void clearTimestamp() {
        this.timestamp_ = 0L;
    }

    public String getLanguage() {
        return this.language_;
    }

    public ByteString getLanguageBytes() {
        return ByteString.copyFromUtf8(this.language_);
    }

    final void setLanguage(String value) {
        value.getClass();
        this.language_ = value;
    }

    private void setLanguageBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.language_ = value.toStringUtf8();
    }

    private void clearLanguage() {
        this.language_ = getDefaultInstance().getLanguage();
    }

    public int getAppVersion() {
        return this.appVersion_;
    }

    final void setAppVersion(int value) {
        this.appVersion_ = value;
    }

    private void clearAppVersion() {
        this.appVersion_ = 0;
    }

    public float getFontScale() {
        return this.fontScale_;
    }

    final void setFontScale(float value) {
        this.fontScale_ = value;
    }

    private void clearFontScale() {
        this.fontScale_ = 0.0F;
    }

    public float getScaledDensity() {
        return this.scaledDensity_;
    }

    final void setScaledDensity(float value) {
        this.scaledDensity_ = value;
    }

    private void clearScaledDensity() {
        this.scaledDensity_ = 0.0F;
    }

    public boolean getHasPermanentKeys() {
        return this.hasPermanentKeys_;
    }

    final void setHasPermanentKeys(boolean value) {
        this.hasPermanentKeys_ = value;
    }

    private void clearHasPermanentKeys() {
        this.hasPermanentKeys_ = false;
    }

    public String getEvent() {
        return this.event_;
    }

    public ByteString getEventBytes() {
        return ByteString.copyFromUtf8(this.event_);
    }

    final void setEvent(String value) {
        value.getClass();
        this.event_ = value;
    }

    private void setEventBytes(ByteString value) {
        checkByteStringIsUtf8(value);
        this.event_ = value.toStringUtf8();
    }

    private void clearEvent() {
        this.event_ = getDefaultInstance().getEvent();
    }

    public ByteString getDebug() {
        return this.debug_;
    }

    final void setDebug(ByteString value) {
        value.getClass();
        this.debug_ = value;
    }

    private void clearDebug() {
        this.debug_ = getDefaultInstance().getDebug();
    }

    public static LoggingProto$LogEntry getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<LoggingProto$LogEntry> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(LoggingProto$LogEntry prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static LoggingProto$LogEntry parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$LogEntry parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$LogEntry parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$LogEntry parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$LogEntry parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$LogEntry parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$LogEntry parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$LogEntry parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$LogEntry parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$LogEntry parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$LogEntry parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$LogEntry parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(LoggingProto$LogEntry.class, DEFAULT_INSTANCE);
    }
}
