/*
 * Runs XTEA on one 8-byte block in place: expandKey loads the four key words that encrypt and
 * decrypt index, and decrypt undoes encrypt given the same schedule and round count.
 */
package PeldaDor;

import java.nio.ByteBuffer;

/**
 * XTEA: a 64-bit block and a 128-bit key held as four big-endian words; rounds counts cycles
 * (32 in the standard cipher).
 */
final class KeyScheduler {

    private static final int DELTA = 0x9E3779B9;

    static void expandKey(byte[] key, int[] schedule) {
        for (int i = 0; i < 4; i++) {
            // Absolute getInt reads big-endian, so key bytes 0-3 form word 0; the key needs 16
            // bytes.
            schedule[i] = ByteBuffer.wrap(key).getInt(4 * i);
        }
    }

    static void encrypt(byte[] block, int[] k, int rounds) {
        ByteBuffer b = ByteBuffer.wrap(block);
        int v0 = b.getInt(0), v1 = b.getInt(4), sum = 0;
        for (int i = 0; i < rounds; i++) {
            v0 += ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + k[sum & 3]);
            sum += DELTA;
            v1 += ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + k[sum >>> 11 & 3]);
        }
        b.putInt(0, v0).putInt(4, v1);
    }

    static void decrypt(byte[] block, int[] k, int rounds) {
        ByteBuffer b = ByteBuffer.wrap(block);
        // Sum starts where encrypt's loop ends, wrapping as int, and each half-step is undone in
        // reverse order.
        int v0 = b.getInt(0), v1 = b.getInt(4), sum = DELTA * rounds;
        for (int i = 0; i < rounds; i++) {
            v1 -= ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + k[sum >>> 11 & 3]);
            sum -= DELTA;
            v0 -= ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + k[sum & 3]);
        }
        b.putInt(0, v0).putInt(4, v1);
    }
}
