package com.dalnonia.dalnonia;

import app.overlay.ScreenInfoProtoBuilderTag;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ScreenInfoProto$Reminder extends GeneratedMessageLite<ScreenInfoProto$Reminder, ScreenInfoProto$Reminder.Builder> implements MessageLiteOrBuilder {
    public static final int DAYS_OF_WEEK_MASK_FIELD_NUMBER = 6;
    public static final ScreenInfoProto$Reminder DEFAULT_INSTANCE;
    public static final int MONTHLY_FIELD_NUMBER = 4;
    public static final int NOTIFICATIONID_FIELD_NUMBER = 1;
    public static volatile Parser<ScreenInfoProto$Reminder> PARSER = null;
    public static final int RING_TONE_URI_FIELD_NUMBER = 2;
    public static final int WHEN_TIME_MILLIS_FIELD_NUMBER = 3;
    public static final int YEARLY_FIELD_NUMBER = 5;
    public int daysOfWeekMask_;
    public boolean monthly_;
    public int notificationId_;
    public String ringToneUri_ = "";
    public long whenTimeMillis_;
    public boolean yearly_;

    public static final class Builder extends GeneratedMessageLite.Builder<ScreenInfoProto$Reminder, Builder> implements MessageLiteOrBuilder {
        public Builder(ScreenInfoProtoBuilderTag tag) {
            super(ScreenInfoProto$Reminder.DEFAULT_INSTANCE);
        }

        public Builder() {
            super(ScreenInfoProto$Reminder.DEFAULT_INSTANCE);
        }

        public Builder setDaysOfWeekMask(int i) {
            copyOnWrite();
            ((ScreenInfoProto$Reminder) instance).setDaysOfWeekMask(i);
            return this;
        }

        public Builder setMonthly(boolean z) {
            copyOnWrite();
            ((ScreenInfoProto$Reminder) instance).setMonthly(z);
            return this;
        }

        public Builder setWhenTimeMillis(long j) {
            copyOnWrite();
            ((ScreenInfoProto$Reminder) instance).setWhenTimeMillis(j);
            return this;
        }

        public Builder setYearly(boolean z) {
            copyOnWrite();
            ((ScreenInfoProto$Reminder) instance).setYearly(z);
            return this;
        }

        public long getWhenTimeMillis() {
            return instance.getWhenTimeMillis();
        }

        public Builder setNotificationId(int i) {
            copyOnWrite();
            instance.setNotificationId(i);
            return this;
        }

        public Builder setRingToneUri(String str) {
            copyOnWrite();
            instance.setRingToneUri(str);
            return this;
        }
    }

    static {
        ScreenInfoProto$Reminder screenInfoProto$Reminder = new ScreenInfoProto$Reminder();
        DEFAULT_INSTANCE = screenInfoProto$Reminder;
        GeneratedMessageLite.registerDefaultInstance(ScreenInfoProto$Reminder.class, screenInfoProto$Reminder);
    }

    public static void access$19500(ScreenInfoProto$Reminder reminder) {
        reminder.clearNotificationId();
    }

    public static void access$19700(ScreenInfoProto$Reminder reminder) {
        reminder.clearRingToneUri();
    }

    public static void access$19800(ScreenInfoProto$Reminder reminder, ByteString byteString) {
        reminder.setRingToneUriBytes(byteString);
    }

    public static void access$20000(ScreenInfoProto$Reminder reminder) {
        reminder.clearWhenTimeMillis();
    }

    public static void access$20200(ScreenInfoProto$Reminder reminder) {
        reminder.clearMonthly();
    }

    public static void access$20400(ScreenInfoProto$Reminder reminder) {
        reminder.clearYearly();
    }

    public static void access$20600(ScreenInfoProto$Reminder reminder) {
        reminder.clearDaysOfWeekMask();
    }

    private void clearDaysOfWeekMask() {
        this.daysOfWeekMask_ = 0;
    }

    private void clearMonthly() {
        this.monthly_ = false;
    }

    private void clearNotificationId() {
        this.notificationId_ = 0;
    }

    private void clearRingToneUri() {
        this.ringToneUri_ = getDefaultInstance().getRingToneUri();
    }

    private void clearWhenTimeMillis() {
        this.whenTimeMillis_ = 0;
    }

    private void clearYearly() {
        this.yearly_ = false;
    }

    public static ScreenInfoProto$Reminder getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ScreenInfoProto$Reminder screenInfoProto$Reminder) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(screenInfoProto$Reminder);
    }

    public static ScreenInfoProto$Reminder parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Parser<ScreenInfoProto$Reminder> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setDaysOfWeekMask(int i) {
        this.daysOfWeekMask_ = i;
    }

    private void setMonthly(boolean z) {
        this.monthly_ = z;
    }

    final void setNotificationId(int i) {
        this.notificationId_ = i;
    }

    final void setRingToneUri(String str) {
        str.getClass();
        this.ringToneUri_ = str;
    }

    private void setRingToneUriBytes(ByteString byteString) {
        AbstractMessageLite.checkByteStringIsUtf8(byteString);
        this.ringToneUri_ = byteString.toStringUtf8();
    }

    private void setWhenTimeMillis(long j) {
        this.whenTimeMillis_ = j;
    }

    private void setYearly(boolean z) {
        this.yearly_ = z;
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object obj, Object obj2) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u0004\u0002Ȉ\u0003\u0002\u0004\u0007\u0005\u0007\u0006\u0004", new Object[]{"notificationId_", "ringToneUri_", "whenTimeMillis_", "monthly_", "yearly_", "daysOfWeekMask_"});
            case 3:
                return new ScreenInfoProto$Reminder();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (ScreenInfoProto$Reminder.class) {
                        parser = PARSER;
                        if (parser == null) {
                            Parser newParser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = newParser;
                            parser = newParser;
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public int getDaysOfWeekMask() {
        return this.daysOfWeekMask_;
    }

    public boolean getMonthly() {
        return this.monthly_;
    }

    public int getNotificationId() {
        return this.notificationId_;
    }

    public String getRingToneUri() {
        return this.ringToneUri_;
    }

    public ByteString getRingToneUriBytes() {
        return ByteString.copyFromUtf8(this.ringToneUri_);
    }

    public long getWhenTimeMillis() {
        return this.whenTimeMillis_;
    }

    public boolean getYearly() {
        return this.yearly_;
    }

    public static ScreenInfoProto$Reminder parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, registry);
    }

    public static ScreenInfoProto$Reminder parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static ScreenInfoProto$Reminder parseFrom(ByteString byteString, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, registry);
    }

    public static ScreenInfoProto$Reminder parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ScreenInfoProto$Reminder parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
    }

    public static ScreenInfoProto$Reminder parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ScreenInfoProto$Reminder parseFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, registry);
    }

    public static ScreenInfoProto$Reminder parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static ScreenInfoProto$Reminder parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, registry);
    }

    public static ScreenInfoProto$Reminder parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
    }

    public static ScreenInfoProto$Reminder parseFrom(byte[] bArr, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, registry);
    }
}
