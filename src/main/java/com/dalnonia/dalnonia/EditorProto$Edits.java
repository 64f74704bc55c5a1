package com.dalnonia.dalnonia;

import app.overlay.EditorProtoBuilderTag;
import app.overlay.EditOrBuilder;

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

public final class EditorProto$Edits extends GeneratedMessageLite<EditorProto$Edits, EditorProto$Edits.Builder> implements MessageLiteOrBuilder {
    public static final int EDIT_FIELD_NUMBER = 1;
    public static volatile Parser<EditorProto$Edits> PARSER = null;
    public static final int THUMBNAIL_CROP_RECT_TOP_FIELD_NUMBER = 32;
    public static final EditorProto$Edits DEFAULT_INSTANCE = new EditorProto$Edits();
    public Internal.ProtobufList<EditorProto$Edit> edit_ = GeneratedMessageLite.emptyProtobufList();
    public int thumbnailCropRectTop_;

    static {
        GeneratedMessageLite.registerDefaultInstance(EditorProto$Edits.class, DEFAULT_INSTANCE);
    }

    public List<EditorProto$Edit> getEditList() {
        return this.edit_;
    }

    public List<? extends EditOrBuilder> getEditOrBuilderList() {
        return this.edit_;
    }

    public int getEditCount() {
        return this.edit_.size();
    }

    public EditorProto$Edit getEdit(int index) {
        return this.edit_.get(index);
    }

    public EditOrBuilder getEditOrBuilder(int index) {
        return this.edit_.get(index);
    }

    private void ensureEditIsMutable() {
        if (!this.edit_.isModifiable()) {
            this.edit_ = GeneratedMessageLite.mutableCopy(this.edit_);
        }
    }

    private void setEdit(int index, EditorProto$Edit value) {
        value.getClass();
        ensureEditIsMutable();
        this.edit_.set(index, value);
    }

    public final void addEdit(EditorProto$Edit value) {
        value.getClass();
        ensureEditIsMutable();
        this.edit_.add(value);
    }

    private void addEdit(int index, EditorProto$Edit value) {
        value.getClass();
        ensureEditIsMutable();
        this.edit_.add(index, value);
    }

    private void addAllEdit(Iterable<? extends EditorProto$Edit> values) {
        ensureEditIsMutable();
        AbstractMessageLite.addAll(values, this.edit_);
    }

    private void clearEdit() {
        this.edit_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void removeEdit(int index) {
        ensureEditIsMutable();
        this.edit_.remove(index);
    }

    public int getThumbnailCropRectTop() {
        return this.thumbnailCropRectTop_;
    }

    public final void setThumbnailCropRectTop(int value) {
        this.thumbnailCropRectTop_ = value;
    }

    private void clearThumbnailCropRectTop() {
        this.thumbnailCropRectTop_ = 0;
    }

    public static EditorProto$Edits parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EditorProto$Edits parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static EditorProto$Edits parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EditorProto$Edits parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static EditorProto$Edits parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static EditorProto$Edits parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EditorProto$Edits parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static EditorProto$Edits parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EditorProto$Edits parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static EditorProto$Edits parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EditorProto$Edits parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EditorProto$Edits parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<EditorProto$Edits> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static EditorProto$Edits getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(EditorProto$Edits prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<EditorProto$Edits, Builder> implements MessageLiteOrBuilder {
        // used by dynamicMethod, which passes null
        public Builder(EditorProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(EditorProto$Edits.DEFAULT_INSTANCE);
        }

        public Builder addEdit(EditorProto$Edit value) {
            copyOnWrite();
            instance.addEdit(value);
            return this;
        }

        public Builder addEdit(int index, EditorProto$Edit value) {
            copyOnWrite();
            instance.addEdit(index, value);
            return this;
        }

        public Builder setThumbnailCropRectTop(int value) {
            copyOnWrite();
            instance.setThumbnailCropRectTop(value);
            return this;
        }
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001 \u0002\u0000\u0001\u0000\u0001\u001b \u000b", new Object[]{"edit_", EditorProto$Edit.class, "thumbnailCropRectTop_"});
            case 3:
                return new EditorProto$Edits();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<EditorProto$Edits> parser = PARSER;
                if (parser == null) {
                    synchronized (EditorProto$Edits.class) {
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
}
