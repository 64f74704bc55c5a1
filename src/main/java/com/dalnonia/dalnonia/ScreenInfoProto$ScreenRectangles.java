package com.dalnonia.dalnonia;

import app.overlay.ScreenInfoProtoBuilderTag;
import app.overlay.RectOrBuilder;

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

public final class ScreenInfoProto$ScreenRectangles extends GeneratedMessageLite<ScreenInfoProto$ScreenRectangles, ScreenInfoProto$ScreenRectangles.Builder> implements MessageLiteOrBuilder {
    public static final ScreenInfoProto$ScreenRectangles DEFAULT_INSTANCE;
    public static volatile Parser<ScreenInfoProto$ScreenRectangles> PARSER;
    public static final int RECT_FIELD_NUMBER = 2;
    public static final int SELECTED_FIELD_NUMBER = 1;
    public Internal.ProtobufList<ScreenInfoProto$Rect> rect_ = GeneratedMessageLite.emptyProtobufList();
    public ScreenInfoProto$Rect selected_;

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$ScreenRectangles, Builder> implements MessageLiteOrBuilder {
        public Builder(ScreenInfoProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(ScreenInfoProto$ScreenRectangles.DEFAULT_INSTANCE);
        }
    }

    public static void access$17500(ScreenInfoProto$ScreenRectangles rectangles, ScreenInfoProto$Rect rect) {
        rectangles.setSelected(rect);
    }

    public static void access$17600(ScreenInfoProto$ScreenRectangles rectangles, ScreenInfoProto$Rect rect) {
        rectangles.mergeSelected(rect);
    }

    public static void access$17700(ScreenInfoProto$ScreenRectangles rectangles) {
        rectangles.clearSelected();
    }

    public static void access$17800(ScreenInfoProto$ScreenRectangles rectangles, int index, ScreenInfoProto$Rect rect) {
        rectangles.setRect(index, rect);
    }

    public static void access$17900(ScreenInfoProto$ScreenRectangles rectangles, ScreenInfoProto$Rect rect) {
        rectangles.addRect(rect);
    }

    public static void access$18000(ScreenInfoProto$ScreenRectangles rectangles, int index, ScreenInfoProto$Rect rect) {
        rectangles.addRect(index, rect);
    }

    public static void access$18100(ScreenInfoProto$ScreenRectangles rectangles, Iterable iterable) {
        rectangles.addAllRect(iterable);
    }

    public static void access$18200(ScreenInfoProto$ScreenRectangles rectangles) {
        rectangles.clearRect();
    }

    public static void access$18300(ScreenInfoProto$ScreenRectangles rectangles, int index) {
        rectangles.removeRect(index);
    }

    public static Parser<ScreenInfoProto$ScreenRectangles> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static ScreenInfoProto$ScreenRectangles getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private void setSelected(ScreenInfoProto$Rect value) {
        value.getClass();
        this.selected_ = value;
    }

    private void mergeSelected(ScreenInfoProto$Rect value) {
        value.getClass();
        if (this.selected_ == null || this.selected_ == ScreenInfoProto$Rect.getDefaultInstance()) {
            this.selected_ = value;
        } else {
            // merge the new value into a copy of the current one
            ScreenInfoProto$Rect.Builder builder = ScreenInfoProto$Rect.newBuilder(this.selected_);
            builder.mergeFrom(value);
            this.selected_ = builder.buildPartial();
        }
    }

    private void clearSelected() {
        this.selected_ = null;
    }

    private void ensureRectIsMutable() {
        if (!this.rect_.isModifiable()) {
            this.rect_ = GeneratedMessageLite.mutableCopy(this.rect_);
        }
    }

    private void setRect(int index, ScreenInfoProto$Rect value) {
        value.getClass();
        ensureRectIsMutable();
        this.rect_.set(index, value);
    }

    private void addRect(ScreenInfoProto$Rect value) {
        value.getClass();
        ensureRectIsMutable();
        this.rect_.add(value);
    }

    private void addRect(int index, ScreenInfoProto$Rect value) {
        value.getClass();
        ensureRectIsMutable();
        this.rect_.add(index, value);
    }

    private void addAllRect(Iterable<? extends ScreenInfoProto$Rect> values) {
        ensureRectIsMutable();
        AbstractMessageLite.addAll(values, this.rect_);
    }

    private void clearRect() {
        this.rect_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void removeRect(int index) {
        ensureRectIsMutable();
        this.rect_.remove(index);
    }

    public boolean hasSelected() {
        return this.selected_ != null;
    }

    public ScreenInfoProto$Rect getSelected() {
        return this.selected_ == null ? ScreenInfoProto$Rect.getDefaultInstance() : this.selected_;
    }

    public List<ScreenInfoProto$Rect> getRectList() {
        return this.rect_;
    }

    public List<? extends RectOrBuilder> getRectOrBuilderList() {
        return this.rect_;
    }

    public int getRectCount() {
        return this.rect_.size();
    }

    public ScreenInfoProto$Rect getRect(int index) {
        return this.rect_.get(index);
    }

    public RectOrBuilder getRectOrBuilder(int index) {
        return this.rect_.get(index);
    }

    public static ScreenInfoProto$ScreenRectangles parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$ScreenRectangles parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenRectangles parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$ScreenRectangles parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenRectangles parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$ScreenRectangles parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenRectangles parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$ScreenRectangles parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenRectangles parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$ScreenRectangles parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenRectangles parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$ScreenRectangles parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$ScreenRectangles prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\t\u0002\u001b", new Object[]{"selected_", "rect_", ScreenInfoProto$Rect.class});
            case 3:
                return new ScreenInfoProto$ScreenRectangles();
            case 4:
                return new Builder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<ScreenInfoProto$ScreenRectangles> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$ScreenRectangles.class) {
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
        ScreenInfoProto$ScreenRectangles defaultInstance = new ScreenInfoProto$ScreenRectangles();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$ScreenRectangles.class, defaultInstance);
    }
}
