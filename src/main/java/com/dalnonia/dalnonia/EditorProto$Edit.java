package com.dalnonia.dalnonia;

import app.overlay.EditorProtoBuilderTag;
import app.overlay.PencilType;
import app.overlay.EditOrBuilder;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class EditorProto$Edit extends GeneratedMessageLite<EditorProto$Edit, EditorProto$Edit.Builder> implements EditOrBuilder {
    public static final int EDIT_TYPE_FIELD_NUMBER = 32;
    public static final int FILL_COLOR_FIELD_NUMBER = 36;
    public static final int NO_SMOOTH_LINES_FIELD_NUMBER = 37;
    public static volatile Parser<EditorProto$Edit> PARSER = null;
    public static final int PENCIL_TYPE_FIELD_NUMBER = 35;
    public static final int POINT_X_FIELD_NUMBER = 1;
    public static final int POINT_Y_FIELD_NUMBER = 2;
    public static final int STROKE_COLOR_FIELD_NUMBER = 33;
    public static final int STROKE_WIDTH_FIELD_NUMBER = 34;
    public static final int TEXT_FIELD_NUMBER = 38;
    public static final int TEXT_MATRIX_FIELD_NUMBER = 41;
    public static final int TEXT_X_FIELD_NUMBER = 39;
    public static final int TEXT_Y_FIELD_NUMBER = 40;
    public int editType_;
    public int pointXMemoizedSerializedSize = -1;
    public Internal.FloatList pointX_ = GeneratedMessageLite.emptyFloatList();
    public int pointYMemoizedSerializedSize = -1;
    public Internal.FloatList pointY_ = GeneratedMessageLite.emptyFloatList();
    public int strokeColor_;
    public float strokeWidth_;
    public int pencilType_;
    public int fillColor_;
    public boolean noSmoothLines_;
    public String text_ = "";
    public float textX_;
    public float textY_;
    public int textMatrixMemoizedSerializedSize = -1;
    public Internal.FloatList textMatrix_ = GeneratedMessageLite.emptyFloatList();
    public static final EditorProto$Edit DEFAULT_INSTANCE = new EditorProto$Edit();

    static {
        GeneratedMessageLite.registerDefaultInstance(EditorProto$Edit.class, DEFAULT_INSTANCE);
    }

    public int getPointXCount() {
        return this.pointX_.size();
    }

    public float getPointX(int index) {
        return this.pointX_.getFloat(index);
    }

    private void ensurePointXIsMutable() {
        if (!this.pointX_.isModifiable()) {
            this.pointX_ = GeneratedMessageLite.mutableCopy(this.pointX_);
        }
    }

    private void setPointX(int index, float value) {
        ensurePointXIsMutable();
        this.pointX_.setFloat(index, value);
    }

    public final void addPointX(float value) {
        ensurePointXIsMutable();
        this.pointX_.addFloat(value);
    }

    private void addAllPointX(Iterable<? extends Float> values) {
        ensurePointXIsMutable();
        AbstractMessageLite.addAll(values, this.pointX_);
    }

    private void clearPointX() {
        this.pointX_ = GeneratedMessageLite.emptyFloatList();
    }

    public int getPointYCount() {
        return this.pointY_.size();
    }

    public float getPointY(int index) {
        return this.pointY_.getFloat(index);
    }

    private void ensurePointYIsMutable() {
        if (!this.pointY_.isModifiable()) {
            this.pointY_ = GeneratedMessageLite.mutableCopy(this.pointY_);
        }
    }

    private void setPointY(int index, float value) {
        ensurePointYIsMutable();
        this.pointY_.setFloat(index, value);
    }

    public final void addPointY(float value) {
        ensurePointYIsMutable();
        this.pointY_.addFloat(value);
    }

    private void addAllPointY(Iterable<? extends Float> values) {
        ensurePointYIsMutable();
        AbstractMessageLite.addAll(values, this.pointY_);
    }

    private void clearPointY() {
        this.pointY_ = GeneratedMessageLite.emptyFloatList();
    }

    public int getEditTypeValue() {
        return this.editType_;
    }

    public EditType getEditType() {
        EditType result = EditType.forNumber(this.editType_);
        return result == null ? EditType.UNRECOGNIZED : result;
    }

    private void setEditTypeValue(int value) {
        this.editType_ = value;
    }

    public final void setEditType(EditType value) {
        this.editType_ = value.getNumber();
    }

    private void clearEditType() {
        this.editType_ = 0;
    }

    public int getStrokeColor() {
        return this.strokeColor_;
    }

    public final void setStrokeColor(int value) {
        this.strokeColor_ = value;
    }

    private void clearStrokeColor() {
        this.strokeColor_ = 0;
    }

    public float getStrokeWidth() {
        return this.strokeWidth_;
    }

    public final void setStrokeWidth(float value) {
        this.strokeWidth_ = value;
    }

    private void clearStrokeWidth() {
        this.strokeWidth_ = 0.0f;
    }

    public int getPencilTypeValue() {
        return this.pencilType_;
    }

    public PencilType getPencilType() {
        PencilType result = PencilType.forNumber(this.pencilType_);
        return result == null ? PencilType.UNRECOGNIZED : result;
    }

    private void setPencilTypeValue(int value) {
        this.pencilType_ = value;
    }

    public final void setPencilType(PencilType value) {
        this.pencilType_ = value.getNumber();
    }

    private void clearPencilType() {
        this.pencilType_ = 0;
    }

    public int getFillColor() {
        return this.fillColor_;
    }

    public final void setFillColor(int value) {
        this.fillColor_ = value;
    }

    private void clearFillColor() {
        this.fillColor_ = 0;
    }

    public boolean getNoSmoothLines() {
        return this.noSmoothLines_;
    }

    public final void setNoSmoothLines(boolean value) {
        this.noSmoothLines_ = value;
    }

    private void clearNoSmoothLines() {
        this.noSmoothLines_ = false;
    }

    public String getText() {
        return this.text_;
    }

    public ByteString getTextBytes() {
        return ByteString.copyFromUtf8(this.text_);
    }

    public final void setText(String value) {
        value.getClass();
        this.text_ = value;
    }

    private void setTextBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.text_ = value.toStringUtf8();
    }

    private void clearText() {
        this.text_ = getDefaultInstance().getText();
    }

    public float getTextX() {
        return this.textX_;
    }

    public final void setTextX(float value) {
        this.textX_ = value;
    }

    private void clearTextX() {
        this.textX_ = 0.0f;
    }

    public float getTextY() {
        return this.textY_;
    }

    public final void setTextY(float value) {
        this.textY_ = value;
    }

    private void clearTextY() {
        this.textY_ = 0.0f;
    }

    public int getTextMatrixCount() {
        return this.textMatrix_.size();
    }

    public float getTextMatrix(int index) {
        return this.textMatrix_.getFloat(index);
    }

    private void ensureTextMatrixIsMutable() {
        if (!this.textMatrix_.isModifiable()) {
            this.textMatrix_ = GeneratedMessageLite.mutableCopy(this.textMatrix_);
        }
    }

    private void setTextMatrix(int index, float value) {
        ensureTextMatrixIsMutable();
        this.textMatrix_.setFloat(index, value);
    }

    public final void addTextMatrix(float value) {
        ensureTextMatrixIsMutable();
        this.textMatrix_.addFloat(value);
    }

    private void addAllTextMatrix(Iterable<? extends Float> values) {
        ensureTextMatrixIsMutable();
        AbstractMessageLite.addAll(values, this.textMatrix_);
    }

    private void clearTextMatrix() {
        this.textMatrix_ = GeneratedMessageLite.emptyFloatList();
    }

    public List<Float> getPointXList() {
        return this.pointX_;
    }

    public List<Float> getPointYList() {
        return this.pointY_;
    }

    public List<Float> getTextMatrixList() {
        return this.textMatrix_;
    }

    public enum EditType implements Internal.EnumLite {
        EDIT_TYPE_PENCIL(0),
        EDIT_TYPE_SHAPE(1),
        EDIT_TYPE_TEXT(2),
        UNRECOGNIZED(-1);
        
        public final int number;

        EditType(int value) {
            this.number = value;
        }

        @Override
        public final int getNumber() {
            if (this != UNRECOGNIZED) {
                return this.number;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }

        public static EditType forNumber(int value) {
            if (value == 0) {
                return EDIT_TYPE_PENCIL;
            }
            if (value == 1) {
                return EDIT_TYPE_SHAPE;
            }
            if (value != 2) {
                return null;
            }
            return EDIT_TYPE_TEXT;
        }
    }

    public static EditorProto$Edit parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EditorProto$Edit parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static EditorProto$Edit parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EditorProto$Edit parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static EditorProto$Edit parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static EditorProto$Edit parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EditorProto$Edit parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static EditorProto$Edit parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EditorProto$Edit parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static EditorProto$Edit parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static EditorProto$Edit parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static EditorProto$Edit parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<EditorProto$Edit> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static EditorProto$Edit getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static EditorProto$Edit.Builder newBuilder() {
        return (EditorProto$Edit.Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static EditorProto$Edit.Builder newBuilder(EditorProto$Edit prototype) {
        return (EditorProto$Edit.Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<EditorProto$Edit, EditorProto$Edit.Builder> implements EditOrBuilder {
        // used by dynamicMethod, which passes null
        public Builder(EditorProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(EditorProto$Edit.DEFAULT_INSTANCE);
        }

        public Builder addPointX(float value) {
            copyOnWrite();
            instance.addPointX(value);
            return this;
        }

        public Builder addPointY(float value) {
            copyOnWrite();
            instance.addPointY(value);
            return this;
        }

        public Builder addTextMatrix(float value) {
            copyOnWrite();
            instance.addTextMatrix(value);
            return this;
        }

        public Builder setEditType(EditType value) {
            copyOnWrite();
            instance.setEditType(value);
            return this;
        }

        public Builder setFillColor(int value) {
            copyOnWrite();
            instance.setFillColor(value);
            return this;
        }

        public Builder setPencilType(PencilType value) {
            copyOnWrite();
            instance.setPencilType(value);
            return this;
        }

        public Builder setStrokeColor(int value) {
            copyOnWrite();
            instance.setStrokeColor(value);
            return this;
        }

        public Builder setStrokeWidth(float value) {
            copyOnWrite();
            instance.setStrokeWidth(value);
            return this;
        }

        public Builder setText(String value) {
            copyOnWrite();
            instance.setText(value);
            return this;
        }

        public Builder setTextX(float value) {
            copyOnWrite();
            instance.setTextX(value);
            return this;
        }

        public Builder setTextY(float value) {
            copyOnWrite();
            instance.setTextY(value);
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
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\f\u0000\u0000\u0001)\f\u0000\u0003\u0000\u0001$\u0002$ \f!\u000b\"\u0001#\f$\u000b%\u0007&\u0208'\u0001(\u0001)$", new Object[]{"pointX_", "pointY_", "editType_", "strokeColor_", "strokeWidth_", "pencilType_", "fillColor_", "noSmoothLines_", "text_", "textX_", "textY_", "textMatrix_"});
            case 3:
                return new EditorProto$Edit();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<EditorProto$Edit> parser = PARSER;
                if (parser == null) {
                    synchronized (EditorProto$Edit.class) {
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
