package com.dalnonia.dalnonia;

import app.overlay.ThumbnailFormat;
import app.overlay.ThumbnailOrBuilder;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A page visit's thumbnail: its size, image payload and format.
 */
public final class BrowseProto$Thumbnail extends
        GeneratedMessageLite<BrowseProto$Thumbnail, BrowseProto$Thumbnail.Builder>
        implements ThumbnailOrBuilder {
    public static final BrowseProto$Thumbnail DEFAULT_INSTANCE;
    public static volatile Parser<BrowseProto$Thumbnail> PARSER;
    public static final int WIDTH_FIELD_NUMBER = 1;
    public int width_;
    public static final int HEIGHT_FIELD_NUMBER = 2;
    public int height_;
    public static final int PAYLOAD_FIELD_NUMBER = 3;
    public ByteString payload_ = ByteString.EMPTY;
    public static final int FORMAT_FIELD_NUMBER = 4;
    public int format_;

    public int getWidth() {
        return this.width_;
    }

    private void setWidth(int value) {

        this.width_ = value;
    }

    private void clearWidth() {

        this.width_ = 0;
    }

    public int getHeight() {
        return this.height_;
    }

    private void setHeight(int value) {

        this.height_ = value;
    }

    private void clearHeight() {

        this.height_ = 0;
    }

    public ByteString getPayload() {
        return this.payload_;
    }

    private void setPayload(ByteString value) {
        value.getClass();
        this.payload_ = value;
    }

    private void clearPayload() {
        this.payload_ = getDefaultInstance().getPayload();
    }

    public int getFormatValue() {
        return this.format_;
    }

    public ThumbnailFormat getFormat() {
        // Format number 0 is JPEG; every other number is unrecognized.
        ThumbnailFormat result = this.format_ == 0 ? ThumbnailFormat.JPEG : null;
        return result == null ? ThumbnailFormat.UNRECOGNIZED : result;
    }

    private void setFormat(ThumbnailFormat value) {
        this.format_ = value.getNumber();
    }

    private void setFormatValue(int value) {
        this.format_ = value;
    }

    private void clearFormat() {

        this.format_ = 0;
    }

    public static BrowseProto$Thumbnail parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static BrowseProto$Thumbnail parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static BrowseProto$Thumbnail parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static BrowseProto$Thumbnail parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static BrowseProto$Thumbnail parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static BrowseProto$Thumbnail parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static BrowseProto$Thumbnail parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static BrowseProto$Thumbnail parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static BrowseProto$Thumbnail parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static BrowseProto$Thumbnail parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static BrowseProto$Thumbnail parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static BrowseProto$Thumbnail parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(BrowseProto$Thumbnail prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Builder for {@link BrowseProto$Thumbnail}.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    BrowseProto$Thumbnail, Builder>
            implements ThumbnailOrBuilder {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder setWidth(int value) {
            copyOnWrite();
            instance.setWidth(value);
            return this;
        }

        public Builder clearWidth() {
            copyOnWrite();
            instance.clearWidth();
            return this;
        }

        public Builder setHeight(int value) {
            copyOnWrite();
            instance.setHeight(value);
            return this;
        }

        public Builder clearHeight() {
            copyOnWrite();
            instance.clearHeight();
            return this;
        }

        public Builder setPayload(ByteString value) {
            copyOnWrite();
            instance.setPayload(value);
            return this;
        }

        public Builder clearPayload() {
            copyOnWrite();
            instance.clearPayload();
            return this;
        }

        public Builder setFormatValue(int value) {
            copyOnWrite();
            instance.setFormatValue(value);
            return this;
        }

        public Builder setFormat(ThumbnailFormat value) {
            copyOnWrite();
            instance.setFormat(value);
            return this;
        }

        public Builder clearFormat() {
            copyOnWrite();
            instance.clearFormat();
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
                return new BrowseProto$Thumbnail();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "width_",
                        "height_",
                        "payload_",
                        "format_",
                };
                String info =
                        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0004" +
                                "\u0002\u0004\u0003\n\u0004\f";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<BrowseProto$Thumbnail> parser = PARSER;
                if (parser == null) {
                    synchronized (BrowseProto$Thumbnail.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<BrowseProto$Thumbnail>(DEFAULT_INSTANCE);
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
        DEFAULT_INSTANCE = new BrowseProto$Thumbnail();
        GeneratedMessageLite.registerDefaultInstance(
                BrowseProto$Thumbnail.class, DEFAULT_INSTANCE);
    }

    public static BrowseProto$Thumbnail getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<BrowseProto$Thumbnail> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
