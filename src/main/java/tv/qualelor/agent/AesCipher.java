/*
 * Wraps AES in CBC mode with PKCS7 padding. The constructor builds an encrypting and a decrypting
 * Cipher from one raw key and IV. encrypt returns the ciphertext as Base64 text, and hexToBytes
 * turns hex text into byte arrays of the kind the constructor takes.
 */
package tv.qualelor.agent;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private Cipher encrypter;
    private Cipher decrypter;
    private static final String LOG_TAG = AesCipher.class.getSimpleName();
    private static String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static String ALGORITHM = "AES";

    public AesCipher(byte[] keyData, byte[] ivData) {
        IvParameterSpec ivSpec = new IvParameterSpec(ivData);
        SecretKey key = new SecretKeySpec(keyData, ALGORITHM);
        // Each cipher has its own try block, so if one init fails it is logged and that field
        // stays null while the other can still work.
        try {
            encrypter = Cipher.getInstance(TRANSFORMATION);
            encrypter.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        } catch (Exception e) {
            Log.e("", "Error encrypter init" + e);
        }
        try {
            decrypter = Cipher.getInstance(TRANSFORMATION);
            decrypter.init(Cipher.DECRYPT_MODE, key, ivSpec);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error decrypter init" + e);
        }
    }

    public final String encrypt(byte[] value) {
        String result = null;
        try {
            // Any exception, including a null encrypter, is logged and yields null. doFinal resets
            // the cipher, so each call starts again from the constructor's IV.
            result = new String(Base64.encode(encrypter.doFinal(value), Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error encode string"+ e);
        }
        return result;
    }

    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Expects an even number of hex digits. Each pair becomes one byte as high nibble
            // times 16 plus low nibble, so "1f" gives 1*16+15 = 31.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }
}
