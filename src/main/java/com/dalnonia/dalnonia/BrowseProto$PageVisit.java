package com.dalnonia.dalnonia;

import app.overlay.ThumbnailOrBuilder;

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

/**
 * A visited page: its URL and thumbnails.
 */
public final class BrowseProto$PageVisit extends
        GeneratedMessageLite<BrowseProto$PageVisit, BrowseProto$PageVisit.Builder>
        implements MessageLiteOrBuilder {
    public static final BrowseProto$PageVisit DEFAULT_INSTANCE;
    public static volatile Parser<BrowseProto$PageVisit> PARSER;
    public static final int URL_FIELD_NUMBER = 1;
    public String url_ = "";
    public static final int THUMBNAIL_FIELD_NUMBER = 2;
    public Internal.ProtobufList<BrowseProto$Thumbnail> thumbnail_ =
            GeneratedMessageLite.emptyProtobufList();

    public String getUrl() {
        return this.url_;
    }

    public ByteString getUrlBytes() {
        return ByteString.copyFromUtf8(this.url_);
    }

    private void setUrl(String value) {
        value.getClass();
        this.url_ = value;
    }

    private void clearUrl() {
        this.url_ = getDefaultInstance().getUrl();
    }

    private void setUrlBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.url_ = value.toStringUtf8();
    }

    public List<BrowseProto$Thumbnail> getThumbnailList() {
        return this.thumbnail_;
    }

    public List<? extends ThumbnailOrBuilder> getThumbnailOrBuilderList() {
        return this.thumbnail_;
    }

    public int getThumbnailCount() {
        return this.thumbnail_.size();
    }
    public BrowseProto$Thumbnail getThumbnail(int index) {
        return this.thumbnail_.get(index);
    }
    public ThumbnailOrBuilder getThumbnailOrBuilder(
            int index) {
        return this.thumbnail_.get(index);
    }
    private void ensureThumbnailIsMutable() {
        Internal.ProtobufList<BrowseProto$Thumbnail> tmp =
                this.thumbnail_;
        if (!tmp.isModifiable()) {
            this.thumbnail_ = GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    private void setThumbnail(
            int index, BrowseProto$Thumbnail value) {
        value.getClass();
        ensureThumbnailIsMutable();
        this.thumbnail_.set(index, value);
    }
    private void addThumbnail(BrowseProto$Thumbnail value) {
        value.getClass();
        ensureThumbnailIsMutable();
        this.thumbnail_.add(value);
    }
    private void addThumbnail(
            int index, BrowseProto$Thumbnail value) {
        value.getClass();
        ensureThumbnailIsMutable();
        this.thumbnail_.add(index, value);
    }
    private void addAllThumbnail(
            Iterable<? extends BrowseProto$Thumbnail> values) {
        ensureThumbnailIsMutable();
        AbstractMessageLite.addAll(values, this.thumbnail_);
    }
    private void clearThumbnail() {
        this.thumbnail_ = GeneratedMessageLite.emptyProtobufList();
    }
    private void removeThumbnail(int index) {
        ensureThumbnailIsMutable();
        this.thumbnail_.remove(index);
    }

    public static BrowseProto$PageVisit parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static BrowseProto$PageVisit parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static BrowseProto$PageVisit parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static BrowseProto$PageVisit parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static BrowseProto$PageVisit parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static BrowseProto$PageVisit parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static BrowseProto$PageVisit parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static BrowseProto$PageVisit parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static BrowseProto$PageVisit parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static BrowseProto$PageVisit parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static BrowseProto$PageVisit parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static BrowseProto$PageVisit parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(BrowseProto$PageVisit prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Builder for {@link BrowseProto$PageVisit}.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    BrowseProto$PageVisit, Builder>
            implements MessageLiteOrBuilder {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder setUrl(String value) {
            copyOnWrite();
            instance.setUrl(value);
            return this;
        }

        public Builder clearUrl() {
            copyOnWrite();
            instance.clearUrl();
            return this;
        }

        public Builder setUrlBytes(
                ByteString value) {
            copyOnWrite();
            instance.setUrlBytes(value);
            return this;
        }

        public Builder setThumbnail(
                int index, BrowseProto$Thumbnail value) {
            copyOnWrite();
            instance.setThumbnail(index, value);
            return this;
        }

        public Builder addThumbnail(BrowseProto$Thumbnail value) {
            copyOnWrite();
            instance.addThumbnail(value);
            return this;
        }

        public Builder addThumbnail(
                int index, BrowseProto$Thumbnail value) {
            copyOnWrite();
            instance.addThumbnail(index, value);
            return this;
        }

        public Builder addAllThumbnail(
                Iterable<? extends BrowseProto$Thumbnail> values) {
            copyOnWrite();
            instance.addAllThumbnail(values);
            return this;
        }

        public Builder clearThumbnail() {
            copyOnWrite();
            instance.clearThumbnail();
            return this;
        }

        public Builder removeThumbnail(int index) {
            copyOnWrite();
            instance.removeThumbnail(index);
            return this;
        }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new BrowseProto$PageVisit();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "url_",
                        "thumbnail_",
                        BrowseProto$Thumbnail.class,
                };
                String info =
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u0208" +
                                "\u0002\u001b";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<BrowseProto$PageVisit> parser = PARSER;
                if (parser == null) {
                    synchronized (BrowseProto$PageVisit.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<BrowseProto$PageVisit>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }

    static {
        DEFAULT_INSTANCE = new BrowseProto$PageVisit();
        GeneratedMessageLite.registerDefaultInstance(
                BrowseProto$PageVisit.class, DEFAULT_INSTANCE);
    }

    public static BrowseProto$PageVisit getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<BrowseProto$PageVisit> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
