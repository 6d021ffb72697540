/*
 * Converts between hex text and bytes; the tests use it to turn each control command sent to the
 * reader into uppercase hex they can compare.
 */
package com.lorrara.koios.utils;

public final class CommonUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Turns a command written in hex, two digits a byte ("FF00600000"), into its bytes.
     */
    public static byte[] toByteArray(String hexString) {
        // The length is halved and rounded down, so an odd last digit is dropped; a pair that is
        // not hex makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Pairs above 7F wrap on the cast: "FF" parses to 255 and is stored as -1.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        return byteArrayToHexString(bytes, bytes.length);
    }

    /**
     * The first length bytes in hex: two uppercase digits a byte, no separators.
     */
    public static String byteArrayToHexString(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            // The mask removes sign extension: 0xA1 is -95, shifting gives -6, and masking gives
            // 0xA, so it prints "A" then "1". A length beyond the array throws
            // ArrayIndexOutOfBoundsException.
            builder.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]).append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return builder.toString();
    }
}
