/*
 * Encrypts and decrypts book text with AES in ECB mode with PKCS5 padding. The key is the 16-byte
 * MD5 of the key string, so any key string gives an AES-128 key, and ciphertext travels as Base64
 * text.
 */
package com.obdera.chinaacc.ebook.read.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 图书内容加解密：AES（密钥为 key 的 MD5），密文为 Base64 文本
 */
public class ContentCipher {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String content, String key) throws Exception {
        // Padding always adds bytes: 5 UTF-8 bytes become one 16-byte block (24 Base64
        // characters), and 16 bytes become 32.
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes(UTF8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String content, String key) throws Exception {
        // Trimmed and decoded with DEFAULT, so surrounding whitespace and line breaks in stored
        // text are accepted; a wrong key or damaged text throws from doFinal.
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(content.trim(), Base64.DEFAULT));
        return new String(out, UTF8);
    }

    /**
     * Builds a new Cipher on each call, so encrypt and decrypt share no state.
     */
    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }
}
