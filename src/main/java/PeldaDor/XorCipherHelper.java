package PeldaDor;

public class XorCipherHelper extends CipherBase {
    // XORs the data in place with the next bytes of the key stream.
    static void xorWithKeyStream(byte[] data, KeyStream keyStream) {
        // Takes exactly data.length bytes from the stream, so an empty array takes none.
        byte[] keyBytes = new byte[data.length];
        keyStream.nextBytes(keyBytes);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= keyBytes[i];
        }
    }

    static void applyXor(byte[] data, KeyStream keyStream) {
        xorWithKeyStream(data, keyStream);
    }
}
