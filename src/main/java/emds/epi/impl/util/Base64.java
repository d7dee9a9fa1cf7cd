/*
 * Delegates to the JDK's standard Base64 codec; decode throws IllegalArgumentException on text
 * that is not valid Base64.
 */
package emds.epi.impl.util;

/**
 * Base64 (RFC 4648) encoding of binary data.
 */
public class Base64 {

    public static String encodeBytes(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
