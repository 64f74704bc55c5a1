package com.dalnonia.dalnonia;

import app.overlay.ScreenInfoProtoBuilderTag;
import app.overlay.WebElementPropertiesOrBuilder;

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

public final class ScreenInfoProto$WebElementPropertiesList extends GeneratedMessageLite<ScreenInfoProto$WebElementPropertiesList, ScreenInfoProto$WebElementPropertiesList.Builder> implements MessageLiteOrBuilder {
    public static final int COMPRESSED_FIELD_NUMBER = 33;
    public static final ScreenInfoProto$WebElementPropertiesList DEFAULT_INSTANCE;
    public static final int CONTENT_HEIGHT_FIELD_NUMBER = 6;
    public static final int CONTENT_WIDTH_FIELD_NUMBER = 5;
    public static final int DENSITY_FIELD_NUMBER = 3;
    public static final int ELEMENT_FIELD_NUMBER = 1;
    public static final int PREVIEW_FIELD_NUMBER = 34;
    public static volatile Parser<ScreenInfoProto$WebElementPropertiesList> PARSER = null;
    public static final int THUMBNAIL_CROP_BOTTOM_FIELD_NUMBER = 39;
    public static final int THUMBNAIL_CROP_LEFT_FIELD_NUMBER = 36;
    public static final int THUMBNAIL_CROP_RIGHT_FIELD_NUMBER = 38;
    public static final int THUMBNAIL_CROP_TOP_FIELD_NUMBER = 37;
    public static final int TIMESTAMP_FIELD_NUMBER = 2;
    public static final int URL_FIELD_NUMBER = 4;
    public static final int VERSION_FIELD_NUMBER = 35;
    public ByteString compressed_;
    public int contentHeight_;
    public int contentWidth_;
    public float density_;
    public Internal.ProtobufList<ScreenInfoProto$WebElementProperties> element_;
    public ScreenInfoProto$PagePreview preview_;
    public int thumbnailCropBottom_;
    public int thumbnailCropLeft_;
    public int thumbnailCropRight_;
    public int thumbnailCropTop_;
    public long timestamp_;
    public String url_;
    public int version_;

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$WebElementPropertiesList, Builder> implements MessageLiteOrBuilder {
        // The marker parameter is not used.
        public Builder(ScreenInfoProtoBuilderTag tag) {
            super(ScreenInfoProto$WebElementPropertiesList.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(ScreenInfoProto$WebElementPropertiesList.DEFAULT_INSTANCE);
        }

        public final Builder setTimestamp(long value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementPropertiesList) this.instance).setTimestamp(value);
            return this;
        }

