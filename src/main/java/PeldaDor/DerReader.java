package PeldaDor;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Reads DER elements one after another from a byte array.
 */
class DerReader {

    private final byte[] data;

    private int pos;

    /** Ends of the sequences entered. */
    private final Deque<Integer> ends = new ArrayDeque<Integer>();

    DerReader(byte[] data) {
        this.data = data;
    }

    /**
     * The tag of the next element, which stays unread.
     */
    int readTag() {
        return data[pos] & 0xff;
    }

    /**
     * Moves past the tag and length of the next element, into its content; returns the content
     * length.
     */
    int skipHeader() {
        int size = headerSize(data, pos);
        int len = contentLength(data, pos, size);
        pos += size;
        return len;
    }

    /**
     * Bytes of tag and length of the element at pos, or 0 when the data ends inside them.
     */
    static int headerSize(byte[] data, int pos) {
        if (data.length < pos + 2) {
            return 0;
        }
        // In the long form, the low bits of the first length byte count the length bytes after it.
        int first = data[pos + 1] & 0xff;
        int size = first > 0x80 ? 2 + (first & 0x7f) : 2;
        return data.length < pos + size ? 0 : size;
    }

    /**
     * The length that the header at pos gives, of headerSize bytes; 0x80 in the short form marks
     * an indefinite length.
     */
    static int contentLength(byte[] data, int pos, int headerSize) {
        if (headerSize == 2) {
            return data[pos + 1] & 0xff;
        }
        int len = 0;
        for (int i = pos + 2; i < pos + headerSize; i++) {
            len = len << 8 | data[i] & 0xff;
        }
        return len;
    }

    void beginSequence() {
        int len = skipHeader();
        ends.push(pos + len);
    }

    /**
     * Leaves the sequence entered last, passing over what was not read of it.
     */
    void endSequence() {
        pos = ends.pop();
    }

    /**
     * Whether the sequence entered last, or the data, has elements left.
     */
    boolean hasNext() {
        return pos < (ends.isEmpty() ? data.length : ends.peek());
    }

    int readInt() {
        return new BigInteger(readBytes()).intValue();
    }

    /**
     * The content octets of the next element.
     */
    byte[] readBytes() {
        int len = skipHeader();
        pos += len;
        return Arrays.copyOfRange(data, pos - len, pos);
    }

    /**
     * The next element whole, as encoded.
     */
    byte[] readPayload() {
        int start = pos;
        int len = skipHeader();
        pos += len;
        return Arrays.copyOfRange(data, start, pos);
    }
}
