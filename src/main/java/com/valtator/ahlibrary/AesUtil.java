/*
 * AES in ECB mode with PKCS5 padding for raw byte arrays, plus a lowercase hex formatter. Each
 * call builds a fresh Cipher and key spec, so nothing is shared between calls, and decryption
 * needs the same key bytes that were used to encrypt.
 */
package com.valtator.ahlibrary;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

class AesUtil {
    /**
     * The key must be 16, 24 or 32 bytes and the input a multiple of 16 bytes; otherwise the JCE
     * exception is rethrown wrapped in a RuntimeException. A wrong key usually shows up as a
     * wrapped BadPaddingException.
     */
    public static byte[] AESDecrypt(byte[] encrypted, byte[] keyBytes) {
        try {
            // 1.创建密码器
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); //AES/ECB/PKCS5Padding
            // 2.初始化密码器
            SecretKeySpec sks = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, sks);
            // 3. 解密
            return cipher.doFinal(encrypted);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    @SneakyThrows
    public static byte[] AESEncrypt(byte[] raw, byte[] keyBytes) {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encryptedData = cipher.doFinal(raw);
        System.out.println(bytesToHex(encryptedData));
        return encryptedData;
    }

    /**
     * "%02x" prints a byte as its unsigned value, so (byte) -1 gives "ff" and 5 gives "05"; the
     * output is twice the array length.
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