        public final Builder setDensity(float value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementPropertiesList) this.instance).setDensity(value);
            return this;
        }

        public final Builder setContentWidth(int value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementPropertiesList) this.instance).setContentWidth(value);
            return this;
        }

        public final Builder setContentHeight(int value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementPropertiesList) this.instance).setContentHeight(value);
            return this;
        }

        public final Builder addElement(ScreenInfoProto$WebElementProperties.Builder builderForValue) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementPropertiesList) this.instance).addElement(builderForValue.build());
            return this;
        }

        public final Builder clearElement() {
            copyOnWrite();
            ((ScreenInfoProto$WebElementPropertiesList) this.instance).clearElement();
            return this;
        }

        public final ScreenInfoProto$WebElementProperties getElement(int index) {
            return ((ScreenInfoProto$WebElementPropertiesList) this.instance).getElement(index);
        }

        public Builder addElement(int index, ScreenInfoProto$WebElementProperties value) {
            copyOnWrite();
            instance.addElement(index, value);
            return this;
        }

        public Builder addElement(ScreenInfoProto$WebElementProperties value) {
            copyOnWrite();
            instance.addElement(value);
            return this;
        }

        public Builder clearCompressed() {
            copyOnWrite();
            instance.clearCompressed();
            return this;
        }

        public int getContentWidth() {
            return instance.getContentWidth();
        }

        public Builder setCompressed(ByteString value) {
            copyOnWrite();
            instance.setCompressed(value);
            return this;
        }

        public Builder setElement(int index, ScreenInfoProto$WebElementProperties value) {
            copyOnWrite();
            instance.setElement(index, value);
            return this;
        }

        public Builder setPreview(ScreenInfoProto$PagePreview value) {
            copyOnWrite();
            instance.setPreview(value);
            return this;
        }

        public Builder setThumbnailCropBottom(int value) {
            copyOnWrite();
            instance.setThumbnailCropBottom(value);
            return this;
        }

        public Builder setThumbnailCropLeft(int value) {
            copyOnWrite();
            instance.setThumbnailCropLeft(value);
            return this;
        }

        public Builder setThumbnailCropRight(int value) {
            copyOnWrite();
            instance.setThumbnailCropRight(value);
            return this;
        }

        public Builder setThumbnailCropTop(int value) {
            copyOnWrite();
            instance.setThumbnailCropTop(value);
            return this;
        }

        public Builder setUrl(String value) {
            copyOnWrite();
            instance.setUrl(value);
            return this;
        }

        public Builder setVersion(int value) {
            copyOnWrite();
            instance.setVersion(value);
            return this;
        }
    }

    static {
        ScreenInfoProto$WebElementPropertiesList defaultInstance = new ScreenInfoProto$WebElementPropertiesList();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$WebElementPropertiesList.class, defaultInstance);
    }

    public ScreenInfoProto$WebElementPropertiesList() {
        this.element_ = GeneratedMessageLite.emptyProtobufList();
        this.compressed_ = ByteString.EMPTY;
        this.url_ = "";
    }

    public final void setTimestamp(long value) {
        this.timestamp_ = value;
    }

    private void clearTimestamp() {
        this.timestamp_ = 0L;
    }

    public final void setDensity(float value) {
        this.density_ = value;
    }

    private void clearDensity() {
        this.density_ = 0.0F;
    }

    public final void setContentWidth(int value) {
        this.contentWidth_ = value;
    }

    private void clearContentWidth() {
        this.contentWidth_ = 0;
    }

    public final void setContentHeight(int value) {
        this.contentHeight_ = value;
    }

    private void clearContentHeight() {
        this.contentHeight_ = 0;
    }

    private void addAllElement(Iterable<? extends ScreenInfoProto$WebElementProperties> iterable) {
        ensureElementIsMutable();
        AbstractMessageLite.addAll(iterable, this.element_);
    }

    private void addElement(int index, ScreenInfoProto$WebElementProperties value) {
        if (value != null) {
            ensureElementIsMutable();
            this.element_.add(index, value);
            return;
        }
        throw null;
    }

    private void addElement(ScreenInfoProto$WebElementProperties value) {
        if (value != null) {
            ensureElementIsMutable();
            this.element_.add(value);
            return;
        }
        throw null;
    }

    private void clearElement() {
        this.element_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void ensureElementIsMutable() {
        Internal.ProtobufList<ScreenInfoProto$WebElementProperties> tmp = this.element_;
        if (!tmp.isModifiable()) {
            this.element_ = GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    public static ScreenInfoProto$WebElementPropertiesList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$WebElementPropertiesList prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseDelimitedFrom(InputStream input) throws IOException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseFrom(CodedInputStream data) throws IOException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseFrom(CodedInputStream data, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseFrom(InputStream input) throws IOException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$WebElementPropertiesList parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$WebElementPropertiesList) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<ScreenInfoProto$WebElementPropertiesList> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void removeElement(int index) {
        ensureElementIsMutable();
        this.element_.remove(index);
    }

    public final void setElement(int index, ScreenInfoProto$WebElementProperties value) {
        if (value != null) {
            ensureElementIsMutable();
            this.element_.set(index, value);
            return;
        }
        throw null;
    }

    public int getElementCount() {
        return this.element_.size();
    }

    public List<ScreenInfoProto$WebElementProperties> getElementList() {
        return this.element_;
    }

    public WebElementPropertiesOrBuilder getElementOrBuilder(int index) {
        return (WebElementPropertiesOrBuilder) this.element_.get(index);
    }

    public List<? extends WebElementPropertiesOrBuilder> getElementOrBuilderList() {
        return this.element_;
    }

    public ScreenInfoProto$WebElementProperties getElement(int index) {
        return (ScreenInfoProto$WebElementProperties) this.element_.get(index);
    }

    public long getTimestamp() {
        return this.timestamp_;
    }

    public float getDensity() {
        return this.density_;
    }

    public String getUrl() {
        return this.url_;
    }

    public ByteString getUrlBytes() {
        return ByteString.copyFromUtf8(this.url_);
    }

    public final void setUrl(String value) {
        if (value != null) {
            this.url_ = value;
            return;
        }
        throw null;
    }

    private void clearUrl() {
        this.url_ = getDefaultInstance().getUrl();
    }

    private void setUrlBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.url_ = value.toStringUtf8();
    }

    public int getContentWidth() {
        return this.contentWidth_;
    }

    public int getContentHeight() {
        return this.contentHeight_;
    }

    public ByteString getCompressed() {
        return this.compressed_;
    }

    public final void setCompressed(ByteString value) {
        if (value != null) {
            this.compressed_ = value;
            return;
        }
        throw null;
    }

    public ScreenInfoProto$PagePreview getPreview() {
        ScreenInfoProto$PagePreview preview = this.preview_;
        return preview == null ? ScreenInfoProto$PagePreview.getDefaultInstance() : preview;
    }

    public boolean hasPreview() {
        return this.preview_ != null;
    }

    public final void setPreview(ScreenInfoProto$PagePreview value) {
        if (value != null) {
            this.preview_ = value;
            return;
        }
        throw null;
    }

    private void mergePreview(ScreenInfoProto$PagePreview value) {
        if (value == null) {
            throw null;
        } else if (this.preview_ == null || this.preview_ == ScreenInfoProto$PagePreview.getDefaultInstance()) {
            this.preview_ = value;
        } else {
            GeneratedMessageLite.Builder builder = ScreenInfoProto$PagePreview.newBuilder(this.preview_);
            builder.mergeFrom(value);
            this.preview_ = (ScreenInfoProto$PagePreview) builder.buildPartial();
        }
    }

    private void clearPreview() {
        this.preview_ = null;
    }

    public final void clearCompressed() {
        this.compressed_ = getDefaultInstance().getCompressed();
    }

    public int getVersion() {
        return this.version_;
    }

    public final void setVersion(int value) {
        this.version_ = value;
    }

    private void clearVersion() {
        this.version_ = 0;
    }

    public int getThumbnailCropLeft() {
        return this.thumbnailCropLeft_;
    }

    public final void setThumbnailCropLeft(int value) {
        this.thumbnailCropLeft_ = value;
    }

    private void clearThumbnailCropLeft() {
        this.thumbnailCropLeft_ = 0;
    }

    public int getThumbnailCropTop() {
        return this.thumbnailCropTop_;
    }

    public final void setThumbnailCropTop(int value) {
        this.thumbnailCropTop_ = value;
    }

    private void clearThumbnailCropTop() {
        this.thumbnailCropTop_ = 0;
    }

    public int getThumbnailCropRight() {
        return this.thumbnailCropRight_;
    }

    public final void setThumbnailCropRight(int value) {
        this.thumbnailCropRight_ = value;
    }

    private void clearThumbnailCropRight() {
        this.thumbnailCropRight_ = 0;
    }

    public int getThumbnailCropBottom() {
        return this.thumbnailCropBottom_;
    }

    public final void setThumbnailCropBottom(int value) {
        this.thumbnailCropBottom_ = value;
    }

    private void clearThumbnailCropBottom() {
        this.thumbnailCropBottom_ = 0;
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ScreenInfoProto$WebElementPropertiesList();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\r\0\0\u0001'\r\0\u0001\0\u0001\u001b\u0002\u0003\u0003\u0001\u0004\u0208\u0005\u000b\u0006\u000b!\n\"\t#\u000b$\u000b%\u000b&\u000b'\u000b", new Object[]{"element_", ScreenInfoProto$WebElementProperties.class, "timestamp_", "density_", "url_", "contentWidth_", "contentHeight_", "compressed_", "preview_", "version_", "thumbnailCropLeft_", "thumbnailCropTop_", "thumbnailCropRight_", "thumbnailCropBottom_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<ScreenInfoProto$WebElementPropertiesList> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$WebElementPropertiesList.class) {
                        parser = PARSER;
                        if (parser == null) {
                            Parser<ScreenInfoProto$WebElementPropertiesList> newParser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            parser = newParser;
                            PARSER = newParser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
