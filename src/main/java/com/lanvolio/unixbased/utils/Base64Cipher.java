/*
 * Encrypts text with AES into single-line Base64 and reverses it, passing one fixed IV and key
 * from the static fields to DataConverter's AES routines. Both methods catch every exception,
 * print the stack trace and return null, so callers must expect null.
 */
package com.lanvolio.unixbased.utils;

import android.util.Base64;

import com.lanvolio.unixbased.common.DataConverter;

import java.nio.charset.StandardCharsets;

/**
 * A simple encryption helper, whose ciphertext is Base64 text
 */
public class Base64Cipher {
    private final static byte[] iv   = "IV_PLACEHOLDER__".getBytes();
    private final static byte[] key  = "KEY_PLACEHOLDER_".getBytes();

    // Decrypt Base64 text
    public static String decrypt(String encoded) {
        try {
            byte[] bts = DataConverter.aesDecrypt(iv, key, Base64.decode(encoded, Base64.DEFAULT));
            if (bts != null) {
                return new String(bts, StandardCharsets.UTF_8);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Encrypt to Base64 text
    public static String encrypt(String text) {
        try {
            // A null input is encrypted as the empty string, so encrypt never throws on null text.
            if (null == text) text = "";
            byte[] bts = Base64.encode(DataConverter.aesEncrypt(iv, key, text.getBytes()),
                Base64.DEFAULT);
            // Base64.DEFAULT wraps long output with line breaks; removing them keeps the
            // ciphertext on one line so it can sit inside a JSON string or a one-line text field.
            return new String(bts).replace("\n", "").replace("\r", "").trim();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
