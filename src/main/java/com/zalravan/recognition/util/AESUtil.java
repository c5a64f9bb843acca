/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. It uses one fixed key and
 * an IV taken from that key, so the same input always gives the same ciphertext. encode turns
 * UTF-8 text into Base64 ciphertext, and decode reverses it only for text produced with the same
 * key and IV.
 */
package com.zalravan.recognition.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    private static final String secretKey = "AES_SECRET_KEY_PLACEHOLDER_32BYT";
    // IV is the first 16 characters of the key
    private static final String IV = secretKey.substring(0, secretKey.length()-16);

    public static String encode(String str) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        // AES needs the key bytes to number 16, 24 or 32, or init throws InvalidKeyException;
        // getBytes here uses the platform charset.
        byte[] keyData = secretKey.getBytes();

        // The IV must be exactly 16 bytes, the AES block size, or init throws
        // InvalidAlgorithmParameterException.
        SecretKey secureKey = new SecretKeySpec(keyData, "AES"); Cipher c =
                Cipher.getInstance("AES/CBC/PKCS5Padding"); c.init(Cipher.ENCRYPT_MODE,
                secureKey, new IvParameterSpec(IV.getBytes())); byte[] encrypted =
                c.doFinal(str.getBytes("UTF-8"));
        // Flag 0 is Base64.DEFAULT, which wraps its output with newline characters, so the
        // returned string can contain line breaks.
        String enStr =
                new String(Base64.encodeToString(encrypted, 0));
        return enStr;
    }

    public static String decode(String str) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        byte[] keyData = secretKey.getBytes();
        SecretKey secureKey = new SecretKeySpec(keyData, "AES"); Cipher c =
                Cipher.getInstance("AES/CBC/PKCS5Padding"); c.init(Cipher.DECRYPT_MODE,
                secureKey, new IvParameterSpec(IV.getBytes("UTF-8")));

        // Decoding with flag 0 accepts the line breaks encode produced. A wrong key, a wrong IV or
        // altered input usually surfaces as BadPaddingException from doFinal.
        byte[] byteStr = Base64.decode(str, 0);
        return new String(c.doFinal(byteStr), "UTF-8");
    }
}
