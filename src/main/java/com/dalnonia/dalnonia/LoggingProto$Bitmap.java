package com.dalnonia.dalnonia;

import app.overlay.PlaceholderTwo;
import b.f.g.c1;
import b.f.g.j_2;
import b.f.g.k;
import b.f.g.r;
import b.f.g.s0;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class LoggingProto$Bitmap extends GeneratedMessageLite<LoggingProto$Bitmap, LoggingProto$Bitmap.Builder> implements s0 {
    public static final int BITMAP_FIELD_NUMBER = 4;
    public static final LoggingProto$Bitmap DEFAULT_INSTANCE = new LoggingProto$Bitmap();
    public static final int HEIGHT_FIELD_NUMBER = 2;
    public static final int NUM_COLUMNS_FIELD_NUMBER = 3;
    public static volatile c1<LoggingProto$Bitmap> PARSER;
    public static final int WIDTH_FIELD_NUMBER = 1;
    public int height_;
    public int numColumns_;
    public int width_;
    public j_2 bitmap_ = j_2.e;

    public static final class Builder extends GeneratedMessageLite.b_2<LoggingProto$Bitmap, Builder> implements s0 {
        public Builder(PlaceholderTwo marker) {
            super(LoggingProto$Bitmap.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(LoggingProto$Bitmap.DEFAULT_INSTANCE);
        }
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.f_2 method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objects = {"width_", "height_", "numColumns_", "bitmap_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0004\0\0\u0001\u0004\u0004\0\0\0\u0001\u0004\u0002\u0004\u0003\u0004\u0004\n", objects);
            case 3:
                return new LoggingProto$Bitmap();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                c1 parser = PARSER;
                if (parser == null) {
                    synchronized (LoggingProto$Bitmap.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.c_2<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public int getWidth() {
        return this.width_;
    }

    public final void setWidth(int value) {
        this.width_ = value;
    }

    private void clearWidth() {
        this.width_ = 0;
    }

    public int getHeight() {
        return this.height_;
    }

    public final void setHeight(int value) {
        this.height_ = value;
    }

    private void clearHeight() {
        this.height_ = 0;
    }

    public int getNumColumns() {
        return this.numColumns_;
    }

    public final void setNumColumns(int value) {
        this.numColumns_ = value;
    }

    private void clearNumColumns() {
        this.numColumns_ = 0;
    }

    public j_2 getBitmap() {
        return this.bitmap_;
    }

    public final void setBitmap(j_2 value) {
        value.getClass();
        this.bitmap_ = value;
    }

    private void clearBitmap() {
        this.bitmap_ = getDefaultInstance().getBitmap();
    }

    public static LoggingProto$Bitmap getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static c1<LoggingProto$Bitmap> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(LoggingProto$Bitmap prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static LoggingProto$Bitmap parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$Bitmap parseDelimitedFrom(InputStream input, r extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$Bitmap parseFrom(j_2 data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$Bitmap parseFrom(j_2 data, r extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$Bitmap parseFrom(k input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$Bitmap parseFrom(k input, r extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$Bitmap parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LoggingProto$Bitmap parseFrom(InputStream input, r extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static LoggingProto$Bitmap parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$Bitmap parseFrom(ByteBuffer data, r extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LoggingProto$Bitmap parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LoggingProto$Bitmap parseFrom(byte[] data, r extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(LoggingProto$Bitmap.class, DEFAULT_INSTANCE);
    }
}
