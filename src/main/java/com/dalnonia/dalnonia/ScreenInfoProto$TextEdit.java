package com.dalnonia.dalnonia;

import com.google.protobuf.Parser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import app.overlay.ScreenInfoProtoBuilderTag;
import app.overlay.TextEditOrBuilder;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ScreenInfoProto$TextEdit extends GeneratedMessageLite<ScreenInfoProto$TextEdit, ScreenInfoProto$TextEdit.Builder> implements TextEditOrBuilder {
    public static final int HIDDEN_FIELD_NUMBER = 2;
    public static final int INDEX_FIELD_NUMBER = 1;
    public static final int MARKED_FIELD_NUMBER = 3;
    public static volatile Parser<ScreenInfoProto$TextEdit> PARSER;

    public static final ScreenInfoProto$TextEdit DEFAULT_INSTANCE = new ScreenInfoProto$TextEdit();
    public boolean hidden_;
    public int index_;
    public boolean marked_;

    static {
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$TextEdit.class, DEFAULT_INSTANCE);
    }

    // Static accessors to the private mutators, called from outside this class.
    public static void access$7300(ScreenInfoProto$TextEdit edit, int index) {
        edit.setIndex(index);
    }

    public static void access$7400(ScreenInfoProto$TextEdit edit) {
        edit.clearIndex();
    }

    public static void access$7500(ScreenInfoProto$TextEdit edit, boolean hidden) {
        edit.setHidden(hidden);
    }

    public static void access$7600(ScreenInfoProto$TextEdit edit) {
        edit.clearHidden();
    }

    public static void access$7700(ScreenInfoProto$TextEdit edit, boolean marked) {
        edit.setMarked(marked);
    }

    public static void access$7800(ScreenInfoProto$TextEdit edit) {
        edit.clearMarked();
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$TextEdit, ScreenInfoProto$TextEdit.Builder> implements TextEditOrBuilder {
        public Builder(ScreenInfoProtoBuilderTag tag) {
            super(ScreenInfoProto$TextEdit.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(ScreenInfoProto$TextEdit.DEFAULT_INSTANCE);
        }
    }

    public static ScreenInfoProto$TextEdit getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Parser<ScreenInfoProto$TextEdit> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setHidden(boolean value) {
        this.hidden_ = value;
    }

    private void setIndex(int value) {
        this.index_ = value;
    }

    private void setMarked(boolean value) {
        this.marked_ = value;
    }

    public static Builder newBuilder(ScreenInfoProto$TextEdit screenInfoProto$TextEdit) {
        return DEFAULT_INSTANCE.createBuilder(screenInfoProto$TextEdit);
    }

    public static ScreenInfoProto$TextEdit parseDelimitedFrom(InputStream inputStream) throws IOException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$TextEdit parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, registry);
    }

    public static ScreenInfoProto$TextEdit parseFrom(ByteString bytes) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static ScreenInfoProto$TextEdit parseFrom(ByteString bytes, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, registry);
    }

    public static ScreenInfoProto$TextEdit parseFrom(CodedInputStream input) throws IOException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$TextEdit parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
    }

    public static ScreenInfoProto$TextEdit parseFrom(InputStream inputStream) throws IOException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$TextEdit parseFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, registry);
    }

    public static ScreenInfoProto$TextEdit parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$TextEdit parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
    }

    public static ScreenInfoProto$TextEdit parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$TextEdit parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextEdit) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, registry);
    }

    // Serves the protobuf-lite runtime's requests, selected by the method ordinal.
    @Override // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objects = {"index_", "hidden_", "marked_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0003\0\0\u0001\u0003\u0003\0\0\0\u0001\u0004\u0002\u0007\u0003\u0007", objects);
            case 3:
                return new ScreenInfoProto$TextEdit();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<ScreenInfoProto$TextEdit> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$TextEdit.class) {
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

    public boolean getHidden() {
        return this.hidden_;
    }

    public int getIndex() {
        return this.index_;
    }

    public boolean getMarked() {
        return this.marked_;
    }

    private void clearHidden() {
        this.hidden_ = false;
    }

    private void clearIndex() {
        this.index_ = 0;
    }

    private void clearMarked() {
        this.marked_ = false;
    }
}
