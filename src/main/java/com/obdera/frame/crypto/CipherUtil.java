/*
 * Encrypts and decrypts strings with DES under a key derived from text of any length, using UTF-8
 * and Base64 with no line wraps. Both directions build the cipher in the same way, so decrypt
 * works only with the same key string that was used to encrypt.
 */
package com.obdera.frame.crypto;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 可逆加密（DES），用于本地保存的密码；结果为Base64
 */
public class CipherUtil {

    public static String encrypt(String key, String plain) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String encrypted) throws Exception {
        // Errors such as bad Base64 or bad padding are thrown to the caller.
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(out, "UTF-8");
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // 任意长度的key先摘要，取前8字节作DES密钥
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        // PKCS5 padding allows any plaintext length; no IV is used, so the same input and key
        // always give the same output.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
        return cipher;
    }
}
