package PeldaDor;

import java.util.Arrays;

/**
 * Base of the block-mode engines: block size, IV and chaining state, padding setting, and the
 * dispatch of whole blocks to the method of the cipher mode. Modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB,
 * 5 CTS, 6 8-bit OFB, 7 CTR, 8 8-bit CFB. Padding: 1 none, 2 PKCS7, 3 zeros, 4 ANSI X9.23,
 * 5 ISO 10126.
 */
abstract class BlockCipherEngine {

    /** Bytes in a cipher block. */
    protected int cipherBlockSize;

    /** The block the primitive works on in place. */
    protected byte[] workBlock;

    /** The IV, then the chaining value or the counter. */
    protected byte[] chainBlock;

    /** The last two blocks, held back for CTS. */
    protected byte[] tailBuffer;

    /** Bytes held in tailBuffer. */
    protected int blockSize;

    /** Keystream bytes of the current CTR block already used. */
    protected int offset;

    /** Set when the whole input goes through the primitive as one block. */
    protected boolean ivMode;

    protected int cipherMode = 1;

    protected int paddingMode;

    protected BlockCipherEngine(byte[] iv, int inputBlockSize, int encryptionBlockSize,
            int outputBlockSize, int decryptionBlockSize, int padding) {
        cipherBlockSize = encryptionBlockSize;
        workBlock = new byte[cipherBlockSize];
        // A missing or short IV is filled with zeros.
        chainBlock = iv == null ? new byte[cipherBlockSize] : Arrays.copyOf(iv, cipherBlockSize);
        tailBuffer = new byte[2 * cipherBlockSize];
        paddingMode = padding;
    }

    protected abstract void processEcb(byte[] inBytes, int inOff, int inLen, byte[] outBytes, int outOff) throws Exception;

    protected abstract void processCbc(byte[] inBytes, int inOff, int inLen, byte[] outBytes, int outOff) throws Exception;

    protected abstract void processOfb(byte[] inBytes, int inOff, int inLen, byte[] outBytes, int outOff) throws Exception;

    protected abstract void processOfb8(byte[] inBytes, int inOff, int inLen, byte[] outBytes, int outOff) throws Exception;

    protected abstract void processCfb8(byte[] inBytes, int inOff, int inLen, byte[] outBytes, int outOff) throws Exception;

    protected abstract void processCfb(byte[] inBytes, int inOff, int inLen, byte[] outBytes, int outOff) throws Exception;

    protected abstract void processDirect(byte[] inBytes, int inOff, int inLen, byte[] outBytes, int outOff) throws Exception;

    protected abstract void processCtr(byte[] inBytes, int inOff, int inLen, byte[] outBytes, int outOff) throws Exception;

    protected abstract byte[] finishCts(byte[] inBytes, int inOff, int inLen) throws Exception;

    public abstract byte[] doFinal(byte[] buffer, int inOffset, int inCount) throws Exception;

    /**
     * Runs the data through the method of the current mode.
     */
    protected void transform(byte[] inBytes, int inOff, int inLen, byte[] outBytes, int outOff) throws Exception {
        switch (cipherMode) {
            case 1, 5 -> processCbc(inBytes, inOff, inLen, outBytes, outOff);
            case 2 -> processEcb(inBytes, inOff, inLen, outBytes, outOff);
            case 3 -> processOfb(inBytes, inOff, inLen, outBytes, outOff);
            case 4 -> processCfb(inBytes, inOff, inLen, outBytes, outOff);
            case 6 -> processOfb8(inBytes, inOff, inLen, outBytes, outOff);
            case 7 -> processCtr(inBytes, inOff, inLen, outBytes, outOff);
            case 8 -> processCfb8(inBytes, inOff, inLen, outBytes, outOff);
            default -> throw new Exception("Invalid cipher mode.");
        }
    }

    /**
     * Transforms all but the last block and the one before it, which are kept in tailBuffer for
     * CTS (the last one may be partial). Returns the number of bytes written.
     */
    protected int transformBlocks(byte[] inBytes, int inOff, int inLen, byte[] outBytes, int outOff) throws Exception {
        blockSize = inLen <= cipherBlockSize ? inLen : (inLen - 1) % cipherBlockSize + 1 + cipherBlockSize;
        int whole = inLen - blockSize;
        transform(inBytes, inOff, whole, outBytes, outOff);
        System.arraycopy(inBytes, inOff + whole, tailBuffer, 0, blockSize);
        return whole;
    }

    /**
     * Adds one to the counter block, read as a big-endian number.
     */
    protected void advanceRegister(byte[] counter) {
        for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--) {
        }
    }
}
