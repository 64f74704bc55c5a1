package com.dalnonia.dalnonia;

import app.overlay.HiddenSpanOrBuilder;
import app.overlay.WebElementPropertiesOrBuilder;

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

public final class ScreenInfoProto$WebElementProperties extends GeneratedMessageLite<ScreenInfoProto$WebElementProperties, ScreenInfoProto$WebElementProperties.Builder> implements WebElementPropertiesOrBuilder {
    public static final int BACKGROUND_COLOR_FIELD_NUMBER = 13;
    public static final int BORDER_COLOR_FIELD_NUMBER = 16;
    public static final ScreenInfoProto$WebElementProperties DEFAULT_INSTANCE;
    public static final int BORDER_WIDTH_FIELD_NUMBER = 15;
    public static final int BOTTOM_FIELD_NUMBER = 10;
    public static final int CAN_OBLITERATE_FIELD_NUMBER = 18;
    public static final int COLOR_FIELD_NUMBER = 12;
    public static final int FONT_FAMILY_FIELD_NUMBER = 22;
    public static final int FONT_SIZE_FIELD_NUMBER = 20;
    public static final int FONT_STYLE_FIELD_NUMBER = 23;
    public static final int FONT_WEIGHT_FIELD_NUMBER = 21;
    public static final int HIDDENSPAN_FIELD_NUMBER = 34;
    public static final int LEFT_FIELD_NUMBER = 7;
    public static final int LIST_STYLE_TYPE_FIELD_NUMBER = 17;
    public static final int NODEID_FIELD_NUMBER = 6;
    public static final int PARENT_ID_FIELD_NUMBER = 5;
    public static final int PARENT_INDEX_FIELD_NUMBER = 4;
    public static volatile Parser<ScreenInfoProto$WebElementProperties> PARSER = null;
    public static final int RIGHT_FIELD_NUMBER = 9;
    public static final int SRC_FIELD_NUMBER = 11;
    public static final int SRC_PAYLOAD_FIELD_NUMBER = 28;
    public static final int SVG_STRING_FIELD_NUMBER = 29;
    public static final int TAG_NAME_FIELD_NUMBER = 1;
    public static final int TEXT_ALIGN_FIELD_NUMBER = 26;
    public static final int TEXT_ELEVATION_FIELD_NUMBER = 25;
    public static final int TEXT_FIELD_NUMBER = 3;
    public static final int TEXT_TRANSFORM_FIELD_NUMBER = 24;
    public static final int TOP_FIELD_NUMBER = 8;
    public static final int TYPE_FIELD_NUMBER = 2;
    public static final int VISIBLE_FIELD_NUMBER = 27;
    public int backgroundColor_;
    public int borderColor_;
    public float borderWidth_;
    public float bottom_;
    public boolean canObliterate_;
    public int color_;
    public float fontSize_;
    public int fontStyle_;
    public int fontWeight_;
    public float left_;
    public int listStyleType_;
    public int nodeId_;
    public int parentId_;
    public int parentIndex_;
    public float right_;
    public int textAlign_;
    public int textElevation_;
    public int textTransform_;
    public float top_;
    public int type_;
    public boolean visible_;
    public String tagName_ = "";
    public String text_ = "";
    public String src_ = "";
    public ByteString srcPayload_ = ByteString.EMPTY;
    public String svgString_ = "";
    public String fontFamily_ = "";
    public String textDecoration_ = "";
    public Internal.ProtobufList<ScreenInfoProto$HiddenSpan> hiddenSpan_ = GeneratedMessageLite.emptyProtobufList();

    public enum FontStyle implements Internal.EnumLite {
        FONT_STYLE_NONE(0),
        FONT_STYLE_ITALIC(1),
        FONT_STYLE_BOLD(2),
        UNRECOGNIZED(-1);

        public final int value;

        FontStyle(int value) {
            this.value = value;
        }

        @Override
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return this.value;
        }

