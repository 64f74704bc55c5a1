package com.dalnonia.dalnonia;

import app.overlay.ScreenInfoProtoBuilderTag;
import app.overlay.RectOrBuilder;
import app.overlay.ScreenInfoOrBuilder;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ScreenInfoProto$ScreenInfo extends GeneratedMessageLite<ScreenInfoProto$ScreenInfo, ScreenInfoProto$ScreenInfo.Builder> implements ScreenInfoOrBuilder {
    public static final ScreenInfoProto$ScreenInfo DEFAULT_INSTANCE;
    public static final int HASH_FIELD_NUMBER = 5;
    public static final int IS_FAST_IMPORTING_FIELD_NUMBER = 6;
    public static final int ORIGINAL_IMAGE_FIELD_NUMBER = 7;
    public static volatile Parser<ScreenInfoProto$ScreenInfo> PARSER = null;
    public static final int RECT_DEPRECATED_FIELD_NUMBER = 4;
    public static final int SCREENSHOT_DEPRECATED_FIELD_NUMBER = 2;
    public static final int SCREENTEXT_FIELD_NUMBER = 3;
    public static final int TIME_MILLIS_FIELD_NUMBER = 1;
    public String hash_ = "";
    public boolean isFastImporting_;
    public ScreenInfoProto$Image originalImage_;
    public Internal.ProtobufList<ScreenInfoProto$Rect> rectDEPRECATED_ = emptyProtobufList();
    public ScreenInfoProto$ScreenText screenText_;
    public ScreenInfoProto$Image screenshotDEPRECATED_;
    public long timeMillis_;

    public static void access$15200(ScreenInfoProto$ScreenInfo info) {
        info.clearTimeMillis();
    }

    public static void access$15300(ScreenInfoProto$ScreenInfo info, ScreenInfoProto$Image image) {
        info.setScreenshotDEPRECATED(image);
    }

    public static void access$15400(ScreenInfoProto$ScreenInfo info, ScreenInfoProto$Image image) {
        info.mergeScreenshotDEPRECATED(image);
    }

    public static void access$15700(ScreenInfoProto$ScreenInfo info, ScreenInfoProto$ScreenText screenText) {
        info.mergeScreenText(screenText);
    }

    public static void access$15800(ScreenInfoProto$ScreenInfo info) {
        info.clearScreenText();
    }

    public static void access$15900(ScreenInfoProto$ScreenInfo info, int i, ScreenInfoProto$Rect rect) {
        info.setRectDEPRECATED(i, rect);
    }

    public static void access$16000(ScreenInfoProto$ScreenInfo info, ScreenInfoProto$Rect rect) {
        info.addRectDEPRECATED(rect);
    }

    public static void access$16100(ScreenInfoProto$ScreenInfo info, int i, ScreenInfoProto$Rect rect) {
        info.addRectDEPRECATED(i, rect);
    }

    public static void access$16200(ScreenInfoProto$ScreenInfo info, Iterable iterable) {
        info.addAllRectDEPRECATED(iterable);
    }

    public static void access$16300(ScreenInfoProto$ScreenInfo info) {
        info.clearRectDEPRECATED();
    }

    public static void access$16400(ScreenInfoProto$ScreenInfo info, int i) {
        info.removeRectDEPRECATED(i);
    }

    public static void access$16600(ScreenInfoProto$ScreenInfo info) {
        info.clearHash();
    }

    public static void access$16700(ScreenInfoProto$ScreenInfo info, ByteString bytes) {
        info.setHashBytes(bytes);
    }

    public static void access$16900(ScreenInfoProto$ScreenInfo info) {
        info.clearIsFastImporting();
    }

    public static void access$17100(ScreenInfoProto$ScreenInfo info, ScreenInfoProto$Image image) {
        info.mergeOriginalImage(image);
    }

    public long getTimeMillis() {
        return this.timeMillis_;
    }

    public final void setTimeMillis(long timeMillis) {
        this.timeMillis_ = timeMillis;
    }

    private void clearTimeMillis() {
        this.timeMillis_ = 0;
    }

    public boolean hasScreenshotDEPRECATED() {
        return this.screenshotDEPRECATED_ != null;
    }

    public ScreenInfoProto$Image getScreenshotDEPRECATED() {
        ScreenInfoProto$Image image = this.screenshotDEPRECATED_;
        return image == null ? ScreenInfoProto$Image.getDefaultInstance() : image;
    }

    private void setScreenshotDEPRECATED(ScreenInfoProto$Image image) {
        image.getClass();
        this.screenshotDEPRECATED_ = image;
    }

    private void mergeScreenshotDEPRECATED(ScreenInfoProto$Image image) {
        image.getClass();
        ScreenInfoProto$Image current = this.screenshotDEPRECATED_;
        if (current == null || current == ScreenInfoProto$Image.getDefaultInstance()) {
            this.screenshotDEPRECATED_ = image;
        } else {
            ScreenInfoProto$Image.Builder builder = ScreenInfoProto$Image.newBuilder(this.screenshotDEPRECATED_);
            builder.mergeFrom(image);
            this.screenshotDEPRECATED_ = builder.buildPartial();
        }
    }

    public final void clearScreenshotDEPRECATED() {
        this.screenshotDEPRECATED_ = null;
    }

    @Override // app.overlay.ScreenInfoOrBuilder
    public boolean hasScreenText() {
        return this.screenText_ != null;
    }

    @Override // app.overlay.ScreenInfoOrBuilder
    public ScreenInfoProto$ScreenText getScreenText() {
        ScreenInfoProto$ScreenText screenText = this.screenText_;
        return screenText == null ? ScreenInfoProto$ScreenText.getDefaultInstance() : screenText;
    }

    public final void setScreenText(ScreenInfoProto$ScreenText screenText) {
        screenText.getClass();
        this.screenText_ = screenText;
    }

    private void mergeScreenText(ScreenInfoProto$ScreenText screenText) {
        screenText.getClass();
        ScreenInfoProto$ScreenText current = this.screenText_;
        if (current == null || current == ScreenInfoProto$ScreenText.getDefaultInstance()) {
            this.screenText_ = screenText;
        } else {
            ScreenInfoProto$ScreenText.Builder builder = ScreenInfoProto$ScreenText.newBuilder(this.screenText_);
            builder.mergeFrom(screenText);
            this.screenText_ = builder.buildPartial();
        }
    }

    private void clearScreenText() {
        this.screenText_ = null;
    }

    public List<ScreenInfoProto$Rect> getRectDEPRECATEDList() {
        return this.rectDEPRECATED_;
    }

    public List<? extends RectOrBuilder> getRectDEPRECATEDOrBuilderList() {
        return this.rectDEPRECATED_;
    }

    public int getRectDEPRECATEDCount() {
        return this.rectDEPRECATED_.size();
    }

    public ScreenInfoProto$Rect getRectDEPRECATED(int i) {
        return this.rectDEPRECATED_.get(i);
    }

    public RectOrBuilder getRectDEPRECATEDOrBuilder(int i) {
        return this.rectDEPRECATED_.get(i);
    }

    private void ensureRectDEPRECATEDIsMutable() {
        Internal.ProtobufList<ScreenInfoProto$Rect> list = this.rectDEPRECATED_;
        if (!list.isModifiable()) {
            this.rectDEPRECATED_ = GeneratedMessageLite.mutableCopy(list);
        }
    }

    private void setRectDEPRECATED(int i, ScreenInfoProto$Rect rect) {
        rect.getClass();
        ensureRectDEPRECATEDIsMutable();
        this.rectDEPRECATED_.set(i, rect);
    }

    private void addRectDEPRECATED(ScreenInfoProto$Rect rect) {
        rect.getClass();
        ensureRectDEPRECATEDIsMutable();
        this.rectDEPRECATED_.add(rect);
    }

    private void addRectDEPRECATED(int i, ScreenInfoProto$Rect rect) {
        rect.getClass();
        ensureRectDEPRECATEDIsMutable();
        this.rectDEPRECATED_.add(i, rect);
    }

    private void addAllRectDEPRECATED(Iterable<? extends ScreenInfoProto$Rect> iterable) {
        ensureRectDEPRECATEDIsMutable();
        AbstractMessageLite.addAll(iterable, this.rectDEPRECATED_);
    }

    private void clearRectDEPRECATED() {
        this.rectDEPRECATED_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void removeRectDEPRECATED(int i) {
        ensureRectDEPRECATEDIsMutable();
        this.rectDEPRECATED_.remove(i);
    }

    public String getHash() {
        return this.hash_;
    }

    public ByteString getHashBytes() {
        return ByteString.copyFromUtf8(this.hash_);
    }

    public final void setHash(String hash) {
        hash.getClass();
        this.hash_ = hash;
    }

    private void setHashBytes(ByteString bytes) {
        checkByteStringIsUtf8(bytes);
        this.hash_ = bytes.toStringUtf8();
    }

    private void clearHash() {
        this.hash_ = getDefaultInstance().getHash();
    }

    public boolean getIsFastImporting() {
        return this.isFastImporting_;
    }

    public final void setIsFastImporting(boolean isFastImporting) {
        this.isFastImporting_ = isFastImporting;
    }

    private void clearIsFastImporting() {
        this.isFastImporting_ = false;
    }

    public boolean hasOriginalImage() {
        return this.originalImage_ != null;
    }

    public ScreenInfoProto$Image getOriginalImage() {
        ScreenInfoProto$Image image = this.originalImage_;
        return image == null ? ScreenInfoProto$Image.getDefaultInstance() : image;
    }

    public final void setOriginalImage(ScreenInfoProto$Image image) {
        image.getClass();
        this.originalImage_ = image;
    }

    private void mergeOriginalImage(ScreenInfoProto$Image image) {
        image.getClass();
        ScreenInfoProto$Image current = this.originalImage_;
        if (current == null || current == ScreenInfoProto$Image.getDefaultInstance()) {
            this.originalImage_ = image;
        } else {
            ScreenInfoProto$Image.Builder builder = ScreenInfoProto$Image.newBuilder(this.originalImage_);
            builder.mergeFrom(image);
            this.originalImage_ = builder.buildPartial();
        }
    }

    public final void clearOriginalImage() {
        this.originalImage_ = null;
    }

    public static ScreenInfoProto$ScreenInfo parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$ScreenInfo parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenInfo parseFrom(ByteString bytes) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static ScreenInfoProto$ScreenInfo parseFrom(ByteString bytes, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$ScreenInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenInfo parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$ScreenInfo parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenInfo parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$ScreenInfo parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenInfo parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$ScreenInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$ScreenInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$ScreenInfo prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$ScreenInfo, Builder> implements ScreenInfoOrBuilder {
        public Builder(ScreenInfoProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(ScreenInfoProto$ScreenInfo.DEFAULT_INSTANCE);
        }

        @Override // app.overlay.ScreenInfoOrBuilder
        public boolean hasScreenText() {
            return instance.hasScreenText();
        }

        @Override // app.overlay.ScreenInfoOrBuilder
        public ScreenInfoProto$ScreenText getScreenText() {
            return instance.getScreenText();
        }

        public String getHash() {
            return instance.getHash();
        }

        public Builder clearOriginalImage() {
            copyOnWrite();
            instance.clearOriginalImage();
            return this;
        }

        public Builder clearScreenshotDEPRECATED() {
            copyOnWrite();
            instance.clearScreenshotDEPRECATED();
            return this;
        }

        public boolean getIsFastImporting() {
            return instance.getIsFastImporting();
        }

        public ScreenInfoProto$Image getOriginalImage() {
            return instance.getOriginalImage();
        }

        public long getTimeMillis() {
            return instance.getTimeMillis();
        }

        public Builder setHash(String hash) {
            copyOnWrite();
            instance.setHash(hash);
            return this;
        }

        public Builder setIsFastImporting(boolean isFastImporting) {
            copyOnWrite();
            instance.setIsFastImporting(isFastImporting);
            return this;
        }

        public Builder setOriginalImage(ScreenInfoProto$Image image) {
            copyOnWrite();
            instance.setOriginalImage(image);
            return this;
        }

        public Builder setScreenText(ScreenInfoProto$ScreenText screenText) {
            copyOnWrite();
            instance.setScreenText(screenText);
            return this;
        }

        public Builder setTimeMillis(long timeMillis) {
            copyOnWrite();
            instance.setTimeMillis(timeMillis);
            return this;
        }
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0007\0\0\u0001\u0007\u0007\0\u0001\0\u0001\u0002\u0002\t\u0003\t\u0004\u001b\u0005\u0208\u0006\u0007\u0007\t", new Object[]{"timeMillis_", "screenshotDEPRECATED_", "screenText_", "rectDEPRECATED_", ScreenInfoProto$Rect.class, "hash_", "isFastImporting_", "originalImage_"});
            case 3:
                return new ScreenInfoProto$ScreenInfo();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<ScreenInfoProto$ScreenInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$ScreenInfo.class) {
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
        ScreenInfoProto$ScreenInfo defaultInstance = new ScreenInfoProto$ScreenInfo();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$ScreenInfo.class, defaultInstance);
    }

    public static Parser<ScreenInfoProto$ScreenInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
