package PeldaDor;

import java.util.Arrays;

/**
 * Base of the DER codecs. decode reads the tag and length at an offset and, once the whole element
 * is there, hands its content to parseChunk; writeTo appends the element's encoding.
 */
abstract class Asn1Object {

    int tag;

    /** Content length of the element last decoded. */
    int length;

    /** Set once decode has read a whole element. */
    boolean valid;

    public abstract void writeTo(ByteBuilder out) throws ComponentException;

    /**
     * Reads the content; bytes holds this element alone, and its content starts at offset.
     * Returns the offset reached.
     */
    protected abstract int parseChunk(byte[] bytes, int offset);

    /**
     * Decodes the element at offset and returns the offset after it. When the tag differs or the
     * element is not all there yet, valid stays false and the offset reached is returned.
     */
    public int decode(byte[] bytes, int offset) {
        valid = false;
        int size = DerReader.headerSize(bytes, offset);
        if (size == 0 || readTag(bytes, offset) != tag) {
            return offset;
        }
        int len = DerReader.contentLength(bytes, offset, size);
        int pos = offset + size;
        if (pos + len > bytes.length) {
            return offset;
        }
        length = len;
        byte[] element = Arrays.copyOfRange(bytes, offset, pos + len);
        int reached = parseChunk(element, pos - offset);
        // Parts that end where the element ends complete it too.
        if (reached == element.length) {
            valid = true;
        }
        return valid ? offset + element.length : offset + reached;
    }

    /**
     * Ends a parse: the element counts as read, content left unread included.
     */
    protected int finishParse(byte[] bytes, int offset) {
        valid = true;
        return offset;
    }

    int readTag(byte[] bytes, int offset) {
        return bytes[offset] & 0xff;
    }
}
