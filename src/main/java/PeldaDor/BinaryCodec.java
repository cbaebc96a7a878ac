package PeldaDor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes or reads the fields of a binary message in order: a tag is one byte, an int four bytes
 * big-endian, a string (UTF-8) or byte array comes after its length. A versioned structure starts
 * with its version; nothing marks where a structure ends.
 */
class BinaryCodec {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private final ByteBuffer in;

    BinaryCodec() {
        in = ByteBuffer.allocate(0);
    }

    BinaryCodec(byte[] data) {
        in = ByteBuffer.wrap(data);
    }

    void writeTag(int tag) {
        out.write(tag);
    }

    void writeInt(int value) {
        out.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
    }

    void writeBytes(byte[] bytes) {
        writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    void writeString(String text) {
        writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    void writeStructStart(int version) {
        writeInt(version);
    }

    void writeStructEnd() {
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }

    int remaining() {
        return in.remaining();
    }

    int readTag() {
        return in.get() & 0xff;
    }

    int readInt() {
        return in.getInt();
    }

    byte[] readBytes() {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return bytes;
    }

    String readString() {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Start of a structure without a version.
     */
    void readStructStart() {
    }

    /**
     * Start of a versioned structure: reads the version, which must be the one expected.
     */
    void readStructStart(int expectedVersion) {
        int version = in.getInt();
        if (version != expectedVersion) {
            throw new IllegalStateException("Structure version " + version + " where " + expectedVersion + " was expected.");
        }
    }

    void readStructEnd() {
    }
}
