/*
 * Returns count bytes from one shared SecureRandom; a negative count throws
 * NegativeArraySizeException.
 */
package PeldaDor;

import java.security.SecureRandom;

final class RandomBytes {

    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] generate(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
