// Stand-in for the app's Base64 helper: hands every call on to java.util.Base64.
package com.sytevel.cars.util;

public class Base64 {

    /** Standard alphabet, padded, no line breaks. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) throws Base64DecoderException {
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }

    /** The URL- and file-safe alphabet ('-' and '_'). */
    public static byte[] decodeWebSafe(String text) throws Base64DecoderException {
        try {
            return java.util.Base64.getUrlDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
