package com.dalnonia.dalnonia;

import com.google.protobuf.Internal;
import com.google.protobuf.Parser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import app.overlay.ScreenInfoProtoBuilderTag;
import app.overlay.TextBlockOrBuilder;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ScreenInfoProto$TextBlock extends GeneratedMessageLite<ScreenInfoProto$TextBlock, ScreenInfoProto$TextBlock.Builder> implements TextBlockOrBuilder {
    public static final int COMPONENT_FIELD_NUMBER = 4;
    public static final int CONFIDENCE_FIELD_NUMBER = 7;
    public static final int HAS_CONFIDENCE_FIELD_NUMBER = 8;
    public static final int HIDDEN_FIELD_NUMBER = 5;
    public static final int LANGUAGE_FIELD_NUMBER = 1;
    public static final int MARKED_FIELD_NUMBER = 6;
    public static final int OFFSET_START_IN_TEXT_VIEW_FIELD_NUMBER = 9;
    public static volatile Parser<ScreenInfoProto$TextBlock> PARSER = null;
    public static final int PERMANENTLY_HIDDEN_FIELD_NUMBER = 10;
    public static final int RECT_FIELD_NUMBER = 3;
    public static final int TEXT_FIELD_NUMBER = 2;

    public static final ScreenInfoProto$TextBlock DEFAULT_INSTANCE = new ScreenInfoProto$TextBlock();
    public float confidence_;
    public boolean hasConfidence_;
    public boolean hidden_;
    public boolean marked_;
    public int offsetStartInTextView_;
    public boolean permanentlyHidden_;
    public ScreenInfoProto$Rect rect_;
    public String language_ = "";
    public String text_ = "";
    public Internal.ProtobufList<ScreenInfoProto$TextBlock> component_ = GeneratedMessageLite.emptyProtobufList();

    static {
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$TextBlock.class, DEFAULT_INSTANCE);
    }

    // Static accessors to the private mutators, called from outside this class.
    public static void access$2800(ScreenInfoProto$TextBlock block) {
        block.clearLanguage();
    }

    public static void access$2900(ScreenInfoProto$TextBlock block, ByteString bytes) {
        block.setLanguageBytes(bytes);
    }

    public static void access$3100(ScreenInfoProto$TextBlock block) {
        block.clearText();
    }

    public static void access$3200(ScreenInfoProto$TextBlock block, ByteString bytes) {
        block.setTextBytes(bytes);
    }

    public static void access$3400(ScreenInfoProto$TextBlock block, ScreenInfoProto$Rect rect) {
        block.mergeRect(rect);
    }

    public static void access$3500(ScreenInfoProto$TextBlock block) {
        block.clearRect();
    }

    public static void access$3800(ScreenInfoProto$TextBlock block, int index, ScreenInfoProto$TextBlock component) {
        block.addComponent(index, component);
    }

    public static void access$3900(ScreenInfoProto$TextBlock block, Iterable iterable) {
        block.addAllComponent(iterable);
    }

    public static void access$4000(ScreenInfoProto$TextBlock block) {
        block.clearComponent();
    }

    public static void access$4100(ScreenInfoProto$TextBlock block, int index) {
        block.removeComponent(index);
    }

    public static void access$4300(ScreenInfoProto$TextBlock block) {
        block.clearHidden();
    }

    public static void access$4500(ScreenInfoProto$TextBlock block) {
        block.clearPermanentlyHidden();
    }

    public static void access$4700(ScreenInfoProto$TextBlock block) {
        block.clearMarked();
    }

    public static void access$4800(ScreenInfoProto$TextBlock block, float confidence) {
        block.setConfidence(confidence);
    }

    public static void access$4900(ScreenInfoProto$TextBlock block) {
        block.clearConfidence();
    }

    public static void access$5000(ScreenInfoProto$TextBlock block, boolean hasConfidence) {
        block.setHasConfidence(hasConfidence);
    }

    public static void access$5100(ScreenInfoProto$TextBlock block) {
        block.clearHasConfidence();
    }

    public static void access$5300(ScreenInfoProto$TextBlock block) {
        block.clearOffsetStartInTextView();
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$TextBlock, ScreenInfoProto$TextBlock.Builder> implements TextBlockOrBuilder {
        public Builder(ScreenInfoProtoBuilderTag tag) {
            super(ScreenInfoProto$TextBlock.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(ScreenInfoProto$TextBlock.DEFAULT_INSTANCE);
        }

        public Builder addComponent(Builder builder) {
            copyOnWrite();
            ((ScreenInfoProto$TextBlock) this.instance).addComponent(builder.build());
            return this;
        }

        public Builder setRect(ScreenInfoProto$Rect screenInfoProto$Rect) {
            copyOnWrite();
            ((ScreenInfoProto$TextBlock) this.instance).setRect(screenInfoProto$Rect);
            return this;
        }

        public Builder setText(String str) {
            copyOnWrite();
            ((ScreenInfoProto$TextBlock) this.instance).setText(str);
            return this;
        }

        public Builder addComponent(int i, ScreenInfoProto$TextBlock screenInfoProto$TextBlock) {
            copyOnWrite();
            instance.addComponent(i, screenInfoProto$TextBlock);
            return this;
        }

        public Builder addComponent(ScreenInfoProto$TextBlock screenInfoProto$TextBlock) {
            copyOnWrite();
            instance.addComponent(screenInfoProto$TextBlock);
            return this;
        }

        public ScreenInfoProto$TextBlock getComponent(int i) {
            return instance.getComponent(i);
        }

        public int getComponentCount() {
            return instance.getComponentCount();
        }

        public ScreenInfoProto$Rect getRect() {
            return instance.getRect();
        }

        public Builder setComponent(int i, ScreenInfoProto$TextBlock screenInfoProto$TextBlock) {
            copyOnWrite();
            instance.setComponent(i, screenInfoProto$TextBlock);
            return this;
        }

        public Builder setLanguage(String str) {
            copyOnWrite();
            instance.setLanguage(str);
            return this;
        }

        public Builder setOffsetStartInTextView(int value) {
            copyOnWrite();
            instance.setOffsetStartInTextView(value);
            return this;
        }

        public Builder setPermanentlyHidden(boolean value) {
            copyOnWrite();
            instance.setPermanentlyHidden(value);
            return this;
        }
    }

    private void addComponent(int i, ScreenInfoProto$TextBlock screenInfoProto$TextBlock) {
        screenInfoProto$TextBlock.getClass();
        ensureComponentIsMutable();
        this.component_.add(i, screenInfoProto$TextBlock);
    }

    private void clearHidden() {
        this.hidden_ = false;
    }

    private void clearMarked() {
        this.marked_ = false;
    }

    private void clearRect() {
        this.rect_ = null;
    }

    private void ensureComponentIsMutable() {
        if (this.component_.isModifiable()) {
            return;
        }
        this.component_ = GeneratedMessageLite.mutableCopy(this.component_);
    }

    public static ScreenInfoProto$TextBlock getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Parser<ScreenInfoProto$TextBlock> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void removeComponent(int i) {
        ensureComponentIsMutable();
        this.component_.remove(i);
    }

    private void setLanguageBytes(ByteString bytes) {
        checkByteStringIsUtf8(bytes);
        this.language_ = bytes.toStringUtf8();
    }

    private void setTextBytes(ByteString bytes) {
        checkByteStringIsUtf8(bytes);
        this.text_ = bytes.toStringUtf8();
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
                Object[] objects = {"language_", "text_", "rect_", "component_", ScreenInfoProto$TextBlock.class, "hidden_", "marked_", "confidence_", "hasConfidence_", "offsetStartInTextView_", "permanentlyHidden_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\n\0\0\u0001\n\n\0\u0001\0\u0001\u0208\u0002\u0208\u0003\t\u0004\u001b\u0005\u0007\u0006\u0007\u0007\u0001\b\u0007\t\u000b\n\u0007", objects);
            case 3:
                return new ScreenInfoProto$TextBlock();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<ScreenInfoProto$TextBlock> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$TextBlock.class) {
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

    public ScreenInfoProto$TextBlock getComponent(int i) {
        return this.component_.get(i);
    }

    public int getComponentCount() {
        return this.component_.size();
    }

    public List<ScreenInfoProto$TextBlock> getComponentList() {
        return this.component_;
    }

    public TextBlockOrBuilder getComponentOrBuilder(int i) {
        return this.component_.get(i);
    }

    public List<? extends TextBlockOrBuilder> getComponentOrBuilderList() {
        return this.component_;
    }

    public float getConfidence() {
        return this.confidence_;
    }

    public boolean getHasConfidence() {
        return this.hasConfidence_;
    }

    public boolean getHidden() {
        return this.hidden_;
    }

    public String getLanguage() {
        return this.language_;
    }

    public ByteString getLanguageBytes() {
        return ByteString.copyFromUtf8(this.language_);
    }

    public boolean getMarked() {
        return this.marked_;
    }

    public int getOffsetStartInTextView() {
        return this.offsetStartInTextView_;
    }

    public boolean getPermanentlyHidden() {
        return this.permanentlyHidden_;
    }

    public ScreenInfoProto$Rect getRect() {
        ScreenInfoProto$Rect screenInfoProto$Rect = this.rect_;
        return screenInfoProto$Rect == null ? ScreenInfoProto$Rect.getDefaultInstance() : screenInfoProto$Rect;
    }

    public String getText() {
        return this.text_;
    }

    public ByteString getTextBytes() {
        return ByteString.copyFromUtf8(this.text_);
    }

    public boolean hasRect() {
        return this.rect_ != null;
    }

    private void addAllComponent(Iterable<? extends ScreenInfoProto$TextBlock> iterable) {
        ensureComponentIsMutable();
        addAll(iterable, this.component_);
    }

    final void addComponent(ScreenInfoProto$TextBlock screenInfoProto$TextBlock) {
        screenInfoProto$TextBlock.getClass();
        ensureComponentIsMutable();
        this.component_.add(screenInfoProto$TextBlock);
    }

    private void clearComponent() {
        this.component_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void clearConfidence() {
        this.confidence_ = 0.0f;
    }

    private void clearHasConfidence() {
        this.hasConfidence_ = false;
    }

    private void clearLanguage() {
        this.language_ = getDefaultInstance().getLanguage();
    }

    private void clearOffsetStartInTextView() {
        this.offsetStartInTextView_ = 0;
    }

    private void clearPermanentlyHidden() {
        this.permanentlyHidden_ = false;
    }

    private void clearText() {
        this.text_ = getDefaultInstance().getText();
    }

    public static Builder newBuilder(ScreenInfoProto$TextBlock screenInfoProto$TextBlock) {
        return DEFAULT_INSTANCE.createBuilder(screenInfoProto$TextBlock);
    }

    public static ScreenInfoProto$TextBlock parseDelimitedFrom(InputStream inputStream) throws IOException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public final void setComponent(int i, ScreenInfoProto$TextBlock screenInfoProto$TextBlock) {
        screenInfoProto$TextBlock.getClass();
        ensureComponentIsMutable();
        this.component_.set(i, screenInfoProto$TextBlock);
    }

    private void setConfidence(float value) {
        this.confidence_ = value;
    }

    private void setHasConfidence(boolean value) {
        this.hasConfidence_ = value;
    }

    public final void setLanguage(String str) {
        str.getClass();
        this.language_ = str;
    }

    public final void setOffsetStartInTextView(int value) {
        this.offsetStartInTextView_ = value;
    }

    public final void setPermanentlyHidden(boolean value) {
        this.permanentlyHidden_ = value;
    }

    public final void setRect(ScreenInfoProto$Rect screenInfoProto$Rect) {
        screenInfoProto$Rect.getClass();
        this.rect_ = screenInfoProto$Rect;
    }

    public final void setText(String str) {
        str.getClass();
        this.text_ = str;
    }

    final void setHidden(boolean value) {
        this.hidden_ = value;
    }

    final void setMarked(boolean value) {
        this.marked_ = value;
    }

    public static ScreenInfoProto$TextBlock parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, registry);
    }

    public static ScreenInfoProto$TextBlock parseFrom(ByteString bytes) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static ScreenInfoProto$TextBlock parseFrom(ByteString bytes, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, registry);
    }

    // Merges into the current rect, or replaces it when unset or the default one.
    private void mergeRect(ScreenInfoProto$Rect screenInfoProto$Rect) {
        screenInfoProto$Rect.getClass();
        ScreenInfoProto$Rect current = this.rect_;
        if (current != null && current != ScreenInfoProto$Rect.getDefaultInstance()) {
            ScreenInfoProto$Rect.Builder builder = ScreenInfoProto$Rect.newBuilder(this.rect_);
            builder.mergeFrom(screenInfoProto$Rect);
            screenInfoProto$Rect = builder.buildPartial();
        }
        this.rect_ = screenInfoProto$Rect;
    }

    public static ScreenInfoProto$TextBlock parseFrom(CodedInputStream input) throws IOException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$TextBlock parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
    }

    public static ScreenInfoProto$TextBlock parseFrom(InputStream inputStream) throws IOException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$TextBlock parseFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, registry);
    }

    public static ScreenInfoProto$TextBlock parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$TextBlock parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
    }

    public static ScreenInfoProto$TextBlock parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$TextBlock parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$TextBlock) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, registry);
    }
}
