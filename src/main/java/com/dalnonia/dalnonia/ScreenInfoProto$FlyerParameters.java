package com.dalnonia.dalnonia;

import app.overlay.ScreenInfoProtoBuilderTag;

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

public final class ScreenInfoProto$FlyerParameters extends GeneratedMessageLite<ScreenInfoProto$FlyerParameters, ScreenInfoProto$FlyerParameters.Builder> implements MessageLiteOrBuilder {
    public static final int BACKGROUND_COLORS_FIELD_NUMBER = 16;
    public static final int BACKGROUND_COLOR_FIELD_NUMBER = 12;
    public static final int BORDER_COLOR_FIELD_NUMBER = 13;
    public static final int COLORS_FIELD_NUMBER = 11;
    public static final int LOGO_POS_ANGLE_FIELD_NUMBER = 18;
    public static final int LOGO_RATIO_TO_WIDTH_FIELD_NUMBER = 20;
    public static final int LOGO_SHAPE_FIELD_NUMBER = 19;
    public static final int LOGO_SIZE_DEPRECATED_FIELD_NUMBER = 17;
    public static final int NUMBER_OF_COLUMNS_FIELD_NUMBER = 15;
    public static volatile Parser<ScreenInfoProto$FlyerParameters> PARSER = null;
    public static final int TEXT_SIZES_FIELD_NUMBER = 14;
    public static final int TITLES_FIELD_NUMBER = 10;
    public static final int VERSION_FIELD_NUMBER = 21;
    public static final ScreenInfoProto$FlyerParameters DEFAULT_INSTANCE = new ScreenInfoProto$FlyerParameters();
    public int backgroundColor_;
    public int backgroundColorsMemoizedSerializedSize;
    public Internal.IntList backgroundColors_;
    public int borderColor_;
    public int colorsMemoizedSerializedSize;
    public Internal.IntList colors_;
    public int logoPosAngle_;
    public float logoRatioToWidth_;
    public int logoShape_;
    public int logoSizeDEPRECATED_;
    public int numberOfColumns_;
    public int textSizesMemoizedSerializedSize;
    public Internal.FloatList textSizes_;
    public Internal.ProtobufList<String> titles_;
    public int version_;

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$FlyerParameters, ScreenInfoProto$FlyerParameters.Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(ScreenInfoProto$FlyerParameters.DEFAULT_INSTANCE);
        }

        public Builder(ScreenInfoProtoBuilderTag tag) {
            this();
        }

        public Builder addBackgroundColors(int value) {
            copyOnWrite();
            instance.addBackgroundColors(value);
            return this;
        }

        public Builder addColors(int value) {
            copyOnWrite();
            instance.addColors(value);
            return this;
        }

        public Builder addTextSizes(float value) {
            copyOnWrite();
            instance.addTextSizes(value);
            return this;
        }

        public Builder addTitles(String value) {
            copyOnWrite();
            instance.addTitles(value);
            return this;
        }

        public Builder setBackgroundColor(int value) {
            copyOnWrite();
            instance.setBackgroundColor(value);
            return this;
        }

        public Builder setLogoPosAngle(int value) {
            copyOnWrite();
            instance.setLogoPosAngle(value);
            return this;
        }

        public Builder setLogoRatioToWidth(float value) {
            copyOnWrite();
            instance.setLogoRatioToWidth(value);
            return this;
        }

        public Builder setLogoShape(int value) {
            copyOnWrite();
            instance.setLogoShape(value);
            return this;
        }

        public Builder setVersion(int value) {
            copyOnWrite();
            instance.setVersion(value);
            return this;
        }

        public Builder setNumberOfColumns(int value) {
            copyOnWrite();
            instance.setNumberOfColumns(value);
            return this;
        }

        public Builder setBorderColor(int value) {
            copyOnWrite();
            instance.setBorderColor(value);
            return this;
        }
    }

    public ScreenInfoProto$FlyerParameters() {
        this.colorsMemoizedSerializedSize = -1;
        this.backgroundColorsMemoizedSerializedSize = -1;
        this.textSizesMemoizedSerializedSize = -1;
        this.titles_ = GeneratedMessageLite.emptyProtobufList();
        this.colors_ = GeneratedMessageLite.emptyIntList();
        this.backgroundColors_ = GeneratedMessageLite.emptyIntList();
        this.textSizes_ = GeneratedMessageLite.emptyFloatList();
    }

    public List<String> getTitlesList() {
        return this.titles_;
    }

    public int getTitlesCount() {
        return this.titles_.size();
    }

    public String getTitles(int index) {
        return (String) this.titles_.get(index);
    }

    public ByteString getTitlesBytes(int index) {
        return ByteString.copyFromUtf8((String) this.titles_.get(index));
    }

    private void ensureTitlesIsMutable() {
        if (!this.titles_.isModifiable()) {
            this.titles_ = GeneratedMessageLite.mutableCopy(this.titles_);
        }
    }

    private void setTitles(int index, String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        ensureTitlesIsMutable();
        this.titles_.set(index, value);
    }

    final void addTitles(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        ensureTitlesIsMutable();
        this.titles_.add(value);
    }

    private void addAllTitles(Iterable<String> values) {
        ensureTitlesIsMutable();
        AbstractMessageLite.addAll(values, this.titles_);
    }

    private void clearTitles() {
        this.titles_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void addTitlesBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        ensureTitlesIsMutable();
        this.titles_.add(value.toStringUtf8());
    }

    public List<Integer> getColorsList() {
        return this.colors_;
    }

    public int getColorsCount() {
        return this.colors_.size();
    }

    public int getColors(int index) {
        return this.colors_.getInt(index);
    }

    private void ensureColorsIsMutable() {
        if (!this.colors_.isModifiable()) {
            this.colors_ = GeneratedMessageLite.mutableCopy(this.colors_);
        }
    }

    private void setColors(int index, int value) {
        ensureColorsIsMutable();
        this.colors_.setInt(index, value);
    }

    final void addColors(int value) {
        ensureColorsIsMutable();
        this.colors_.addInt(value);
    }

    private void addAllColors(Iterable<? extends Integer> values) {
        ensureColorsIsMutable();
        AbstractMessageLite.addAll(values, this.colors_);
    }

    private void clearColors() {
        this.colors_ = GeneratedMessageLite.emptyIntList();
    }

    public int getBackgroundColor() {
        return this.backgroundColor_;
    }

    final void setBackgroundColor(int value) {
        this.backgroundColor_ = value;
    }

    private void clearBackgroundColor() {
        this.backgroundColor_ = 0;
    }

    public int getBorderColor() {
        return this.borderColor_;
    }

    final void setBorderColor(int value) {
        this.borderColor_ = value;
    }

    private void clearBorderColor() {
        this.borderColor_ = 0;
    }

    public List<Float> getTextSizesList() {
        return this.textSizes_;
    }

    public int getTextSizesCount() {
        return this.textSizes_.size();
    }

    public float getTextSizes(int index) {
        return this.textSizes_.getFloat(index);
    }

    private void ensureTextSizesIsMutable() {
        if (!this.textSizes_.isModifiable()) {
            this.textSizes_ = GeneratedMessageLite.mutableCopy(this.textSizes_);
        }
    }

    private void setTextSizes(int index, float value) {
        ensureTextSizesIsMutable();
        this.textSizes_.setFloat(index, value);
    }

    final void addTextSizes(float value) {
        ensureTextSizesIsMutable();
        this.textSizes_.addFloat(value);
    }

    private void addAllTextSizes(Iterable<? extends Float> values) {
        ensureTextSizesIsMutable();
        AbstractMessageLite.addAll(values, this.textSizes_);
    }

    private void clearTextSizes() {
        this.textSizes_ = GeneratedMessageLite.emptyFloatList();
    }

    public int getNumberOfColumns() {
        return this.numberOfColumns_;
    }

    final void setNumberOfColumns(int value) {
        this.numberOfColumns_ = value;
    }

    private void clearNumberOfColumns() {
        this.numberOfColumns_ = 0;
    }

    public List<Integer> getBackgroundColorsList() {
        return this.backgroundColors_;
    }

    public int getBackgroundColorsCount() {
        return this.backgroundColors_.size();
    }

    public int getBackgroundColors(int index) {
        return this.backgroundColors_.getInt(index);
    }

    private void ensureBackgroundColorsIsMutable() {
        if (!this.backgroundColors_.isModifiable()) {
            this.backgroundColors_ = GeneratedMessageLite.mutableCopy(this.backgroundColors_);
        }
    }

    private void setBackgroundColors(int index, int value) {
        ensureBackgroundColorsIsMutable();
        this.backgroundColors_.setInt(index, value);
    }

    final void addBackgroundColors(int value) {
        ensureBackgroundColorsIsMutable();
        this.backgroundColors_.addInt(value);
    }

    private void addAllBackgroundColors(Iterable<? extends Integer> values) {
        ensureBackgroundColorsIsMutable();
        AbstractMessageLite.addAll(values, this.backgroundColors_);
    }

    private void clearBackgroundColors() {
        this.backgroundColors_ = GeneratedMessageLite.emptyIntList();
    }

    public int getLogoSizeDEPRECATED() {
        return this.logoSizeDEPRECATED_;
    }

    private void setLogoSizeDEPRECATED(int value) {
        this.logoSizeDEPRECATED_ = value;
    }

    private void clearLogoSizeDEPRECATED() {
        this.logoSizeDEPRECATED_ = 0;
    }

    public int getLogoPosAngle() {
        return this.logoPosAngle_;
    }

    final void setLogoPosAngle(int value) {
        this.logoPosAngle_ = value;
    }

    private void clearLogoPosAngle() {
        this.logoPosAngle_ = 0;
    }

    public int getLogoShape() {
        return this.logoShape_;
    }

    final void setLogoShape(int value) {
        this.logoShape_ = value;
    }

    private void clearLogoShape() {
        this.logoShape_ = 0;
    }

    public float getLogoRatioToWidth() {
        return this.logoRatioToWidth_;
    }

    final void setLogoRatioToWidth(float value) {
        this.logoRatioToWidth_ = value;
    }

    private void clearLogoRatioToWidth() {
        this.logoRatioToWidth_ = 0.0f;
    }

    public int getVersion() {
        return this.version_;
    }

    final void setVersion(int value) {
        this.version_ = value;
    }

    private void clearVersion() {
        this.version_ = 0;
    }

    public static ScreenInfoProto$FlyerParameters parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FlyerParameters) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$FlyerParameters parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FlyerParameters) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$FlyerParameters parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FlyerParameters) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$FlyerParameters parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FlyerParameters) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$FlyerParameters parseFrom(InputStream input) throws IOException {
        return (ScreenInfoProto$FlyerParameters) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$FlyerParameters parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (ScreenInfoProto$FlyerParameters) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$FlyerParameters parseDelimitedFrom(InputStream input) throws IOException {
        return (ScreenInfoProto$FlyerParameters) parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$FlyerParameters parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (ScreenInfoProto$FlyerParameters) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$FlyerParameters parseFrom(CodedInputStream input) throws IOException {
        return (ScreenInfoProto$FlyerParameters) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$FlyerParameters parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (ScreenInfoProto$FlyerParameters) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$FlyerParameters parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FlyerParameters) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$FlyerParameters parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (ScreenInfoProto$FlyerParameters) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$FlyerParameters prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static ScreenInfoProto$FlyerParameters getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ScreenInfoProto$FlyerParameters> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    // Dispatches on the ordinal of the requested GeneratedMessageLite operation.
    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        Parser parser;
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objects = {"titles_", "colors_", "backgroundColor_", "borderColor_", "textSizes_",
                        "numberOfColumns_", "backgroundColors_", "logoSizeDEPRECATED_", "logoPosAngle_",
                        "logoShape_", "logoRatioToWidth_", "version_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\0\f\0\0\n\u0015\f\0\u0004\0\n\u021a\u000b+\f\u000b\r\u000b\u000e$\u000f\u000b\u0010+\u0011\u000b\u0012\u000b\u0013\u000b\u0014\u0001\u0015\u000b",
                        objects);
            case 3:
                return new ScreenInfoProto$FlyerParameters();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$FlyerParameters.class) {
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

    static {
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$FlyerParameters.class, DEFAULT_INSTANCE);
    }
}
