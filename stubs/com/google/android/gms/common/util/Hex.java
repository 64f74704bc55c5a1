// Stand-in for Play services basement (com.google.android.gms:play-services-basement): common.util.Hex,
// byte array <-> hexadecimal text.
package com.google.android.gms.common.util;

public class Hex {
    private static final char[] UPPER = "0123456789ABCDEF".toCharArray();
    private static final char[] LOWER = "0123456789abcdef".toCharArray();

    public Hex() {
    }

    public static String bytesToStringUppercase(byte[] bytes) {
        return bytesToStringUppercase(bytes, false);
    }

    /** With zeroTerminated, a final zero byte is left out. */
    public static String bytesToStringUppercase(byte[] bytes, boolean zeroTerminated) {
        int length = bytes.length;
        StringBuilder out = new StringBuilder(length * 2);
        for (int i = 0; i < length && (!zeroTerminated || i != length - 1 || (bytes[i] & 0xFF) != 0); i++) {
            out.append(UPPER[(bytes[i] & 0xF0) >>> 4]).append(UPPER[bytes[i] & 0x0F]);
        }
        return out.toString();
    }

    public static String bytesToStringLowercase(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0, j = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[j++] = LOWER[v >>> 4];
            out[j++] = LOWER[v & 0x0F];
        }
        return new String(out);
    }

    public static byte[] stringToBytes(String hex) throws IllegalArgumentException {
        int length = hex.length();
        if (length % 2 != 0) throw new IllegalArgumentException("Hex string has odd number of characters");
        byte[] out = new byte[length / 2];
        for (int i = 0; i < length; i += 2) out[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        return out;
    }
}
