package com.dalnonia.dalnonia;

import app.overlay.ScreenInfoProtoBuilderTag;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ScreenInfoProto$ReminderConfig extends GeneratedMessageLite<ScreenInfoProto$ReminderConfig, ScreenInfoProto$ReminderConfig.Builder> implements MessageLiteOrBuilder {
    public static final int BEST_TIME_HOUR_FIELD_NUMBER = 3;
    public static final int BEST_TIME_MINUTES_FIELD_NUMBER = 4;
    public static final ScreenInfoProto$ReminderConfig DEFAULT_INSTANCE;
    public static volatile Parser<ScreenInfoProto$ReminderConfig> PARSER = null;
    public static final int PREFFERED_DEFAULT_REMINDER_FIELD_NUMBER = 1;
    public static final int PREFFERED_TIME_INTERVAL_HOURS_FIELD_NUMBER = 2;
    public int bestTimeHour_;
    public int bestTimeMinutes_;
    public int prefferedDefaultReminder_;
    public int prefferedTimeIntervalHours_;

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$ReminderConfig, Builder> implements MessageLiteOrBuilder {
        public Builder(ScreenInfoProtoBuilderTag tag) {
            super(ScreenInfoProto$ReminderConfig.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(ScreenInfoProto$ReminderConfig.DEFAULT_INSTANCE);
        }

        public Builder setPrefferedDefaultReminder(int i) {
            copyOnWrite();
            ((ScreenInfoProto$ReminderConfig) instance).setPrefferedDefaultReminder(i);
            return this;
        }

        public Builder setBestTimeHour(int i) {
            copyOnWrite();
            instance.setBestTimeHour(i);
            return this;
        }

        public Builder setBestTimeMinutes(int i) {
            copyOnWrite();
            instance.setBestTimeMinutes(i);
            return this;
        }

        public Builder setPrefferedTimeIntervalHours(int i) {
            copyOnWrite();
            instance.setPrefferedTimeIntervalHours(i);
            return this;
        }
    }

    static {
        ScreenInfoProto$ReminderConfig screenInfoProto$ReminderConfig = new ScreenInfoProto$ReminderConfig();
        DEFAULT_INSTANCE = screenInfoProto$ReminderConfig;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$ReminderConfig.class, screenInfoProto$ReminderConfig);
    }

    public static void access$30000(ScreenInfoProto$ReminderConfig config) {
        config.clearPrefferedDefaultReminder();
    }

    public static void access$30200(ScreenInfoProto$ReminderConfig config) {
        config.clearPrefferedTimeIntervalHours();
    }

    public static void access$30400(ScreenInfoProto$ReminderConfig config) {
        config.clearBestTimeHour();
    }

    public static void access$30600(ScreenInfoProto$ReminderConfig config) {
        config.clearBestTimeMinutes();
    }

    private void clearBestTimeHour() {
        this.bestTimeHour_ = 0;
    }

    private void clearBestTimeMinutes() {
        this.bestTimeMinutes_ = 0;
    }

    private void clearPrefferedDefaultReminder() {
        this.prefferedDefaultReminder_ = 0;
    }

    private void clearPrefferedTimeIntervalHours() {
        this.prefferedTimeIntervalHours_ = 0;
    }

    public static ScreenInfoProto$ReminderConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$ReminderConfig screenInfoProto$ReminderConfig) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(screenInfoProto$ReminderConfig);
    }

    public static Parser<ScreenInfoProto$ReminderConfig> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public final void setBestTimeHour(int i) {
        this.bestTimeHour_ = i;
    }

    public final void setBestTimeMinutes(int i) {
        this.bestTimeMinutes_ = i;
    }

    final void setPrefferedDefaultReminder(int i) {
        this.prefferedDefaultReminder_ = i;
    }

    public final void setPrefferedTimeIntervalHours(int i) {
        this.prefferedTimeIntervalHours_ = i;
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object obj, Object obj2) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u000b\u0002\u000b\u0003\u000b\u0004\u000b", new Object[]{"prefferedDefaultReminder_", "prefferedTimeIntervalHours_", "bestTimeHour_", "bestTimeMinutes_"});
            case 3:
                return new ScreenInfoProto$ReminderConfig();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$ReminderConfig.class) {
                        parser = PARSER;
                        if (parser == null) {
                            Parser newParser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = newParser;
                            parser = newParser;
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public int getBestTimeHour() {
        return this.bestTimeHour_;
    }

    public int getBestTimeMinutes() {
        return this.bestTimeMinutes_;
    }

    public int getPrefferedDefaultReminder() {
        return this.prefferedDefaultReminder_;
    }

    public int getPrefferedTimeIntervalHours() {
        return this.prefferedTimeIntervalHours_;
    }

    public static ScreenInfoProto$ReminderConfig parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$ReminderConfig parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, registry);
    }

    public static ScreenInfoProto$ReminderConfig parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static ScreenInfoProto$ReminderConfig parseFrom(ByteString byteString, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, registry);
    }

    public static ScreenInfoProto$ReminderConfig parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$ReminderConfig parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
    }

    public static ScreenInfoProto$ReminderConfig parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$ReminderConfig parseFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, registry);
    }

    public static ScreenInfoProto$ReminderConfig parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$ReminderConfig parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, registry);
    }

    public static ScreenInfoProto$ReminderConfig parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
    }

    public static ScreenInfoProto$ReminderConfig parseFrom(byte[] bArr, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, registry);
    }
}
