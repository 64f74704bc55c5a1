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

public final class ScreenInfoProto$FileInfo extends GeneratedMessageLite<ScreenInfoProto$FileInfo, ScreenInfoProto$FileInfo.Builder> implements MessageLiteOrBuilder {
    public static final int EDITS_SERIALIZED_FIELD_NUMBER = 7;
    public static final int GLOBAL_DOCID_FIELD_NUMBER = 3;
    public static final int NOTES_FIELD_NUMBER = 6;
    public static final int NOTES_TITLE_FIELD_NUMBER = 5;
    public static volatile Parser<ScreenInfoProto$FileInfo> PARSER;
    public static final int SCREEN_INFO_FIELD_NUMBER = 1;
    public static final int THUMBNAIL_INFO_FIELD_NUMBER = 4;
    public static final int TIMESTAMP_FIELD_NUMBER = 2;
    public static final ScreenInfoProto$FileInfo DEFAULT_INSTANCE = new ScreenInfoProto$FileInfo();
    public ByteString editsSerialized_;
    public String globalDocid_;
    public String notes_;
    public ScreenInfoProto$NotesTitle notesTitle_;
    public ScreenInfoProto$ScreenInfo screenInfo_;
    public ScreenInfoProto$ThumbnailInfo thumbnailInfo_;
    public long timestamp_;

