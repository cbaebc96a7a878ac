package PeldaDor;

/**
 * Record of one byte buffer.
 */
class BufferRecord {

    byte[] data = new byte[0];

    void read(BinaryCodec input) {
        data = input.readBytes();
    }
}
