/*
 * Encrypts and decrypts strings with Triple DES under one key built from a fixed string in the
 * constructor, and carries the ciphertext as Base64 text. Any exception is printed and makes the
 * method return null.
 */
package com.galvevik.dountapp.service.libs.alarm;

import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDesCipher {
    private String keyString;
    private String algorithm;
    private SecretKeyFactory keyFactory;
    private Cipher cipher;
    private KeySpec keySpec;
    byte[] keyBytes;
    SecretKey secretKey;

    public TripleDesCipher() {
        try {
            keyString = "PLACEHOLDER_DES_KEY_24B!";
            algorithm = "DESede";
            keyBytes = keyString.getBytes("UTF8");
            // DESedeKeySpec reads the first 24 bytes of the key and throws if there are fewer;
            // that is caught here and leaves cipher and secretKey null, so later calls fail and
            // return null.
            keySpec = new DESedeKeySpec(keyBytes);
            keyFactory = SecretKeyFactory.getInstance(algorithm);
            cipher = Cipher.getInstance(algorithm);
            secretKey = keyFactory.generateSecret(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String encrypt(String plainString) {
        String encryptedString = null;
        try {
            // init runs on every call, so one instance can switch between encrypting and
            // decrypting.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] plainText = plainString.getBytes("UTF8");

            byte[] encryptedText = cipher.doFinal(plainText);
            encryptedString = new String(Base64.encodeToString(encryptedText,0));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedString;
    }

    public String decrypt(String encryptedString) {
        String decryptedString = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            byte[] encryptedText = Base64.decode( encryptedString.getBytes(), 0);

            byte[] plainText = cipher.doFinal(encryptedText);

            decryptedString = new String(plainText);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedString;
    }
}