        public static FontStyle forNumber(int value) {
            if (value != 0) {
                if (value != 1) {
                    if (value != 2) {
                        return null;
                    }
                    return FONT_STYLE_BOLD;
                } else {
                    return FONT_STYLE_ITALIC;
                }
            } else {
                return FONT_STYLE_NONE;
            }
        }
    }

    public enum FontWeight implements Internal.EnumLite {
        FONT_WEIGHT_NONE(0),
        FONT_WEIGHT_BOLD(1),
        UNRECOGNIZED(-1);

        public final int value;

        FontWeight(int value) {
            this.value = value;
        }

        @Override
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return this.value;
        }
    }

    public enum ListStyleType implements Internal.EnumLite {
        LIST_STYLE_NONE(0),
        LIST_STYLE_DISC(1),
        LIST_STYLE_SQUARE(2),
        LIST_STYLE_DECIMAL(3),
        UNRECOGNIZED(-1);

        public final int value;

        ListStyleType(int value) {
            this.value = value;
        }

        @Override
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return this.value;
        }

        public static ListStyleType forNumber(int value) {
            if (value != 0) {
                if (value != 1) {
                    if (value != 2) {
                        if (value != 3) {
                            return null;
                        }
                        return LIST_STYLE_DECIMAL;
                    }
                    return LIST_STYLE_SQUARE;
                }
                return LIST_STYLE_DISC;
            }
            return LIST_STYLE_NONE;
        }
    }

    public enum TextAlign implements Internal.EnumLite {
        TEXT_ALIGN_NONE(0),
        TEXT_ALIGN_CENTER(1),
        TEXT_ALIGN_LEFT(2),
        TEXT_ALIGN_RIGHT(3),
        UNRECOGNIZED(-1);

        public final int value;

        TextAlign(int value) {
            this.value = value;
        }

        @Override
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return this.value;
        }

        public static TextAlign forNumber(int value) {
            if (value != 0) {
                if (value != 1) {
                    if (value != 2) {
                        if (value != 3) {
                            return null;
                        }
                        return TEXT_ALIGN_RIGHT;
                    }
                    return TEXT_ALIGN_LEFT;
                }
                return TEXT_ALIGN_CENTER;
            }
            return TEXT_ALIGN_NONE;
        }
    }

    public enum TextElevation implements Internal.EnumLite {
        TEXT_ELEVATION_NONE(0),
        TEXT_ELEVATION_SUPERSCRIPT(1),
        TEXT_ELEVATION_SUBSCRIPT(2),
        UNRECOGNIZED(-1);

        public final int value;

        TextElevation(int value) {
            this.value = value;
        }

        @Override
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return this.value;
        }

        public static TextElevation forNumber(int value) {
            if (value != 0) {
                if (value != 1) {
                    if (value != 2) {
                        return null;
                    }
                    return TEXT_ELEVATION_SUBSCRIPT;
                }
                return TEXT_ELEVATION_SUPERSCRIPT;
            }
            return TEXT_ELEVATION_NONE;
        }
    }

    public enum TextTransform implements Internal.EnumLite {
        TEXT_TRANSFORM_NONE(0),
        TEXT_TRANSFORM_STRONG(1),
        TEXT_TRANSFORM_UPPERCASE(2),
        TEXT_TRANSFORM_LOWERCASE(3),
        TEXT_TRANSFORM_CAPITALIZE(4),
        UNRECOGNIZED(-1);

        public final int value;

        TextTransform(int value) {
            this.value = value;
        }

        @Override
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return this.value;
        }

        public static TextTransform forNumber(int value) {
            if (value != 0) {
                if (value != 1) {
                    if (value != 2) {
                        if (value != 3) {
                            if (value != 4) {
                                return null;
                            }
                            return TEXT_TRANSFORM_CAPITALIZE;
                        }
                        return TEXT_TRANSFORM_LOWERCASE;
                    }
                    return TEXT_TRANSFORM_UPPERCASE;
                }
                return TEXT_TRANSFORM_STRONG;
            }
            return TEXT_TRANSFORM_NONE;
        }
    }

    public String getTagName() {
        return this.tagName_;
    }

    public ByteString getTagNameBytes() {
        return ByteString.copyFromUtf8(this.tagName_);
    }

    public final void setTagName(String value) {
        value.getClass();
        this.tagName_ = value;
    }

    private void setTagNameBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.tagName_ = value.toStringUtf8();
    }

    private void clearTagName() {
        this.tagName_ = getDefaultInstance().getTagName();
    }

    public int getType() {
        return this.type_;
    }

    public final void setType(int value) {
        this.type_ = value;
    }

    private void clearType() {
        this.type_ = 0;
    }

    public String getText() {
        return this.text_;
    }

    public ByteString getTextBytes() {
        return ByteString.copyFromUtf8(this.text_);
    }

    private void setText(String value) {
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

    public int getParentIndex() {
        return this.parentIndex_;
    }

    private void setParentIndex(int value) {
        this.parentIndex_ = value;
    }

    private void clearParentIndex() {
        this.parentIndex_ = 0;
    }

    public int getParentId() {
        return this.parentId_;
    }

    private void setParentId(int value) {
        this.parentId_ = value;
    }

    private void clearParentId() {
        this.parentId_ = 0;
    }

    public int getNodeId() {
        return this.nodeId_;
    }

    public final void setNodeId(int value) {
        this.nodeId_ = value;
    }

    private void clearNodeId() {
        this.nodeId_ = 0;
    }

    public float getLeft() {
        return this.left_;
    }

    private void setLeft(float value) {
        this.left_ = value;
    }

    private void clearLeft() {
        this.left_ = 0.0f;
    }

    public float getTop() {
        return this.top_;
    }

    private void setTop(float value) {
        this.top_ = value;
    }

    private void clearTop() {
        this.top_ = 0.0f;
    }

    public float getRight() {
        return this.right_;
    }

    private void setRight(float value) {
        this.right_ = value;
    }

    private void clearRight() {
        this.right_ = 0.0f;
    }

    public float getBottom() {
        return this.bottom_;
    }

    private void setBottom(float value) {
        this.bottom_ = value;
    }

    private void clearBottom() {
        this.bottom_ = 0.0f;
    }

    public String getSrc() {
        return this.src_;
    }

    public ByteString getSrcBytes() {
        return ByteString.copyFromUtf8(this.src_);
    }

    public final void setSrc(String value) {
        value.getClass();
        this.src_ = value;
    }

    private void setSrcBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.src_ = value.toStringUtf8();
    }

    private void clearSrc() {
        this.src_ = getDefaultInstance().getSrc();
    }

    public int getColor() {
        return this.color_;
    }

    public final void setColor(int value) {
        this.color_ = value;
    }

    private void clearColor() {
        this.color_ = 0;
    }

    public int getBackgroundColor() {
        return this.backgroundColor_;
    }

    public final void setBackgroundColor(int value) {
        this.backgroundColor_ = value;
    }

    private void clearBackgroundColor() {
        this.backgroundColor_ = 0;
    }

    public float getBorderWidth() {
        return this.borderWidth_;
    }

    private void setBorderWidth(float value) {
        this.borderWidth_ = value;
    }

    private void clearBorderWidth() {
        this.borderWidth_ = 0.0f;
    }

    public int getBorderColor() {
        return this.borderColor_;
    }

    private void setBorderColor(int value) {
        this.borderColor_ = value;
    }

    private void clearBorderColor() {
        this.borderColor_ = 0;
    }

    public int getListStyleTypeValue() {
        return this.listStyleType_;
    }

    public ListStyleType getListStyleType() {
        ListStyleType result = ListStyleType.forNumber(this.listStyleType_);
        return result == null ? ListStyleType.UNRECOGNIZED : result;
    }

    private void setListStyleTypeValue(int value) {
        this.listStyleType_ = value;
    }

    public final void setListStyleType(ListStyleType value) {
        this.listStyleType_ = value.getNumber();
    }

    private void clearListStyleType() {
        this.listStyleType_ = 0;
    }

    public boolean getCanObliterate() {
        return this.canObliterate_;
    }

    private void setCanObliterate(boolean value) {
        this.canObliterate_ = value;
    }

    private void clearCanObliterate() {
        this.canObliterate_ = false;
    }

    public float getFontSize() {
        return this.fontSize_;
    }

    public final void setFontSize(float value) {
        this.fontSize_ = value;
    }

    private void clearFontSize() {
        this.fontSize_ = 0.0f;
    }

    public int getFontWeightValue() {
        return this.fontWeight_;
    }

    public FontWeight getFontWeight() {
        FontWeight result;
        switch (this.fontWeight_) {
            case 0:
                result = FontWeight.FONT_WEIGHT_NONE;
                break;
            case 1:
                result = FontWeight.FONT_WEIGHT_BOLD;
                break;
            default:
                result = null;
                break;
        }
        return result == null ? FontWeight.UNRECOGNIZED : result;
    }

    private void setFontWeightValue(int value) {
        this.fontWeight_ = value;
    }

    public final void setFontWeight(FontWeight value) {
        this.fontWeight_ = value.getNumber();
    }

    private void clearFontWeight() {
        this.fontWeight_ = 0;
    }

    public String getTextDecoration() {
        return this.textDecoration_;
    }

    private void setTextDecoration(String value) {
        value.getClass();
        this.textDecoration_ = value;
    }

    public String getFontFamily() {
        return this.fontFamily_;
    }

    public ByteString getFontFamilyBytes() {
        return ByteString.copyFromUtf8(this.fontFamily_);
    }

    private void setFontFamily(String value) {
        value.getClass();
        this.fontFamily_ = value;
    }

    private void setFontFamilyBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.fontFamily_ = value.toStringUtf8();
    }

    private void clearFontFamily() {
        this.fontFamily_ = getDefaultInstance().getFontFamily();
    }

    public int getFontStyleValue() {
        return this.fontStyle_;
    }

    public FontStyle getFontStyle() {
        FontStyle result = FontStyle.forNumber(this.fontStyle_);
        return result == null ? FontStyle.UNRECOGNIZED : result;
    }

    private void setFontStyleValue(int value) {
        this.fontStyle_ = value;
    }

    public final void setFontStyle(FontStyle value) {
        this.fontStyle_ = value.getNumber();
    }

    private void clearFontStyle() {
        this.fontStyle_ = 0;
    }

    public int getTextTransformValue() {
        return this.textTransform_;
    }

    public TextTransform getTextTransform() {
        TextTransform result = TextTransform.forNumber(this.textTransform_);
        return result == null ? TextTransform.UNRECOGNIZED : result;
    }

    private void setTextTransformValue(int value) {
        this.textTransform_ = value;
    }

    public final void setTextTransform(TextTransform value) {
        this.textTransform_ = value.getNumber();
    }

    private void clearTextTransform() {
        this.textTransform_ = 0;
    }

    public int getTextElevationValue() {
        return this.textElevation_;
    }

    public TextElevation getTextElevation() {
        TextElevation result = TextElevation.forNumber(this.textElevation_);
        return result == null ? TextElevation.UNRECOGNIZED : result;
    }

    private void setTextElevationValue(int value) {
        this.textElevation_ = value;
    }

    public final void setTextElevation(TextElevation value) {
        this.textElevation_ = value.getNumber();
    }

    private void clearTextElevation() {
        this.textElevation_ = 0;
    }

    public int getTextAlignValue() {
        return this.textAlign_;
    }

    public TextAlign getTextAlign() {
        TextAlign result = TextAlign.forNumber(this.textAlign_);
        return result == null ? TextAlign.UNRECOGNIZED : result;
    }

    private void setTextAlignValue(int value) {
        this.textAlign_ = value;
    }

    public final void setTextAlign(TextAlign value) {
        this.textAlign_ = value.getNumber();
    }

    private void clearTextAlign() {
        this.textAlign_ = 0;
    }

    public boolean getVisible() {
        return this.visible_;
    }

    private void setVisible(boolean value) {
        this.visible_ = value;
    }

    private void clearVisible() {
        this.visible_ = false;
    }

    public ByteString getSrcPayload() {
        return this.srcPayload_;
    }

    public final void setSrcPayload(ByteString value) {
        value.getClass();
        this.srcPayload_ = value;
    }

    private void clearSrcPayload() {
        this.srcPayload_ = getDefaultInstance().getSrcPayload();
    }

    public String getSvgString() {
        return this.svgString_;
    }

    public ByteString getSvgStringBytes() {
        return ByteString.copyFromUtf8(this.svgString_);
    }

    public final void setSvgString(String value) {
        value.getClass();
        this.svgString_ = value;
    }

    private void setSvgStringBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.svgString_ = value.toStringUtf8();
    }

    private void clearSvgString() {
        this.svgString_ = getDefaultInstance().getSvgString();
    }

    public List<ScreenInfoProto$HiddenSpan> getHiddenSpanList() {
        return this.hiddenSpan_;
    }

    public List<? extends HiddenSpanOrBuilder> getHiddenSpanOrBuilderList() {
        return this.hiddenSpan_;
    }

    public int getHiddenSpanCount() {
        return this.hiddenSpan_.size();
    }

    public ScreenInfoProto$HiddenSpan getHiddenSpan(int index) {
        return this.hiddenSpan_.get(index);
    }

    public HiddenSpanOrBuilder getHiddenSpanOrBuilder(int index) {
        return this.hiddenSpan_.get(index);
    }

    private void ensureHiddenSpanIsMutable() {
        if (!this.hiddenSpan_.isModifiable()) {
            this.hiddenSpan_ = GeneratedMessageLite.mutableCopy(this.hiddenSpan_);
        }
    }

    private void setHiddenSpan(int index, ScreenInfoProto$HiddenSpan value) {
        value.getClass();
        ensureHiddenSpanIsMutable();
        this.hiddenSpan_.set(index, value);
    }

    public final void addHiddenSpan(ScreenInfoProto$HiddenSpan value) {
        value.getClass();
        ensureHiddenSpanIsMutable();
        this.hiddenSpan_.add(value);
    }

    private void addHiddenSpan(int index, ScreenInfoProto$HiddenSpan value) {
        value.getClass();
        ensureHiddenSpanIsMutable();
        this.hiddenSpan_.add(index, value);
    }

    private void addAllHiddenSpan(Iterable<? extends ScreenInfoProto$HiddenSpan> values) {
        ensureHiddenSpanIsMutable();
        AbstractMessageLite.addAll(values, this.hiddenSpan_);
    }

    private void clearHiddenSpan() {
        this.hiddenSpan_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void removeHiddenSpan(int index) {
        ensureHiddenSpanIsMutable();
        this.hiddenSpan_.remove(index);
    }

    public static ScreenInfoProto$WebElementProperties parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$WebElementProperties parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$WebElementProperties parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$WebElementProperties parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$WebElementProperties parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$WebElementProperties parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$WebElementProperties parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$WebElementProperties parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$WebElementProperties parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$WebElementProperties parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$WebElementProperties parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$WebElementProperties parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$WebElementProperties prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$WebElementProperties, Builder> implements WebElementPropertiesOrBuilder {
        public Builder() {
            super(ScreenInfoProto$WebElementProperties.DEFAULT_INSTANCE);
        }

        public Builder setParentIndex(int value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setParentIndex(value);
            return this;
        }

        public Builder setParentId(int value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setParentId(value);
            return this;
        }

        public Builder setLeft(float value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setLeft(value);
            return this;
        }

        public Builder setTop(float value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setTop(value);
            return this;
        }

        public Builder setRight(float value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setRight(value);
            return this;
        }

        public Builder setBottom(float value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setBottom(value);
            return this;
        }

        public Builder setBorderWidth(float value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setBorderWidth(value);
            return this;
        }

        public Builder setBorderColor(int value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setBorderColor(value);
            return this;
        }

        public Builder setCanObliterate(boolean value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setCanObliterate(value);
            return this;
        }

        public Builder setVisible(boolean value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setVisible(value);
            return this;
        }

        public Builder setText(String value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setText(value);
            return this;
        }

        public Builder setTextDecoration(String value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setTextDecoration(value);
            return this;
        }

        public Builder setFontFamily(String value) {
            copyOnWrite();
            ((ScreenInfoProto$WebElementProperties) this.instance).setFontFamily(value);
            return this;
        }

        public Builder addHiddenSpan(ScreenInfoProto$HiddenSpan value) {
            copyOnWrite();
            instance.addHiddenSpan(value);
            return this;
        }

        public Builder addHiddenSpan(int index, ScreenInfoProto$HiddenSpan value) {
            copyOnWrite();
            instance.addHiddenSpan(index, value);
            return this;
        }

        public Builder setBackgroundColor(int value) {
            copyOnWrite();
            instance.setBackgroundColor(value);
            return this;
        }

        public Builder setColor(int value) {
            copyOnWrite();
            instance.setColor(value);
            return this;
        }

        public Builder setFontSize(float value) {
            copyOnWrite();
            instance.setFontSize(value);
            return this;
        }

        public Builder setFontStyle(FontStyle value) {
            copyOnWrite();
            instance.setFontStyle(value);
            return this;
        }

        public Builder setFontWeight(FontWeight value) {
            copyOnWrite();
            instance.setFontWeight(value);
            return this;
        }

        public Builder setListStyleType(ListStyleType value) {
            copyOnWrite();
            instance.setListStyleType(value);
            return this;
        }

        public Builder setNodeId(int value) {
            copyOnWrite();
            instance.setNodeId(value);
            return this;
        }

        public Builder setSrc(String value) {
            copyOnWrite();
            instance.setSrc(value);
            return this;
        }

        public Builder setSrcPayload(ByteString value) {
            copyOnWrite();
            instance.setSrcPayload(value);
            return this;
        }

        public Builder setSvgString(String value) {
            copyOnWrite();
            instance.setSvgString(value);
            return this;
        }

        public Builder setTagName(String value) {
            copyOnWrite();
            instance.setTagName(value);
            return this;
        }

        public Builder setTextAlign(TextAlign value) {
            copyOnWrite();
            instance.setTextAlign(value);
            return this;
        }

        public Builder setTextElevation(TextElevation value) {
            copyOnWrite();
            instance.setTextElevation(value);
            return this;
        }

        public Builder setTextTransform(TextTransform value) {
            copyOnWrite();
            instance.setTextTransform(value);
            return this;
        }

        public Builder setType(int value) {
            copyOnWrite();
            instance.setType(value);
            return this;
        }
    }

    public static ScreenInfoProto$WebElementProperties getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ScreenInfoProto$WebElementProperties> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objects = new Object[30];
                objects[0] = "tagName_";
                objects[1] = "type_";
                objects[2] = "text_";
                objects[3] = "parentIndex_";
                objects[4] = "parentId_";
                objects[5] = "nodeId_";
                objects[6] = "left_";
                objects[7] = "top_";
                objects[8] = "right_";
                objects[9] = "bottom_";
                objects[10] = "src_";
                objects[11] = "color_";
                objects[12] = "backgroundColor_";
                objects[13] = "textDecoration_";
                objects[14] = "borderWidth_";
                objects[15] = "borderColor_";
                objects[16] = "listStyleType_";
                objects[17] = "canObliterate_";
                objects[18] = "fontSize_";
                objects[19] = "fontWeight_";
                objects[20] = "fontFamily_";
                objects[21] = "fontStyle_";
                objects[22] = "textTransform_";
                objects[23] = "textElevation_";
                objects[24] = "textAlign_";
                objects[25] = "visible_";
                objects[26] = "srcPayload_";
                objects[27] = "svgString_";
                objects[28] = "hiddenSpan_";
                objects[29] = ScreenInfoProto$HiddenSpan.class;
                // Encoded field layout read by the protobuf runtime
                String str = "\0\u001d\0\0\u0001\"\u001d\0\u0001\0\u0001\u0208\u0002\u000b\u0003\u0208\u0004\u000b\u0005\u000b\u0006\u000b\u0007\u0001\b\u0001\t\u0001\n\u0001\u000b\u0208\f\u000b\r\u000b\u000e\u0208\u000f\u0001\u0010\u000b\u0011\f\u0012\u0007\u0014\u0001\u0015\f\u0016\u0208\u0017\f\u0018\f\u0019\f\u001a\f\u001b\u0007\u001c\n\u001d\u0208\"\u001b";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, str, objects);
            case 3:
                return new ScreenInfoProto$WebElementProperties();
            case 4:
                return new Builder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<ScreenInfoProto$WebElementProperties> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$WebElementProperties.class) {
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
        ScreenInfoProto$WebElementProperties defaultInstance = new ScreenInfoProto$WebElementProperties();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$WebElementProperties.class, defaultInstance);
    }
}
