/*
 * Generates AES keys and IVs, turns them into single-line Base64 and back, and encrypts or
 * decrypts UTF-8 strings. A caller saves the key with keyToString and the IV with bytesToString,
 * restores them with stringToKey and stringToBytes, and must pass decrypt the same key and IV that
 * encrypt used.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with a 256-bit key and a 16-byte IV; keys, IVs and cipher texts
 * travel as Base64 text so they can sit in preferences and database columns.
 */
public class CryptoUtil {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private CryptoUtil() {
    }

    public static SecretKey generateKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
        // 256 bits gives a 32-byte encoded key, which keyToString turns into 44 Base64 characters.
        generator.init(256, new SecureRandom());
        return generator.generateKey();
    }

    public static byte[] generateIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static String keyToString(SecretKey key) {
        return bytesToString(key.getEncoded());
    }

    public static SecretKey stringToKey(String key) {
        byte[] bytes = stringToBytes(key);
        // A null text gives a null key rather than an exception.
        return bytes == null ? null : new SecretKeySpec(bytes, ALGORITHM);
    }

    public static String bytesToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] stringToBytes(String text) {
        return text == null ? null : Base64.decode(text, Base64.NO_WRAP);
    }

    public static String encrypt(SecretKey key, byte[] iv, String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // Padding always adds 1 to 16 bytes: 5 plain bytes give 16 cipher bytes, or 24 Base64
        // characters.
        return bytesToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(SecretKey key, byte[] iv, String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // A wrong key usually fails the padding check and throws; a wrong IV with the right key
        // only garbles the first 16 bytes of the text.
        return new String(cipher.doFinal(stringToBytes(encrypted)), StandardCharsets.UTF_8);
    }
}
