package com.dalnonia.dalnonia;

import app.overlay.DBEntrySpecificationOrBuilder;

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

public final class ScreenInfoProto$DBEntryDeletionSpecificationList extends GeneratedMessageLite<ScreenInfoProto$DBEntryDeletionSpecificationList, ScreenInfoProto$DBEntryDeletionSpecificationList.Builder> implements MessageLiteOrBuilder {
    public static final ScreenInfoProto$DBEntryDeletionSpecificationList DEFAULT_INSTANCE;
    public static volatile Parser<ScreenInfoProto$DBEntryDeletionSpecificationList> PARSER = null;
    public static final int QUERY_SUBSET_REFINEMENT_FIELD_NUMBER = 1;
    public static final int TYPE_FIELD_NUMBER = 2;
    public static final int ENTRY_FIELD_NUMBER = 3;
    public String querySubsetRefinement_ = "";
    public int type_;
    public Internal.ProtobufList<ScreenInfoProto$DBEntrySpecification> entry_ = emptyProtobufList();

    public enum DeletionType implements Internal.EnumLite {
        ITEMS_TO_BE_DELETED(0),
        ITEMS_TO_BE_PRESERVED(1),
        UNRECOGNIZED(-1);

        public final int value;

        @Override
        public final int getNumber() {
            if (this != UNRECOGNIZED) {
                return this.value;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }

        private DeletionType(int value) {
            this.value = value;
        }
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$DBEntryDeletionSpecificationList, Builder> implements MessageLiteOrBuilder {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder addEntry(ScreenInfoProto$DBEntrySpecification value) {
            copyOnWrite();
            instance.addEntry(value);
            return this;
        }

        public Builder setType(DeletionType value) {
            copyOnWrite();
            instance.setType(value);
            return this;
        }
    }

    public String getQuerySubsetRefinement() {
        return this.querySubsetRefinement_;
    }

    public ByteString getQuerySubsetRefinementBytes() {
        return ByteString.copyFromUtf8(this.querySubsetRefinement_);
    }

    private void setQuerySubsetRefinement(String value) {
        value.getClass();
        this.querySubsetRefinement_ = value;
    }

    private void clearQuerySubsetRefinement() {
        this.querySubsetRefinement_ = getDefaultInstance().getQuerySubsetRefinement();
    }

    private void setQuerySubsetRefinementBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.querySubsetRefinement_ = value.toStringUtf8();
    }

    public int getTypeValue() {
        return this.type_;
    }

    private void setTypeValue(int value) {
        this.type_ = value;
    }

    public DeletionType getType() {
        DeletionType result;
        switch (this.type_) {
            case 0:
                result = DeletionType.ITEMS_TO_BE_DELETED;
                break;
            case 1:
                result = DeletionType.ITEMS_TO_BE_PRESERVED;
                break;
            default:
                result = null;
                break;
        }
        return result == null ? DeletionType.UNRECOGNIZED : result;
    }

    final void setType(DeletionType value) {
        this.type_ = value.getNumber();
    }

    private void clearType() {
        this.type_ = 0;
    }

    public List<ScreenInfoProto$DBEntrySpecification> getEntryList() {
        return this.entry_;
    }

    public List<? extends DBEntrySpecificationOrBuilder> getEntryOrBuilderList() {
        return this.entry_;
    }

    public int getEntryCount() {
        return this.entry_.size();
    }

    public ScreenInfoProto$DBEntrySpecification getEntry(int index) {
        return this.entry_.get(index);
    }

    public DBEntrySpecificationOrBuilder getEntryOrBuilder(int index) {
        return this.entry_.get(index);
    }

    private void ensureEntryIsMutable() {
        if (!this.entry_.isModifiable()) {
            this.entry_ = GeneratedMessageLite.mutableCopy(this.entry_);
        }
    }

    private void setEntry(int index, ScreenInfoProto$DBEntrySpecification value) {
        value.getClass();
        ensureEntryIsMutable();
        this.entry_.set(index, value);
    }

    final void addEntry(ScreenInfoProto$DBEntrySpecification value) {
        value.getClass();
        ensureEntryIsMutable();
        this.entry_.add(value);
    }

    private void addEntry(int index, ScreenInfoProto$DBEntrySpecification value) {
        value.getClass();
        ensureEntryIsMutable();
        this.entry_.add(index, value);
    }

    private void addAllEntry(Iterable<? extends ScreenInfoProto$DBEntrySpecification> values) {
        ensureEntryIsMutable();
        AbstractMessageLite.addAll(values, this.entry_);
    }

    private void clearEntry() {
        this.entry_ = emptyProtobufList();
    }

    private void removeEntry(int index) {
        ensureEntryIsMutable();
        this.entry_.remove(index);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$DBEntryDeletionSpecificationList parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$DBEntryDeletionSpecificationList prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    static {
        ScreenInfoProto$DBEntryDeletionSpecificationList defaultInstance = new ScreenInfoProto$DBEntryDeletionSpecificationList();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$DBEntryDeletionSpecificationList.class, defaultInstance);
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"querySubsetRefinement_", "type_", "entry_", ScreenInfoProto$DBEntrySpecification.class};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0003\0\0\u0001\u0003\u0003\0\u0001\0\u0001\u0208\u0002\f\u0003\u001b", objects);
            case NEW_MUTABLE_INSTANCE:
                return new ScreenInfoProto$DBEntryDeletionSpecificationList();
            case NEW_BUILDER:
                return new Builder();
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<ScreenInfoProto$DBEntryDeletionSpecificationList> parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$DBEntryDeletionSpecificationList.class) {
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

    public static ScreenInfoProto$DBEntryDeletionSpecificationList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ScreenInfoProto$DBEntryDeletionSpecificationList> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
