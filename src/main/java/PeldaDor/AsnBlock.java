package PeldaDor;

import java.util.Arrays;

/**
 * BER element read as a stream: read may be called again with more input until the element is
 * complete. A primitive element keeps its content; CompositeBlock reads children instead.
 */
class AsnBlock {

    int tag;

    boolean complete;

    /** Bytes of tag and length; 0 until the header is read. */
    int headerLength;

    /** Content bytes; 0 for an indefinite length. */
    int contentLength;

    /** Length octet 0x80: the content ends with two zero bytes. */
    boolean indefinite;

    byte[] content;

    /** When set, the content is passed over rather than kept. */
    private boolean streaming;

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /**
     * Reads the header once, then content. Returns the offset reached.
     */
    public int read(byte[] src, int pos) {
        if (headerLength == 0) {
            int size = DerReader.headerSize(src, pos);
            if (size == 0) {
                return pos;
            }
            int len = DerReader.contentLength(src, pos, size);
            tag = byteAt(src, pos);
            indefinite = size == 2 && len == 0x80;
            contentLength = indefinite ? 0 : len;
            headerLength = size;
            pos += size;
        }
        return decode(src, pos);
    }

    /**
     * Takes the content once all of it is there.
     */
    protected int decode(byte[] src, int pos) {
        if (src.length < pos + contentLength) {
            return pos;
        }
        if (!streaming) {
            content = Arrays.copyOfRange(src, pos, pos + contentLength);
        }
        complete = true;
        return pos + contentLength;
    }

    /**
     * Called once the element is complete; the base has nothing to do.
     */
    public void finish() {
    }

    int byteAt(byte[] src, int pos) {
        return src[pos] & 0xff;
    }
}
