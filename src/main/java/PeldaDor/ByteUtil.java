/*
 * Converts strings to bytes, one per char, and cuts ranges out of byte arrays.
 */
package PeldaDor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class ByteUtil {

    /** One byte per char (ISO-8859-1). */
    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns bytes start to start+length-1 as a new array.
     */
    static byte[] slice(byte[] bytes, int start, int length) {
        return Arrays.copyOfRange(bytes, start, start + length);
    }
}
