package com.dalnonia.dalnonia;

import app.overlay.LoggingProtoBuilderTag;
import app.overlay.BitmapInfoOrBuilder;
import com.google.protobuf.Internal;
import com.google.protobuf.Parser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class LoggingProto$BitmapInfo extends GeneratedMessageLite<LoggingProto$BitmapInfo, LoggingProto$BitmapInfo.Builder> implements BitmapInfoOrBuilder {
    public static final int BITMAP_FIELD_NUMBER = 2;
    public static final LoggingProto$BitmapInfo DEFAULT_INSTANCE = new LoggingProto$BitmapInfo();
    public static final int DEBUG_INFO_TYPE_FIELD_NUMBER = 1;
    public static volatile Parser<LoggingProto$BitmapInfo> PARSER;
    public LoggingProto$Bitmap bitmap_;
    public int debugInfoType_;

    public static final class Builder extends GeneratedMessageLite.Builder<LoggingProto$BitmapInfo, Builder> implements BitmapInfoOrBuilder {
        public Builder(LoggingProtoBuilderTag tag) {
            super(LoggingProto$BitmapInfo.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(LoggingProto$BitmapInfo.DEFAULT_INSTANCE);
        }

        public Builder setBitmap(LoggingProto$Bitmap value) {
            copyOnWrite();
            instance.setBitmap(value);
            return this;
        }

        public Builder setDebugInfoType(DebugInfoType value) {
            copyOnWrite();
            instance.setDebugInfoType(value);
            return this;
        }
    }

    public enum DebugInfoType implements Internal.EnumLite {
        BITMAP_TOUCH_TO_CHOOSE_ASSISTANT(0),
        BITMAP_DALNONIA_OPTION(1),
        BITMAP_DOTS(2),
        BITMAP_ASSIST_CONFIG_SCREEN(3),
        UNRECOGNIZED(-1);

        public final int value;

        DebugInfoType(int value) {
            this.value = value;
        }

        @Override
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return this.value;
        }

        public static DebugInfoType forNumber(int value) {
            switch (value) {
                case 0:
                    return BITMAP_TOUCH_TO_CHOOSE_ASSISTANT;
                case 1:
                    return BITMAP_DALNONIA_OPTION;
                case 2:
                    return BITMAP_DOTS;
                case 3:
                    return BITMAP_ASSIST_CONFIG_SCREEN;
                default:
                    return null;
            }
        }
    }

    public int getDebugInfoTypeValue() {
        return this.debugInfoType_;
    }

    private void setDebugInfoTypeValue(int value) {
        this.debugInfoType_ = value;
    }

    public DebugInfoType getDebugInfoType() {
        DebugInfoType result = DebugInfoType.forNumber(this.debugInfoType_);
        return result == null ? DebugInfoType.UNRECOGNIZED : result;
    }

    public final void setDebugInfoType(DebugInfoType value) {
        this.debugInfoType_ = value.getNumber();
    }

    private void clearDebugInfoType() {
        this.debugInfoType_ = 0;
    }

    public boolean hasBitmap() {
        return this.bitmap_ != null;
    }

    public LoggingProto$Bitmap getBitmap() {
        LoggingProto$Bitmap bitmap = this.bitmap_;
        return bitmap == null ? LoggingProto$Bitmap.getDefaultInstance() : bitmap;
    }

    public final void setBitmap(LoggingProto$Bitmap value) {
        value.getClass();
        this.bitmap_ = value;
    }

    private void clearBitmap() {
        this.bitmap_ = null;
    }

    private void mergeBitmap(LoggingProto$Bitmap value) {
        value.getClass();
        LoggingProto$Bitmap current = this.bitmap_;
        if (current == null || current == LoggingProto$Bitmap.getDefaultInstance()) {
            this.bitmap_ = value;
        } else {
            // merge the new value on top of the existing bitmap
            LoggingProto$Bitmap.Builder builder = LoggingProto$Bitmap.newBuilder(this.bitmap_);
            builder.mergeFrom(value);
            this.bitmap_ = builder.buildPartial();
        }
    }

    public static LoggingProto$BitmapInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<LoggingProto$BitmapInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(LoggingProto$BitmapInfo prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static LoggingProto$BitmapInfo parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$BitmapInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$BitmapInfo parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$BitmapInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$BitmapInfo parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$BitmapInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$BitmapInfo parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$BitmapInfo parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$BitmapInfo parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$BitmapInfo parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$BitmapInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$BitmapInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objects = {"debugInfoType_", "bitmap_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\f\u0002\t", objects);
            case 3:
                return new LoggingProto$BitmapInfo();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (LoggingProto$BitmapInfo.class) {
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
        GeneratedMessageLite.registerDefaultInstance(LoggingProto$BitmapInfo.class, DEFAULT_INSTANCE);
    }
}
