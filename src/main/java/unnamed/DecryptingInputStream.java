package unnamed;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts one AES-128 HLS segment: CBC with PKCS#7 padding, the 16-byte key fetched from the
 * #EXT-X-KEY URI and the IV given there as hex ("0x...").
 */
public class DecryptingInputStream extends CipherInputStream {

    public DecryptingInputStream(InputStream in, byte[] key, String ivHex) {
        super(in, createCipher(key, ivHex));
    }

    private static Cipher createCipher(byte[] key, String ivHex) {
        String hex = ivHex.toLowerCase().startsWith("0x") ? ivHex.substring(2) : ivHex;
        byte[] ivData = new BigInteger(hex, 16).toByteArray();
        // BigInteger drops leading zeros and may add a sign byte: right-align into 16 bytes
        byte[] iv = new byte[16];
        int offset = ivData.length > 16 ? ivData.length - 16 : 0;
        System.arraycopy(ivData, offset, iv, iv.length - ivData.length + offset, ivData.length - offset);
        try {
            // PKCS5Padding is PKCS#7 for AES blocks, under this name on Android and on the JVM
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
