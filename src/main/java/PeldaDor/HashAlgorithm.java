package PeldaDor;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Incremental hash over a JDK MessageDigest. The transform methods also hand back the input, and
 * transformFinalBlock completes the hash.
 */
class HashAlgorithm {

    final MessageDigest digest;

    /** The hash completed by the last transformFinalBlock. */
    byte[] hash;

    HashAlgorithm(MessageDigest digest) {
        this.digest = digest;
    }

    int transformBlock(byte[] input, int offset, int count, byte[] output, int outputOffset) {
        digest.update(input, offset, count);
        if (output != null) {
            System.arraycopy(input, offset, output, outputOffset, count);
        }
        return count;
    }

    byte[] transformFinalBlock(byte[] input, int offset, int count) {
        digest.update(input, offset, count);
        hash = digest.digest();
        return Arrays.copyOfRange(input, offset, offset + count);
    }

    void initialize() {
        digest.reset();
    }
}
