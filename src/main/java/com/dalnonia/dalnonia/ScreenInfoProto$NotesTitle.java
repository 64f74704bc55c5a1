package com.dalnonia.dalnonia;

import app.overlay.ScreenInfoProtoBuilderTag;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ScreenInfoProto$NotesTitle
        extends GeneratedMessageLite<ScreenInfoProto$NotesTitle, ScreenInfoProto$NotesTitle.Builder> implements MessageLiteOrBuilder {
    public static final int BOTTOM_TITLE_FIELD_NUMBER = 2;
    public static final int HAS_NOTES_FIELD_NUMBER = 3;
    public static volatile Parser<ScreenInfoProto$NotesTitle> PARSER;
    public static final int TOP_TITLE_FIELD_NUMBER = 1;
    public static final ScreenInfoProto$NotesTitle DEFAULT_INSTANCE;
    public boolean hasNotes_;
    public String topTitle_ = "";
    public String bottomTitle_ = "";

    static {
        ScreenInfoProto$NotesTitle screenInfoProto$NotesTitle = new ScreenInfoProto$NotesTitle();
        DEFAULT_INSTANCE = screenInfoProto$NotesTitle;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$NotesTitle.class, screenInfoProto$NotesTitle);
    }

    public static ScreenInfoProto$NotesTitle getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ScreenInfoProto$NotesTitle.Builder newBuilder() {
        return (ScreenInfoProto$NotesTitle.Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static ScreenInfoProto$NotesTitle.Builder newBuilder(ScreenInfoProto$NotesTitle title) {
        return (ScreenInfoProto$NotesTitle.Builder) DEFAULT_INSTANCE.createBuilder(title);
    }

    public static Parser<ScreenInfoProto$NotesTitle> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static ScreenInfoProto$NotesTitle parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$NotesTitle parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ScreenInfoProto$NotesTitle parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static ScreenInfoProto$NotesTitle parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
    }

    public static ScreenInfoProto$NotesTitle parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$NotesTitle parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$NotesTitle parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$NotesTitle parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ScreenInfoProto$NotesTitle parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$NotesTitle parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static ScreenInfoProto$NotesTitle parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$NotesTitle parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    private void clearBottomTitle() {
        this.bottomTitle_ = getDefaultInstance().getBottomTitle();
    }

    private void clearHasNotes() {
        this.hasNotes_ = false;
    }

    private void clearTopTitle() {
        this.topTitle_ = getDefaultInstance().getTopTitle();
    }

    private void setBottomTitle(String string) {
        string.getClass();
        this.bottomTitle_ = string;
    }

    private void setBottomTitleBytes(ByteString byteString) {
        AbstractMessageLite.checkByteStringIsUtf8(byteString);
        this.bottomTitle_ = byteString.toStringUtf8();
    }

    private void setHasNotes(boolean value) {
        this.hasNotes_ = value;
    }

    public final void setTopTitle(String string) {
        string.getClass();
        this.topTitle_ = string;
    }

    private void setTopTitleBytes(ByteString byteString) {
        AbstractMessageLite.checkByteStringIsUtf8(byteString);
        this.topTitle_ = byteString.toStringUtf8();
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object object, Object object2) {
        switch (method.ordinal()) {
            default: {
                throw new UnsupportedOperationException();
            }
            case 6: {
                Parser parser;
                Parser current = PARSER;
                parser = current;
                if (current == null) {
                    Class<ScreenInfoProto$NotesTitle> lockClass = ScreenInfoProto$NotesTitle.class;
                    synchronized (lockClass) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<ScreenInfoProto$NotesTitle>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            case 4: {
                return new Builder(null);
            }
            case 3: {
                return new ScreenInfoProto$NotesTitle();
            }
            case 2: {
                Object[] objectArray = new Object[]{"topTitle_", "bottomTitle_", "hasNotes_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003\u0007", objectArray);
            }
            case 1: {
                return null;
            }
            case 0: 
        }
        return (byte)1;
    }

    public String getBottomTitle() {
        return this.bottomTitle_;
    }

    public ByteString getBottomTitleBytes() {
        return ByteString.copyFromUtf8(this.bottomTitle_);
    }

    public boolean getHasNotes() {
        return this.hasNotes_;
    }

    public String getTopTitle() {
        return this.topTitle_;
    }

    public ByteString getTopTitleBytes() {
        return ByteString.copyFromUtf8(this.topTitle_);
    }

    public static final class Builder
            extends GeneratedMessageLite.Builder<ScreenInfoProto$NotesTitle, ScreenInfoProto$NotesTitle.Builder> implements MessageLiteOrBuilder {
        public Builder(ScreenInfoProtoBuilderTag tag) {
            super(ScreenInfoProto$NotesTitle.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(ScreenInfoProto$NotesTitle.DEFAULT_INSTANCE);
        }

        public ScreenInfoProto$NotesTitle.Builder setBottomTitle(String string) {
            this.copyOnWrite();
            this.instance.setBottomTitle(string);
            return this;
        }

        public ScreenInfoProto$NotesTitle.Builder setHasNotes(boolean value) {
            this.copyOnWrite();
            this.instance.setHasNotes(value);
            return this;
        }

        public ScreenInfoProto$NotesTitle.Builder setTopTitle(String string) {
            this.copyOnWrite();
            this.instance.setTopTitle(string);
            return this;
        }
    }
}
