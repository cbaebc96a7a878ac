/*
 * Copies length bytes from start: start 2 and length 3 yield bytes 2 to 4.
 */
package PeldaDor;

import java.util.Arrays;

final class ByteArrays {

    static byte[] copyRange(byte[] bytes, int start, int length) {
        return Arrays.copyOfRange(bytes, start, start + length);
    }
}
