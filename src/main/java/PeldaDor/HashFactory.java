package PeldaDor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class HashFactory {

    /**
     * A hash by its JDK name ("SHA1", "SHA-256", "SHA256", "MD5" ...).
     */
    static HashAlgorithm create(String name) throws CryptoException {
        try {
            return new HashAlgorithm(MessageDigest.getInstance(name));
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException("Unknown hash algorithm: " + name + ".");
        }
    }

    /** Hash size in bits. */
    static int getHashSize(HashAlgorithm hash) {
        return hash.digest.getDigestLength() * 8;
    }

    static byte[] getHash(HashAlgorithm hash) {
        return hash.hash;
    }
}
