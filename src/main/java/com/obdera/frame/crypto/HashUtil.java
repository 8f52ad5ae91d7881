/*
 * Computes the MD5 of UTF-8 text as 32 lowercase hex characters, with a variant that returns the
 * middle 16.
 */
package com.obdera.frame.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，输出32位小写十六进制
 */
public class HashUtil {

    public static String hash(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first; masking with 0xf handles
                // negative bytes, e.g. -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 16位MD5（32位结果的中间16位）
     */
    public static String hash(String str, int length) {
        // Only 16 is special, giving characters 8 to 23 of the 32; any other length returns the
        // full hash.
        return length == 16 ? hash(str).substring(8, 24) : hash(str);
    }
}
