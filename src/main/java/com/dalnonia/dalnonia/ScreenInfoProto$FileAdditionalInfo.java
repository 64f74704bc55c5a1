package com.dalnonia.dalnonia;

import app.overlay.ScreenshotPieceOrBuilder;
import app.overlay.ScreenInfoProtoBuilderTag;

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

public final class ScreenInfoProto$FileAdditionalInfo extends GeneratedMessageLite<ScreenInfoProto$FileAdditionalInfo, ScreenInfoProto$FileAdditionalInfo.Builder> implements MessageLiteOrBuilder {
    public static final ScreenInfoProto$FileAdditionalInfo DEFAULT_INSTANCE = new ScreenInfoProto$FileAdditionalInfo();
    public static final int SCREENSHOTS_FIELD_NUMBER = 2;
    public static final int THUMBNAIL_SIZE_FIELD_NUMBER = 1;
    public static final int TYPE_FIELD_NUMBER = 3;
    public static final int WEB_PAGE_FIELD_NUMBER = 32;
    public static volatile Parser<ScreenInfoProto$FileAdditionalInfo> PARSER;
    public int thumbnailSize_;
    public int type_;
    public Internal.ProtobufList<ScreenInfoProto$ScreenshotPiece> screenshots_ = GeneratedMessageLite.emptyProtobufList();
    public ScreenInfoProto$WebElementPropertiesList webPage_;

    public enum CompositeImageType implements Internal.EnumLite {
        COMPOSITE_IMAGE_TYPE_NO_COMPOSITE(0),
        COMPOSITE_IMAGE_TYPE_COMPOSITE(1),
        UNRECOGNIZED(-1);
        
        public final int value;

        private CompositeImageType(int i) {
            this.value = i;
        }

        @Override
        public final int getNumber() {
            if (this != UNRECOGNIZED) {
                return this.value;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$FileAdditionalInfo, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(ScreenInfoProto$FileAdditionalInfo.DEFAULT_INSTANCE);
        }

        public Builder(ScreenInfoProtoBuilderTag tag) {
            this();
        }

        public Builder setThumbnailSize(int i) {
            copyOnWrite();
            instance.setThumbnailSize(i);
            return this;
        }

        public Builder setType(CompositeImageType compositeImageType) {
            copyOnWrite();
            instance.setType(compositeImageType);
            return this;
        }

        public Builder setWebPage(ScreenInfoProto$WebElementPropertiesList screenInfoProto$WebElementPropertiesList) {
            copyOnWrite();
            instance.setWebPage(screenInfoProto$WebElementPropertiesList);
            return this;
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$FileAdditionalInfo.class, DEFAULT_INSTANCE);
    }

    // Static accessors for the private mutators below.
    public static void access$46600(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo) {
        screenInfoProto$FileAdditionalInfo.clearThumbnailSize();
    }

    public static void access$46700(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo, int i, ScreenInfoProto$ScreenshotPiece screenInfoProto$ScreenshotPiece) {
        screenInfoProto$FileAdditionalInfo.setScreenshots(i, screenInfoProto$ScreenshotPiece);
    }

    public static void access$46800(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo, ScreenInfoProto$ScreenshotPiece screenInfoProto$ScreenshotPiece) {
        screenInfoProto$FileAdditionalInfo.addScreenshots(screenInfoProto$ScreenshotPiece);
    }

    public static void access$46900(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo, int i, ScreenInfoProto$ScreenshotPiece screenInfoProto$ScreenshotPiece) {
        screenInfoProto$FileAdditionalInfo.addScreenshots(i, screenInfoProto$ScreenshotPiece);
    }

    public static void access$47000(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo, Iterable iterable) {
        screenInfoProto$FileAdditionalInfo.addAllScreenshots(iterable);
    }

    public static void access$47100(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo) {
        screenInfoProto$FileAdditionalInfo.clearScreenshots();
    }

    public static void access$47200(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo, int i) {
        screenInfoProto$FileAdditionalInfo.removeScreenshots(i);
    }

    public static void access$47300(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo, int i) {
        screenInfoProto$FileAdditionalInfo.setTypeValue(i);
    }

    public static void access$47500(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo) {
        screenInfoProto$FileAdditionalInfo.clearType();
    }

    public static void access$47700(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo, ScreenInfoProto$WebElementPropertiesList screenInfoProto$WebElementPropertiesList) {
        screenInfoProto$FileAdditionalInfo.mergeWebPage(screenInfoProto$WebElementPropertiesList);
    }

    public static void access$47800(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo) {
        screenInfoProto$FileAdditionalInfo.clearWebPage();
    }

    private void addAllScreenshots(Iterable<? extends ScreenInfoProto$ScreenshotPiece> iterable) {
        ensureScreenshotsIsMutable();
        AbstractMessageLite.addAll(iterable, this.screenshots_);
    }

    private void addScreenshots(int i, ScreenInfoProto$ScreenshotPiece screenInfoProto$ScreenshotPiece) {
        screenInfoProto$ScreenshotPiece.getClass();
        ensureScreenshotsIsMutable();
        this.screenshots_.add(i, screenInfoProto$ScreenshotPiece);
    }

