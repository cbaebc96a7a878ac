package PeldaDor;

import java.io.ByteArrayOutputStream;

/**
 * Byte buffer that grows as bytes are appended; wrap makes its content one DER element.
 */
class ByteBuilder extends ByteArrayOutputStream {

    void append(byte b) {
        write(b);
    }

    void appendAll(byte[] bytes) {
        writeBytes(bytes);
    }

    /**
     * Puts the tag and the DER length of the content in front of it.
     */
    void wrap(int tag) {
        byte[] content = toByteArray();
        reset();
        write(tag);
        if (content.length < 0x80) {
            write(content.length);
        } else {
            int count = (39 - Integer.numberOfLeadingZeros(content.length)) / 8;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                write(content.length >>> 8 * i);
            }
        }
        writeBytes(content);
    }
}
