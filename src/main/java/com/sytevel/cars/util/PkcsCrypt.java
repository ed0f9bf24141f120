/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode under a fixed key and IV. encrypt returns
 * raw bytes while decrypt takes hex, so the two meet through bytesToHex.
 */
package com.sytevel.cars.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC/PKCS5Padding with a 16-byte key and IV; cipher texts travel as lower-case hex. */
public class PkcsCrypt {

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public PkcsCrypt(String key, String iv) {
        // The UTF-8 bytes must be a valid AES key length for the key and exactly 16 bytes for the
        // IV, or Cipher.init throws.
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        this.iv = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] encrypt(String text) throws Exception {
        // A fresh Cipher is made on each call, so calls share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(hexToBytes(hex));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xf drops the sign extension of negative bytes, e.g. byte -1 gives
            // digits f and f, so "ff".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    private static byte[] hexToBytes(String hex) {
        // Each byte needs two digits. A non-hex pair makes parseInt throw NumberFormatException,
        // and e.g. "ff" parses to 255, which the cast turns into -1.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
