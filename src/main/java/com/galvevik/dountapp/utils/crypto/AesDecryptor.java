/*
 * Decrypts Base64 ciphertext with AES, taking the key and IV as UTF-8 strings and reading the
 * algorithm and transformation names from string resources. The two append methods build key text
 * by adding resource suffixes to a caller's string. A Context must be passed to the constructor
 * first, because the static aesDecrypt reads it.
 */
package com.galvevik.dountapp.utils.crypto;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.galvevik.dountapp.R;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    String TAG = AesDecryptor.class.getSimpleName();
    /**
     * Static so the static aesDecrypt can reach it; each new instance overwrites it.
     */
    private static Context context;

    public AesDecryptor(Context context) {
        AesDecryptor.context = context;
    }

    public String appendFirstSuffix(String ivaesKey) {
        final StringBuffer sb = new StringBuffer();
        sb.append(ivaesKey).append(context.getString(R.string.vivowatch_aes1));
        return sb.toString();
    }

    public String appendSecondSuffix(String aesKey) {
        final StringBuffer sb = new StringBuffer();
        sb.append(aesKey).append(context.getString(R.string.vivowatch_aes2));
        return sb.toString();
    }

    public String decrypt(String iv, String key, String hexEncryptData) {
        String decryptedHexData = "";
        try {
            // Base64 flag 0 is the default alphabet. If aesDecrypt returns null, new String throws
            // and the catch leaves the result empty.
            byte[] decrypted = aesDecrypt(iv.getBytes("UTF-8"), key.getBytes("UTF-8"), Base64.decode(hexEncryptData.getBytes("UTF-8"), 0));
            decryptedHexData = new String(decrypted, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e));
        }

        return decryptedHexData;
    }

    private static byte[] aesDecrypt(byte[] iv, byte[] key, byte[] encrypted) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(key, context.getString(R.string.aes));
            Cipher cipher = Cipher.getInstance(context.getString(R.string.cipher));
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, skeySpec, ivSpec);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
        }
        return null;
    }
}
