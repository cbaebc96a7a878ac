package PeldaDor;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 keystream, from the JDK's ARCFOUR cipher.
 */
class KeyStream {

    private final Cipher rc4;

    KeyStream(byte[] key) throws GeneralSecurityException {
        rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
    }

    /**
     * Fills bytes with the next bytes of the keystream.
     */
    void nextBytes(byte[] bytes) {
        byte[] stream = rc4.update(new byte[bytes.length]);
        if (stream != null) {
            System.arraycopy(stream, 0, bytes, 0, stream.length);
        }
    }
}
