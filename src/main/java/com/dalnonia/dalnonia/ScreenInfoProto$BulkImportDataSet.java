package com.dalnonia.dalnonia;

import app.overlay.BulkImportDataOrBuilder;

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

public final class ScreenInfoProto$BulkImportDataSet extends
        GeneratedMessageLite<ScreenInfoProto$BulkImportDataSet, ScreenInfoProto$BulkImportDataSet.Builder>
        implements
        MessageLiteOrBuilder {
    private ScreenInfoProto$BulkImportDataSet() {
        entry_ = emptyProtobufList();
    }

    public static final int ENTRY_FIELD_NUMBER = 1;
    public Internal.ProtobufList<ScreenInfoProto$BulkImportData> entry_;
    public List<ScreenInfoProto$BulkImportData> getEntryList() {
        return entry_;
    }
    public List<? extends BulkImportDataOrBuilder>
        getEntryOrBuilderList() {
        return entry_;
    }
    public int getEntryCount() {
        return entry_.size();
    }
    public ScreenInfoProto$BulkImportData getEntry(int index) {
        return entry_.get(index);
    }
    public BulkImportDataOrBuilder getEntryOrBuilder(
            int index) {
        return entry_.get(index);
    }
    private void ensureEntryIsMutable() {
        Internal.ProtobufList<ScreenInfoProto$BulkImportData> tmp = entry_;
        if (!tmp.isModifiable()) {
            entry_ =
                GeneratedMessageLite.mutableCopy(tmp);
         }
    }

    private void setEntry(
            int index, ScreenInfoProto$BulkImportData value) {
        value.getClass();
    ensureEntryIsMutable();
        entry_.set(index, value);
    }
    private void addEntry(ScreenInfoProto$BulkImportData value) {
        value.getClass();
    ensureEntryIsMutable();
        entry_.add(value);
    }
    private void addEntry(
            int index, ScreenInfoProto$BulkImportData value) {
        value.getClass();
    ensureEntryIsMutable();
        entry_.add(index, value);
    }
    private void addAllEntry(
            Iterable<? extends ScreenInfoProto$BulkImportData> values) {
        ensureEntryIsMutable();
        AbstractMessageLite.addAll(
                values, entry_);
    }
    private void clearEntry() {
        entry_ = emptyProtobufList();
    }
    private void removeEntry(int index) {
        ensureEntryIsMutable();
        entry_.remove(index);
    }

    public static ScreenInfoProto$BulkImportDataSet parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static ScreenInfoProto$BulkImportDataSet parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ScreenInfoProto$BulkImportDataSet parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static ScreenInfoProto$BulkImportDataSet parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ScreenInfoProto$BulkImportDataSet parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static ScreenInfoProto$BulkImportDataSet parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ScreenInfoProto$BulkImportDataSet parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static ScreenInfoProto$BulkImportDataSet parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ScreenInfoProto$BulkImportDataSet parseDelimitedFrom(InputStream input)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static ScreenInfoProto$BulkImportDataSet parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ScreenInfoProto$BulkImportDataSet parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static ScreenInfoProto$BulkImportDataSet parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(ScreenInfoProto$BulkImportDataSet prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    ScreenInfoProto$BulkImportDataSet, Builder> implements
            MessageLiteOrBuilder {
        // Construct using com.dalnonia.dalnonia.ScreenInfoProto$BulkImportDataSet.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        public Builder setEntry(
                int index, ScreenInfoProto$BulkImportData value) {
            copyOnWrite();
            instance.setEntry(index, value);
            return this;
        }
        public Builder addEntry(ScreenInfoProto$BulkImportData value) {
            copyOnWrite();
            instance.addEntry(value);
            return this;
        }
        public Builder addEntry(
                int index, ScreenInfoProto$BulkImportData value) {
            copyOnWrite();
            instance.addEntry(index, value);
            return this;
        }
        public Builder addAllEntry(
                Iterable<? extends ScreenInfoProto$BulkImportData> values) {
            copyOnWrite();
            instance.addAllEntry(values);
            return this;
        }
        public Builder clearEntry() {
            copyOnWrite();
            instance.clearEntry();
            return this;
        }
        public Builder removeEntry(int index) {
            copyOnWrite();
            instance.removeEntry(index);
            return this;
        }
    }
    @Override
    @SuppressWarnings("unchecked")
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ScreenInfoProto$BulkImportDataSet();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                        "entry_",
                        ScreenInfoProto$BulkImportData.class,
                    };
                    String info =
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000"
                            + "\u0001\u001b";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<ScreenInfoProto$BulkImportDataSet> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$BulkImportDataSet.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                new DefaultInstanceBasedParser<ScreenInfoProto$BulkImportDataSet>(
                                    DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
        case GET_MEMOIZED_IS_INITIALIZED: {
            return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
            return null;
        }
        }
        throw new UnsupportedOperationException();
    }

    public static final ScreenInfoProto$BulkImportDataSet DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new ScreenInfoProto$BulkImportDataSet();
        GeneratedMessageLite.registerDefaultInstance(
          ScreenInfoProto$BulkImportDataSet.class, DEFAULT_INSTANCE);
    }

    public static ScreenInfoProto$BulkImportDataSet getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static volatile Parser<ScreenInfoProto$BulkImportDataSet> PARSER;

    public static Parser<ScreenInfoProto$BulkImportDataSet> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