    static {
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$FileInfo.class, DEFAULT_INSTANCE);
    }

    public ScreenInfoProto$FileInfo() {
        this.editsSerialized_ = ByteString.EMPTY;
        this.globalDocid_ = "";
        this.notes_ = "";
    }

    private void clearEditsSerialized() {
        this.editsSerialized_ = getDefaultInstance().getEditsSerialized();
    }

    private void clearGlobalDocid() {
        this.globalDocid_ = getDefaultInstance().getGlobalDocid();
    }

    private void clearNotes() {
        this.notes_ = getDefaultInstance().getNotes();
    }

    private void clearNotesTitle() {
        this.notesTitle_ = null;
    }

    private void clearScreenInfo() {
        this.screenInfo_ = null;
    }

    private void clearThumbnailInfo() {
        this.thumbnailInfo_ = null;
    }

    private void clearTimestamp() {
        this.timestamp_ = 0;
    }

    public static ScreenInfoProto$FileInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private void mergeNotesTitle(ScreenInfoProto$NotesTitle notesTitle) {
        if (notesTitle != null) {
            if (this.notesTitle_ != null && this.notesTitle_ != ScreenInfoProto$NotesTitle.getDefaultInstance()) {
                ScreenInfoProto$NotesTitle.Builder builder = ScreenInfoProto$NotesTitle.newBuilder(this.notesTitle_);
                builder.mergeFrom(notesTitle);
                notesTitle = builder.buildPartial();
            }
            this.notesTitle_ = notesTitle;
            return;
        }
        throw new NullPointerException();
    }

    private void mergeScreenInfo(ScreenInfoProto$ScreenInfo screenInfo) {
        if (screenInfo != null) {
            if (this.screenInfo_ != null && this.screenInfo_ != ScreenInfoProto$ScreenInfo.getDefaultInstance()) {
                ScreenInfoProto$ScreenInfo.Builder builder = ScreenInfoProto$ScreenInfo.newBuilder(this.screenInfo_);
                builder.mergeFrom(screenInfo);
                screenInfo = builder.buildPartial();
            }
            this.screenInfo_ = screenInfo;
            return;
        }
        throw new NullPointerException();
    }

    private void mergeThumbnailInfo(ScreenInfoProto$ThumbnailInfo thumbnailInfo) {
        if (thumbnailInfo != null) {
            if (this.thumbnailInfo_ != null && this.thumbnailInfo_ != ScreenInfoProto$ThumbnailInfo.getDefaultInstance()) {
                ScreenInfoProto$ThumbnailInfo.Builder builder = ScreenInfoProto$ThumbnailInfo.newBuilder(this.thumbnailInfo_);
                builder.mergeFrom(thumbnailInfo);
                thumbnailInfo = builder.buildPartial();
            }
            this.thumbnailInfo_ = thumbnailInfo;
            return;
        }
        throw new NullPointerException();
    }

    // Static entry points to the private mutators.
    public static void access$31000(ScreenInfoProto$FileInfo fileInfo, ScreenInfoProto$ScreenInfo screenInfo) {
        fileInfo.mergeScreenInfo(screenInfo);
    }

    public static void access$31100(ScreenInfoProto$FileInfo fileInfo) {
        fileInfo.clearScreenInfo();
    }

    public static void access$31300(ScreenInfoProto$FileInfo fileInfo) {
        fileInfo.clearTimestamp();
    }

    public static void access$31500(ScreenInfoProto$FileInfo fileInfo) {
        fileInfo.clearGlobalDocid();
    }

    public static void access$31600(ScreenInfoProto$FileInfo fileInfo, ByteString bytes) {
        fileInfo.setGlobalDocidBytes(bytes);
    }

    public static void access$31800(ScreenInfoProto$FileInfo fileInfo, ScreenInfoProto$ThumbnailInfo thumbnailInfo) {
        fileInfo.mergeThumbnailInfo(thumbnailInfo);
    }

    public static void access$31900(ScreenInfoProto$FileInfo fileInfo) {
        fileInfo.clearThumbnailInfo();
    }

    public static void access$32000(ScreenInfoProto$FileInfo fileInfo, ScreenInfoProto$NotesTitle notesTitle) {
        fileInfo.setNotesTitle(notesTitle);
    }

    public static void access$32100(ScreenInfoProto$FileInfo fileInfo, ScreenInfoProto$NotesTitle notesTitle) {
        fileInfo.mergeNotesTitle(notesTitle);
    }

    public static void access$32200(ScreenInfoProto$FileInfo fileInfo) {
        fileInfo.clearNotesTitle();
    }

    public static void access$32300(ScreenInfoProto$FileInfo fileInfo, String notes) {
        fileInfo.setNotes(notes);
    }

    public static void access$32400(ScreenInfoProto$FileInfo fileInfo) {
        fileInfo.clearNotes();
    }

    public static void access$32500(ScreenInfoProto$FileInfo fileInfo, ByteString bytes) {
        fileInfo.setNotesBytes(bytes);
    }

    public static void access$32700(ScreenInfoProto$FileInfo fileInfo) {
        fileInfo.clearEditsSerialized();
    }

    public static ScreenInfoProto$FileInfo.Builder newBuilder() {
        return (ScreenInfoProto$FileInfo.Builder)DEFAULT_INSTANCE.createBuilder();
    }

    public static ScreenInfoProto$FileInfo.Builder newBuilder(ScreenInfoProto$FileInfo fileInfo) {
        return (ScreenInfoProto$FileInfo.Builder)DEFAULT_INSTANCE.createBuilder(fileInfo);
    }

    public static ScreenInfoProto$FileInfo parseDelimitedFrom(InputStream inputStream) throws IOException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$FileInfo parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, registry);
    }

    public static ScreenInfoProto$FileInfo parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static ScreenInfoProto$FileInfo parseFrom(ByteString byteString, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, registry);
    }

    public static ScreenInfoProto$FileInfo parseFrom(CodedInputStream input) throws IOException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$FileInfo parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
    }

    public static ScreenInfoProto$FileInfo parseFrom(InputStream inputStream) throws IOException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$FileInfo parseFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, registry);
    }

    public static ScreenInfoProto$FileInfo parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$FileInfo parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, registry);
    }

    public static ScreenInfoProto$FileInfo parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static ScreenInfoProto$FileInfo parseFrom(byte[] bytes, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FileInfo)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, registry);
    }

    public static Parser<ScreenInfoProto$FileInfo> parser() {
        return ScreenInfoProto$FileInfo.DEFAULT_INSTANCE.getParserForType();
    }

    public final void setEditsSerialized(ByteString editsSerialized) {
        if (editsSerialized != null) {
            this.editsSerialized_ = editsSerialized;
            return;
        }
        throw new NullPointerException();
    }

    public final void setGlobalDocid(String globalDocid) {
        if (globalDocid != null) {
            this.globalDocid_ = globalDocid;
            return;
        }
        throw new NullPointerException();
    }

    private void setGlobalDocidBytes(ByteString bytes) {
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.globalDocid_ = bytes.toStringUtf8();
    }

    private void setNotes(String notes) {
        if (notes != null) {
            this.notes_ = notes;
            return;
        }
        throw new NullPointerException();
    }

    private void setNotesBytes(ByteString bytes) {
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.notes_ = bytes.toStringUtf8();
    }

    private void setNotesTitle(ScreenInfoProto$NotesTitle notesTitle) {
        if (notesTitle != null) {
            this.notesTitle_ = notesTitle;
            return;
        }
        throw new NullPointerException();
    }

    public final void setScreenInfo(ScreenInfoProto$ScreenInfo screenInfo) {
        if (screenInfo != null) {
            this.screenInfo_ = screenInfo;
            return;
        }
        throw new NullPointerException();
    }

    public final void setThumbnailInfo(ScreenInfoProto$ThumbnailInfo thumbnailInfo) {
        if (thumbnailInfo != null) {
            this.thumbnailInfo_ = thumbnailInfo;
            return;
        }
        throw new NullPointerException();
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp_ = timestamp;
    }

    @Override  // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0: {
                return (byte) 1;
            }
            case 1: {
                return null;
            }
            case 2: {
                Object[] fieldNames = {"screenInfo_", "timestamp_", "globalDocid_", "thumbnailInfo_", "notesTitle_",
                        "notes_", "editsSerialized_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\0\u0007\0\0\u0001\u0007\u0007\0\0\0\u0001\t\u0002\u0002\u0003\u0208\u0004\t\u0005\t\u0006\u0208\u0007\n",
                        fieldNames);
            }
            case 3: {
                return new ScreenInfoProto$FileInfo();
            }
            case 4: {
                return new ScreenInfoProto$FileInfo.Builder(null);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            case 6: {
                Parser<ScreenInfoProto$FileInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$FileInfo.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }

    public ByteString getEditsSerialized() {
        return this.editsSerialized_;
    }

    public String getGlobalDocid() {
        return this.globalDocid_;
    }

    public ByteString getGlobalDocidBytes() {
        return ByteString.copyFromUtf8(this.globalDocid_);
    }

    public String getNotes() {
        return this.notes_;
    }

    public ByteString getNotesBytes() {
        return ByteString.copyFromUtf8(this.notes_);
    }

    public ScreenInfoProto$NotesTitle getNotesTitle() {
        return this.notesTitle_ == null ? ScreenInfoProto$NotesTitle.getDefaultInstance() : this.notesTitle_;
    }

    public ScreenInfoProto$ScreenInfo getScreenInfo() {
        return this.screenInfo_ == null ? ScreenInfoProto$ScreenInfo.getDefaultInstance() : this.screenInfo_;
    }

    public ScreenInfoProto$ThumbnailInfo getThumbnailInfo() {
        return this.thumbnailInfo_ == null ? ScreenInfoProto$ThumbnailInfo.getDefaultInstance() : this.thumbnailInfo_;
    }

    public long getTimestamp() {
        return this.timestamp_;
    }

    public boolean hasNotesTitle() {
        return this.notesTitle_ != null;
    }

    public boolean hasScreenInfo() {
        return this.screenInfo_ != null;
    }

    public boolean hasThumbnailInfo() {
        return this.thumbnailInfo_ != null;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$FileInfo, ScreenInfoProto$FileInfo.Builder>
            implements MessageLiteOrBuilder {
        public Builder(ScreenInfoProtoBuilderTag tag) {
            super(ScreenInfoProto$FileInfo.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(ScreenInfoProto$FileInfo.DEFAULT_INSTANCE);
        }

        public ScreenInfoProto$ScreenInfo getScreenInfo() {
            return instance.getScreenInfo();
        }

        public ScreenInfoProto$ThumbnailInfo getThumbnailInfo() {
            return instance.getThumbnailInfo();
        }

        public Builder setEditsSerialized(ByteString editsSerialized) {
            copyOnWrite();
            instance.setEditsSerialized(editsSerialized);
            return this;
        }

        public Builder setGlobalDocid(String globalDocid) {
            copyOnWrite();
            instance.setGlobalDocid(globalDocid);
            return this;
        }

        public Builder setScreenInfo(ScreenInfoProto$ScreenInfo screenInfo) {
            copyOnWrite();
            instance.setScreenInfo(screenInfo);
            return this;
        }

        public Builder setThumbnailInfo(ScreenInfoProto$ThumbnailInfo thumbnailInfo) {
            copyOnWrite();
            instance.setThumbnailInfo(thumbnailInfo);
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            copyOnWrite();
            instance.setTimestamp(timestamp);
            return this;
        }
    }

}