    private void addScreenshots(ScreenInfoProto$ScreenshotPiece screenInfoProto$ScreenshotPiece) {
        screenInfoProto$ScreenshotPiece.getClass();
        ensureScreenshotsIsMutable();
        this.screenshots_.add(screenInfoProto$ScreenshotPiece);
    }

    private void clearScreenshots() {
        this.screenshots_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void clearThumbnailSize() {
        this.thumbnailSize_ = 0;
    }

    private void clearType() {
        this.type_ = 0;
    }

    private void clearWebPage() {
        this.webPage_ = null;
    }

    private void ensureScreenshotsIsMutable() {
        if (!this.screenshots_.isModifiable()) {
            this.screenshots_ = GeneratedMessageLite.mutableCopy(this.screenshots_);
        }
    }

    public static ScreenInfoProto$FileAdditionalInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Merges into the current web page unless it is unset or the default instance.
    private void mergeWebPage(ScreenInfoProto$WebElementPropertiesList screenInfoProto$WebElementPropertiesList) {
        screenInfoProto$WebElementPropertiesList.getClass();
        ScreenInfoProto$WebElementPropertiesList screenInfoProto$WebElementPropertiesList2 = this.webPage_;
        if (screenInfoProto$WebElementPropertiesList2 != null && screenInfoProto$WebElementPropertiesList2 != ScreenInfoProto$WebElementPropertiesList.getDefaultInstance()) {
            ScreenInfoProto$WebElementPropertiesList.Builder newBuilder = ScreenInfoProto$WebElementPropertiesList.newBuilder(this.webPage_);
            newBuilder.mergeFrom(screenInfoProto$WebElementPropertiesList);
            screenInfoProto$WebElementPropertiesList = newBuilder.buildPartial();
        }
        this.webPage_ = screenInfoProto$WebElementPropertiesList;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$FileAdditionalInfo screenInfoProto$FileAdditionalInfo) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(screenInfoProto$FileAdditionalInfo);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseFrom(CodedInputStream codedInputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$FileAdditionalInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistryLite);
    }

    public static Parser<ScreenInfoProto$FileAdditionalInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void removeScreenshots(int i) {
        ensureScreenshotsIsMutable();
        this.screenshots_.remove(i);
    }

    private void setScreenshots(int i, ScreenInfoProto$ScreenshotPiece screenInfoProto$ScreenshotPiece) {
        screenInfoProto$ScreenshotPiece.getClass();
        ensureScreenshotsIsMutable();
        this.screenshots_.set(i, screenInfoProto$ScreenshotPiece);
    }

    public final void setThumbnailSize(int i) {
        this.thumbnailSize_ = i;
    }

    public final void setType(CompositeImageType compositeImageType) {
        this.type_ = compositeImageType.getNumber();
    }

    private void setTypeValue(int i) {
        this.type_ = i;
    }

    public final void setWebPage(ScreenInfoProto$WebElementPropertiesList screenInfoProto$WebElementPropertiesList) {
        screenInfoProto$WebElementPropertiesList.getClass();
        this.webPage_ = screenInfoProto$WebElementPropertiesList;
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001 \u0004\u0000\u0001\u0000\u0001\u000b\u0002\u001b\u0003\f \t", new Object[]{"thumbnailSize_", "screenshots_", ScreenInfoProto$ScreenshotPiece.class, "type_", "webPage_"});
            case 3:
                return new ScreenInfoProto$FileAdditionalInfo();
            case 4:
                return new Builder((ScreenInfoProtoBuilderTag) null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<ScreenInfoProto$FileAdditionalInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$FileAdditionalInfo.class) {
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

    public ScreenInfoProto$ScreenshotPiece getScreenshots(int i) {
        return this.screenshots_.get(i);
    }

    public int getScreenshotsCount() {
        return this.screenshots_.size();
    }

    public List<ScreenInfoProto$ScreenshotPiece> getScreenshotsList() {
        return this.screenshots_;
    }

    public ScreenshotPieceOrBuilder getScreenshotsOrBuilder(int i) {
        return this.screenshots_.get(i);
    }

    public List<? extends ScreenshotPieceOrBuilder> getScreenshotsOrBuilderList() {
        return this.screenshots_;
    }

    public int getThumbnailSize() {
        return this.thumbnailSize_;
    }

    public CompositeImageType getType() {
        CompositeImageType forNumber;
        switch (this.type_) {
            case 0:
                forNumber = CompositeImageType.COMPOSITE_IMAGE_TYPE_NO_COMPOSITE;
                break;
            case 1:
                forNumber = CompositeImageType.COMPOSITE_IMAGE_TYPE_COMPOSITE;
                break;
            default:
                forNumber = null;
                break;
        }
        return forNumber == null ? CompositeImageType.UNRECOGNIZED : forNumber;
    }

    public int getTypeValue() {
        return this.type_;
    }

    public ScreenInfoProto$WebElementPropertiesList getWebPage() {
        ScreenInfoProto$WebElementPropertiesList screenInfoProto$WebElementPropertiesList = this.webPage_;
        return screenInfoProto$WebElementPropertiesList == null ? ScreenInfoProto$WebElementPropertiesList.getDefaultInstance() : screenInfoProto$WebElementPropertiesList;
    }

    public boolean hasWebPage() {
        return this.webPage_ != null;
    }
}
