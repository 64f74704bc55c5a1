package com.dalnonia.dalnonia;

import app.overlay.CropPropertiesOrBuilder;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ScreenInfoProto$CropProperties extends
        GeneratedMessageLite<ScreenInfoProto$CropProperties, ScreenInfoProto$CropProperties.Builder>
        implements
        CropPropertiesOrBuilder {
    private ScreenInfoProto$CropProperties() {
    }

    public static final int CROP_FIELD_NUMBER = 1;
    public ScreenInfoProto$Rect crop_;
    public boolean hasCrop() {
        return crop_ != null;
    }
    /**
     * @return The crop.
     */
    public ScreenInfoProto$Rect getCrop() {
        return crop_ == null ? ScreenInfoProto$Rect.getDefaultInstance() : crop_;
    }
    public final void setCrop(ScreenInfoProto$Rect value) {
        value.getClass();
    crop_ = value;
        
        }
    @SuppressWarnings("ReferenceEquality")
    private void mergeCrop(ScreenInfoProto$Rect value) {
        value.getClass();
    if (crop_ != null &&
            crop_ != ScreenInfoProto$Rect.getDefaultInstance()) {
        crop_ =
            ScreenInfoProto$Rect.newBuilder(crop_).mergeFrom(value).buildPartial();
    } else {
        crop_ = value;
    }
        
    }
    private void clearCrop() {  crop_ = null;
        
    }

    public static ScreenInfoProto$CropProperties parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static ScreenInfoProto$CropProperties parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ScreenInfoProto$CropProperties parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static ScreenInfoProto$CropProperties parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ScreenInfoProto$CropProperties parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static ScreenInfoProto$CropProperties parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ScreenInfoProto$CropProperties parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static ScreenInfoProto$CropProperties parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ScreenInfoProto$CropProperties parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static ScreenInfoProto$CropProperties parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ScreenInfoProto$CropProperties parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static ScreenInfoProto$CropProperties parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(ScreenInfoProto$CropProperties prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    ScreenInfoProto$CropProperties, Builder> implements
            CropPropertiesOrBuilder {
        // Construct using com.dalnonia.dalnonia.ScreenInfoProto$CropProperties.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        public Builder setCrop(ScreenInfoProto$Rect value) {
            copyOnWrite();
            instance.setCrop(value);
            return this;
            }
        public Builder mergeCrop(ScreenInfoProto$Rect value) {
            copyOnWrite();
            instance.mergeCrop(value);
            return this;
          }
        public Builder clearCrop() {  copyOnWrite();
            instance.clearCrop();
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
                return new ScreenInfoProto$CropProperties();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                        "crop_",
                    };
                    String info =
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<ScreenInfoProto$CropProperties> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$CropProperties.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                new DefaultInstanceBasedParser<ScreenInfoProto$CropProperties>(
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

    public static final ScreenInfoProto$CropProperties DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new ScreenInfoProto$CropProperties();
        GeneratedMessageLite.registerDefaultInstance(
          ScreenInfoProto$CropProperties.class, DEFAULT_INSTANCE);
    }

    public static ScreenInfoProto$CropProperties getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static volatile Parser<ScreenInfoProto$CropProperties> PARSER;

    public static Parser<ScreenInfoProto$CropProperties> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
