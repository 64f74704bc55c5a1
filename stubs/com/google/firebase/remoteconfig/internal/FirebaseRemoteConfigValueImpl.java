// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): FirebaseRemoteConfigValueImpl,
// a parameter value with its source and the library's string conversions.
package com.google.firebase.remoteconfig.internal;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class FirebaseRemoteConfigValueImpl implements FirebaseRemoteConfigValue {
    public static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);
    private static final String ILLEGAL_ARGUMENT_STRING_FORMAT = "[Value: %s] cannot be converted to a %s.";

    private final String value;
    private final int source;

    public FirebaseRemoteConfigValueImpl(String value, int source) {
        this.value = value;
        this.source = source;
    }

    @Override
    public long asLong() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return FirebaseRemoteConfig.DEFAULT_VALUE_FOR_LONG;
        String trimmed = asTrimmedString();
        try {
            return Long.valueOf(trimmed);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(ILLEGAL_ARGUMENT_STRING_FORMAT, trimmed, "long"), e);
        }
    }

    @Override
    public double asDouble() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return FirebaseRemoteConfig.DEFAULT_VALUE_FOR_DOUBLE;
        String trimmed = asTrimmedString();
        try {
            return Double.valueOf(trimmed);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(ILLEGAL_ARGUMENT_STRING_FORMAT, trimmed, "double"), e);
        }
    }

    @Override
    public String asString() {
        // A null value is returned as is here and makes the trimming conversions throw
        // NullPointerException, while the library's class throws IllegalArgumentException for a
        // null value in asString and every conversion.
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return FirebaseRemoteConfig.DEFAULT_VALUE_FOR_STRING;
        return value;
    }

    @Override
    public byte[] asByteArray() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return FirebaseRemoteConfig.DEFAULT_VALUE_FOR_BYTE_ARRAY;
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean asBoolean() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return FirebaseRemoteConfig.DEFAULT_VALUE_FOR_BOOLEAN;
        String trimmed = asTrimmedString();
        if (TRUE_REGEX.matcher(trimmed).matches()) return true;
        if (FALSE_REGEX.matcher(trimmed).matches()) return false;
        throw new IllegalArgumentException(String.format(ILLEGAL_ARGUMENT_STRING_FORMAT, trimmed, "boolean"));
    }

    @Override
    public int getSource() {
        return source;
    }

    private String asTrimmedString() {
        return asString().trim();
    }
}
