package com.dalnonia.dalnonia;

import app.overlay.RectOrBuilder;
import app.overlay.CropPropertiesOrBuilder;
import com.google.protobuf.Internal;
import com.google.protobuf.Parser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLiteOrBuilder;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ScreenInfoProto$SelectionInfo extends GeneratedMessageLite<ScreenInfoProto$SelectionInfo, ScreenInfoProto$SelectionInfo.Builder> implements MessageLiteOrBuilder {
    public static final ScreenInfoProto$SelectionInfo DEFAULT_INSTANCE;
    public static final int CROP_DEPRECATED_FIELD_NUMBER = 4;
    public static final int CROP_PROPERTIES_FIELD_NUMBER = 7;
    public static final int DOC_ID_DEPRECATED_FIELD_NUMBER = 3;
    public static volatile Parser<ScreenInfoProto$SelectionInfo> PARSER = null;
    public static final int RECTOFFSETINCURRENTIMAGE_NOT_SAVED_FIELD_NUMBER = 5;
    public static final int RECTOFFSETINORIGINALIMAGE_FIELD_NUMBER = 1;
    public static final int TIMESTAMP_FIELD_NUMBER = 2;
    public Internal.ProtobufList<ScreenInfoProto$Rect> cropDEPRECATED_ = GeneratedMessageLite.emptyProtobufList();
    public Internal.ProtobufList<ScreenInfoProto$CropProperties> cropProperties_ = GeneratedMessageLite.emptyProtobufList();
    public long docIdDEPRECATED_;
    public ScreenInfoProto$Rect rectOffsetInCurrentImageNotSaved_;
    public ScreenInfoProto$Rect rectOffsetInOriginalImage_;
    public long timestamp_;

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$SelectionInfo, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(ScreenInfoProto$SelectionInfo.DEFAULT_INSTANCE);
        }

        public Builder addCropDEPRECATED(int index, ScreenInfoProto$Rect value) {
            copyOnWrite();
            instance.addCropDEPRECATED(index, value);
            return this;
        }

        public Builder addCropDEPRECATED(ScreenInfoProto$Rect value) {
            copyOnWrite();
            instance.addCropDEPRECATED(value);
            return this;
        }

        public Builder addCropProperties(int index, ScreenInfoProto$CropProperties value) {
            copyOnWrite();
            instance.addCropProperties(index, value);
            return this;
        }

        public Builder addCropProperties(ScreenInfoProto$CropProperties value) {
            copyOnWrite();
            instance.addCropProperties(value);
            return this;
        }

        public Builder setRectOffsetInCurrentImageNotSaved(ScreenInfoProto$Rect value) {
            copyOnWrite();
            instance.setRectOffsetInCurrentImageNotSaved(value);
            return this;
        }

        public Builder setRectOffsetInOriginalImage(ScreenInfoProto$Rect value) {
            copyOnWrite();
            instance.setRectOffsetInOriginalImage(value);
            return this;
        }

        public Builder setTimestamp(long value) {
            copyOnWrite();
            instance.setTimestamp(value);
            return this;
        }

        public Builder clearRectOffsetInCurrentImageNotSaved() {
            copyOnWrite();
            instance.clearRectOffsetInCurrentImageNotSaved();
            return this;
        }
    }

    static {
        ScreenInfoProto$SelectionInfo defaultInstance = new ScreenInfoProto$SelectionInfo();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$SelectionInfo.class, defaultInstance);
    }

    private void addAllCropDEPRECATED(Iterable<? extends ScreenInfoProto$Rect> values) {
        ensureCropDEPRECATEDIsMutable();
        addAll(values, this.cropDEPRECATED_);
    }

    private void addAllCropProperties(Iterable<? extends ScreenInfoProto$CropProperties> values) {
        ensureCropPropertiesIsMutable();
        addAll(values, this.cropProperties_);
    }

    private void addCropDEPRECATED(int index, ScreenInfoProto$Rect value) {
        value.getClass();
        ensureCropDEPRECATEDIsMutable();
        this.cropDEPRECATED_.add(index, value);
    }

    public final void addCropDEPRECATED(ScreenInfoProto$Rect value) {
        value.getClass();
        ensureCropDEPRECATEDIsMutable();
        this.cropDEPRECATED_.add(value);
    }

    private void addCropProperties(int index, ScreenInfoProto$CropProperties value) {
        value.getClass();
        ensureCropPropertiesIsMutable();
        this.cropProperties_.add(index, value);
    }

    public final void addCropProperties(ScreenInfoProto$CropProperties value) {
        value.getClass();
        ensureCropPropertiesIsMutable();
        this.cropProperties_.add(value);
    }

    private void clearCropDEPRECATED() {
        this.cropDEPRECATED_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void clearCropProperties() {
        this.cropProperties_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void clearDocIdDEPRECATED() {
        this.docIdDEPRECATED_ = 0;
    }

    public final void clearRectOffsetInCurrentImageNotSaved() {
        this.rectOffsetInCurrentImageNotSaved_ = null;
    }

    private void clearRectOffsetInOriginalImage() {
        this.rectOffsetInOriginalImage_ = null;
    }

    private void clearTimestamp() {
        this.timestamp_ = 0;
    }

    private void ensureCropDEPRECATEDIsMutable() {
        if (!this.cropDEPRECATED_.isModifiable()) {
            this.cropDEPRECATED_ = GeneratedMessageLite.mutableCopy(this.cropDEPRECATED_);
        }
    }

    private void ensureCropPropertiesIsMutable() {
        if (!this.cropProperties_.isModifiable()) {
            this.cropProperties_ = GeneratedMessageLite.mutableCopy(this.cropProperties_);
        }
    }

    public static ScreenInfoProto$SelectionInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private void mergeRectOffsetInCurrentImageNotSaved(ScreenInfoProto$Rect value) {
        value.getClass();
        ScreenInfoProto$Rect current = this.rectOffsetInCurrentImageNotSaved_;
        if (current != null && current != ScreenInfoProto$Rect.getDefaultInstance()) {
            ScreenInfoProto$Rect.Builder builder = ScreenInfoProto$Rect.newBuilder(this.rectOffsetInCurrentImageNotSaved_);
            builder.mergeFrom(value);
            value = builder.buildPartial();
        }
        this.rectOffsetInCurrentImageNotSaved_ = value;
    }

    private void mergeRectOffsetInOriginalImage(ScreenInfoProto$Rect value) {
        value.getClass();
        ScreenInfoProto$Rect current = this.rectOffsetInOriginalImage_;
        if (current != null && current != ScreenInfoProto$Rect.getDefaultInstance()) {
            ScreenInfoProto$Rect.Builder builder = ScreenInfoProto$Rect.newBuilder(this.rectOffsetInOriginalImage_);
            builder.mergeFrom(value);
            value = builder.buildPartial();
        }
        this.rectOffsetInOriginalImage_ = value;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$SelectionInfo prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static ScreenInfoProto$SelectionInfo parseDelimitedFrom(InputStream stream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, stream);
    }

    public static ScreenInfoProto$SelectionInfo parseDelimitedFrom(InputStream stream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, stream, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfo parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$SelectionInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfo parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$SelectionInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfo parseFrom(InputStream stream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
    }

    public static ScreenInfoProto$SelectionInfo parseFrom(InputStream stream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfo parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$SelectionInfo parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$SelectionInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$SelectionInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<ScreenInfoProto$SelectionInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void removeCropDEPRECATED(int index) {
        ensureCropDEPRECATEDIsMutable();
        this.cropDEPRECATED_.remove(index);
    }

    private void removeCropProperties(int index) {
        ensureCropPropertiesIsMutable();
        this.cropProperties_.remove(index);
    }

    private void setCropDEPRECATED(int index, ScreenInfoProto$Rect value) {
        value.getClass();
        ensureCropDEPRECATEDIsMutable();
        this.cropDEPRECATED_.set(index, value);
    }

    private void setCropProperties(int index, ScreenInfoProto$CropProperties value) {
        value.getClass();
        ensureCropPropertiesIsMutable();
        this.cropProperties_.set(index, value);
    }

    private void setDocIdDEPRECATED(long value) {
        this.docIdDEPRECATED_ = value;
    }

    public final void setRectOffsetInCurrentImageNotSaved(ScreenInfoProto$Rect value) {
        value.getClass();
        this.rectOffsetInCurrentImageNotSaved_ = value;
    }

    public final void setRectOffsetInOriginalImage(ScreenInfoProto$Rect value) {
        value.getClass();
        this.rectOffsetInOriginalImage_ = value;
    }

    public final void setTimestamp(long value) {
        this.timestamp_ = value;
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object obj, Object otherObject) {
        // Cases are the ordinals of the requested operation.
        switch (method.ordinal()) {
            case 3:
                return new ScreenInfoProto$SelectionInfo();
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0006\u0000\u0000\u0001\u0007\u0006\u0000\u0002\u0000\u0001\t\u0002\u0002\u0003\u0002\u0004\u001b\u0005\t\u0007\u001b", new Object[]{"rectOffsetInOriginalImage_", "timestamp_", "docIdDEPRECATED_", "cropDEPRECATED_", ScreenInfoProto$Rect.class, "rectOffsetInCurrentImageNotSaved_", "cropProperties_", ScreenInfoProto$CropProperties.class});
            case 4:
                return new Builder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<ScreenInfoProto$SelectionInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$SelectionInfo.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public ScreenInfoProto$Rect getCropDEPRECATED(int index) {
        return this.cropDEPRECATED_.get(index);
    }

    public int getCropDEPRECATEDCount() {
        return this.cropDEPRECATED_.size();
    }

    public List<ScreenInfoProto$Rect> getCropDEPRECATEDList() {
        return this.cropDEPRECATED_;
    }

    public RectOrBuilder getCropDEPRECATEDOrBuilder(int index) {
        return this.cropDEPRECATED_.get(index);
    }

    public List<? extends RectOrBuilder> getCropDEPRECATEDOrBuilderList() {
        return this.cropDEPRECATED_;
    }

    public ScreenInfoProto$CropProperties getCropProperties(int index) {
        return this.cropProperties_.get(index);
    }

    public int getCropPropertiesCount() {
        return this.cropProperties_.size();
    }

    public List<ScreenInfoProto$CropProperties> getCropPropertiesList() {
        return this.cropProperties_;
    }

    public CropPropertiesOrBuilder getCropPropertiesOrBuilder(int index) {
        return this.cropProperties_.get(index);
    }

    public List<? extends CropPropertiesOrBuilder> getCropPropertiesOrBuilderList() {
        return this.cropProperties_;
    }

    public long getDocIdDEPRECATED() {
        return this.docIdDEPRECATED_;
    }

    public ScreenInfoProto$Rect getRectOffsetInCurrentImageNotSaved() {
        ScreenInfoProto$Rect rect = this.rectOffsetInCurrentImageNotSaved_;
        return rect == null ? ScreenInfoProto$Rect.getDefaultInstance() : rect;
    }

    public ScreenInfoProto$Rect getRectOffsetInOriginalImage() {
        ScreenInfoProto$Rect rect = this.rectOffsetInOriginalImage_;
        return rect == null ? ScreenInfoProto$Rect.getDefaultInstance() : rect;
    }

    public long getTimestamp() {
        return this.timestamp_;
    }

    public boolean hasRectOffsetInCurrentImageNotSaved() {
        return this.rectOffsetInCurrentImageNotSaved_ != null;
    }

    public boolean hasRectOffsetInOriginalImage() {
        return this.rectOffsetInOriginalImage_ != null;
    }
}
