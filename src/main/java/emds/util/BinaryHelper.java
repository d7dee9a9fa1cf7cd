/*
 * Converts text to and from UTF-8 bytes and renders bytes as hex text; each static method stands
 * alone and keeps no state.
 */
package emds.util;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between bytes and text.
 */
public class BinaryHelper {

    public static byte[] Utf8StringToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String Utf8BytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * @return two lower-case hex digits per byte
     */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The shift keeps the sign, so the mask is needed to leave only the high nibble: byte
            // 0xAB (-85) gives "ab".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
