package PeldaDor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES, done by the JDK, on a block held as two little-endian words. A key is the 8-byte
 * DES key held the same way.
 */
final class WordOps {

    static void encrypt(int[] block, int[] key) {
        des(block, key, Cipher.ENCRYPT_MODE);
    }

    static void decrypt(int[] block, int[] key) {
        des(block, key, Cipher.DECRYPT_MODE);
    }

    private static void des(int[] block, int[] key, int opmode) {
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(opmode, new SecretKeySpec(toBytes(key), "DES"));
            ByteBuffer.wrap(des.doFinal(toBytes(block))).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(block, 0, 2);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] toBytes(int[] words) {
        ByteBuffer bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asIntBuffer().put(words, 0, 2);
        return bytes.array();
    }
}
