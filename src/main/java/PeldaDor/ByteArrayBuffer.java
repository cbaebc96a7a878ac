package PeldaDor;

/**
 * Holds a byte array until it is cleared.
 */
class ByteArrayBuffer {

    private byte[] bytes;

    void set(byte[] bytes) {
        this.bytes = bytes;
    }

    void clear() {
        bytes = null;
    }
}
