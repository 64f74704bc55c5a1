package com.dalnonia.dalnonia;

import app.overlay.BulkImportDataOrBuilder;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ScreenInfoProto$BulkImportData extends
        GeneratedMessageLite<ScreenInfoProto$BulkImportData, ScreenInfoProto$BulkImportData.Builder>
        implements
        BulkImportDataOrBuilder {
    private ScreenInfoProto$BulkImportData() {
        sourceUri_ = "";
    }

    public static final int SOURCE_URI_FIELD_NUMBER = 1;
    public String sourceUri_;
    /**
     * @return The sourceUri.
     */
    public String getSourceUri() {
        return sourceUri_;
    }
    /**
     * @return The bytes for sourceUri.
     */
    public ByteString
        getSourceUriBytes() {
      return ByteString.copyFromUtf8(sourceUri_);
    }
    /**
     * @param value The sourceUri to set.
     */
    private void setSourceUri(
        String value) {
      value.getClass();

      sourceUri_ = value;
    }
    private void clearSourceUri() {

      sourceUri_ = getDefaultInstance().getSourceUri();
    }
    /**
     * @param value The bytes for sourceUri to set.
     */
    private void setSourceUriBytes(
        ByteString value) {
      AbstractMessageLite.checkByteStringIsUtf8(value);
      sourceUri_ = value.toStringUtf8();
    }

    public static final int WIDTH_FIELD_NUMBER = 2;
    public int width_;
    /**
     * @return The width.
     */
    public int getWidth() {
        return width_;
    }
    /**
     * @param value The width to set.
     */
    private void setWidth(int value) {
        
        width_ = value;
    }
    private void clearWidth() {

        width_ = 0;
    }

    public static final int HEIGHT_FIELD_NUMBER = 3;
    public int height_;
    /**
     * @return The height.
     */
    public int getHeight() {
        return height_;
    }
    /**
     * @param value The height to set.
     */
    private void setHeight(int value) {
        
        height_ = value;
    }
    private void clearHeight() {

        height_ = 0;
    }

    public static final int TIMESTAMP_MILLIS_FIELD_NUMBER = 4;
    public long timestampMillis_;
    /**
     * @return The timestampMillis.
     */
    public long getTimestampMillis() {
        return timestampMillis_;
    }
    /**
     * @param value The timestampMillis to set.
     */
    private void setTimestampMillis(long value) {
        
        timestampMillis_ = value;
    }
    private void clearTimestampMillis() {

        timestampMillis_ = 0L;
    }

    public static ScreenInfoProto$BulkImportData parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return
                GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static ScreenInfoProto$BulkImportData parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ScreenInfoProto$BulkImportData parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static ScreenInfoProto$BulkImportData parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ScreenInfoProto$BulkImportData parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static ScreenInfoProto$BulkImportData parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ScreenInfoProto$BulkImportData parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static ScreenInfoProto$BulkImportData parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ScreenInfoProto$BulkImportData parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static ScreenInfoProto$BulkImportData parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ScreenInfoProto$BulkImportData parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static ScreenInfoProto$BulkImportData parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(ScreenInfoProto$BulkImportData prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    ScreenInfoProto$BulkImportData, Builder> implements
            BulkImportDataOrBuilder {
        // Construct using com.dalnonia.dalnonia.ScreenInfoProto$BulkImportData.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * @param value The sourceUri to set.
         * @return This builder for chaining.
         */
        public Builder setSourceUri(
            String value) {
          copyOnWrite();
          instance.setSourceUri(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearSourceUri() {
          copyOnWrite();
          instance.clearSourceUri();
          return this;
        }
        /**
         * @param value The bytes for sourceUri to set.
         * @return This builder for chaining.
         */
        public Builder setSourceUriBytes(
            ByteString value) {
          copyOnWrite();
          instance.setSourceUriBytes(value);
          return this;
        }

        /**
         * @param value The width to set.
         * @return This builder for chaining.
         */
        public Builder setWidth(int value) {
            copyOnWrite();
            instance.setWidth(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearWidth() {
            copyOnWrite();
            instance.clearWidth();
            return this;
        }

        /**
         * @param value The height to set.
         * @return This builder for chaining.
         */
        public Builder setHeight(int value) {
            copyOnWrite();
            instance.setHeight(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearHeight() {
            copyOnWrite();
            instance.clearHeight();
            return this;
        }

        /**
         * @param value The timestampMillis to set.
         * @return This builder for chaining.
         */
        public Builder setTimestampMillis(long value) {
            copyOnWrite();
            instance.setTimestampMillis(value);
            return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearTimestampMillis() {
            copyOnWrite();
            instance.clearTimestampMillis();
            return this;
        }
    }
    @Override
    @SuppressWarnings("unchecked")
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ScreenInfoProto$BulkImportData();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                        "sourceUri_",
                        "width_",
                        "height_",
                        "timestampMillis_",
                    };
                    String info =
                        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002\u0004\u0003\u0004\u0004\u0002";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<ScreenInfoProto$BulkImportData> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$BulkImportData.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                new DefaultInstanceBasedParser<ScreenInfoProto$BulkImportData>(
                                    DEFAULT_INSTANCE);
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

    public static final ScreenInfoProto$BulkImportData DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new ScreenInfoProto$BulkImportData();
        GeneratedMessageLite.registerDefaultInstance(
          ScreenInfoProto$BulkImportData.class, DEFAULT_INSTANCE);
    }

    public static ScreenInfoProto$BulkImportData getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static volatile Parser<ScreenInfoProto$BulkImportData> PARSER;

    public static Parser<ScreenInfoProto$BulkImportData> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
