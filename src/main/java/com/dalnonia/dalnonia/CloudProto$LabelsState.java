package com.dalnonia.dalnonia;

import app.overlay.CloudProtoBuilderTag;
import app.overlay.LabelStateOrBuilder;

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

public final class CloudProto$LabelsState extends GeneratedMessageLite<CloudProto$LabelsState, CloudProto$LabelsState.Builder> implements MessageLiteOrBuilder {
    public static final CloudProto$LabelsState DEFAULT_INSTANCE;
    public static final int LABEL_STATE_FIELD_NUMBER = 1;
    public static volatile Parser<CloudProto$LabelsState> PARSER;
    public Internal.ProtobufList<CloudProto$LabelState> labelState_ = emptyProtobufList();

    public final List<CloudProto$LabelState> getLabelStateList() {
        return this.labelState_;
    }

    public final List<? extends LabelStateOrBuilder> getLabelStateOrBuilderList() {
        return this.labelState_;
    }

    public final int getLabelStateCount() {
        return this.labelState_.size();
    }

    public final CloudProto$LabelState getLabelState(int index) {
        return this.labelState_.get(index);
    }

    public final LabelStateOrBuilder getLabelStateOrBuilder(int index) {
        return this.labelState_.get(index);
    }

    private void ensureLabelStateIsMutable() {
        Internal.ProtobufList<CloudProto$LabelState> tmp = this.labelState_;
        if (!tmp.isModifiable()) {
            this.labelState_ = GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    private void setLabelState(int index, CloudProto$LabelState value) {
        if (value != null) {
            ensureLabelStateIsMutable();
            this.labelState_.set(index, value);
            return;
        }
        throw new NullPointerException();
    }

    private void addLabelState(CloudProto$LabelState value) {
        if (value != null) {
            ensureLabelStateIsMutable();
            this.labelState_.add(value);
            return;
        }
        throw new NullPointerException();
    }

    private void addLabelState(int index, CloudProto$LabelState value) {
        if (value != null) {
            ensureLabelStateIsMutable();
            this.labelState_.add(index, value);
            return;
        }
        throw new NullPointerException();
    }

    private void addAllLabelState(Iterable<? extends CloudProto$LabelState> values) {
        ensureLabelStateIsMutable();
        AbstractMessageLite.addAll(values, this.labelState_);
    }

    private void clearLabelState() {
        this.labelState_ = emptyProtobufList();
    }

    private void removeLabelState(int index) {
        ensureLabelStateIsMutable();
        this.labelState_.remove(index);
    }

    public static CloudProto$LabelsState parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (CloudProto$LabelsState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CloudProto$LabelsState parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$LabelsState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CloudProto$LabelsState parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (CloudProto$LabelsState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static CloudProto$LabelsState parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$LabelsState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static CloudProto$LabelsState parseFrom(InputStream input) throws IOException {
        return (CloudProto$LabelsState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$LabelsState parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$LabelsState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$LabelsState parseDelimitedFrom(InputStream input) throws IOException {
        return (CloudProto$LabelsState) parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$LabelsState parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$LabelsState) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$LabelsState parseFrom(CodedInputStream input) throws IOException {
        return (CloudProto$LabelsState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static CloudProto$LabelsState parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (CloudProto$LabelsState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CloudProto$LabelsState parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (CloudProto$LabelsState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static CloudProto$LabelsState parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (CloudProto$LabelsState) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static Parser<CloudProto$LabelsState> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static CloudProto$LabelsState getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(CloudProto$LabelsState prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<CloudProto$LabelsState, Builder> implements MessageLiteOrBuilder {
        public Builder(CloudProtoBuilderTag tag) {
            this();
        }

        public Builder() {
            super(CloudProto$LabelsState.DEFAULT_INSTANCE);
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", new Object[]{"labelState_", CloudProto$LabelState.class});
            case 3:
                return new CloudProto$LabelsState();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser<CloudProto$LabelsState> parser = PARSER;
                if (parser == null) {
                    synchronized (CloudProto$LabelsState.class) {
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
        CloudProto$LabelsState defaultInstance = new CloudProto$LabelsState();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(CloudProto$LabelsState.class, defaultInstance);
    }
}
