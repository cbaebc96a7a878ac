package PeldaDor;

import java.nio.ByteBuffer;

/**
 * Request of a fixed size to a command-buffer protocol: the encoded command code at the start;
 * the reply comes back over the buffer in 8-byte slots.
 */
class CommandBuffer {

    private byte[] command = new byte[0];

    private ByteBuffer data = ByteBuffer.allocate(0);

    /** The code as 8 big-endian bytes. */
    byte[] encode(long code) {
        return ByteBuffer.allocate(8).putLong(code).array();
    }

    void setCommand(byte[] command) {
        this.command = command;
    }

    /** Makes the buffer of this size, the command at its start. */
    void setSize(int size) {
        data = ByteBuffer.allocate(size).put(command);
    }

    long getSlot(int index) {
        return data.getLong(8 * index);
    }
}
