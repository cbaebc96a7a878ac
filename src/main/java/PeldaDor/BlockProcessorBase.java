package PeldaDor;

/**
 * Base of the block transforms that decrypt: whether key and IV are set, the mode number (as in
 * BlockCipherEngine) and the block the primitive works on in place.
 */
abstract class BlockProcessorBase {

    protected boolean keySet;

    protected boolean ivSet;

    protected int mode;

    protected byte[] buffer;

    protected BlockProcessorBase(byte[] iv, int inputBlockSize, int encryptionBlockSize,
            int outputBlockSize, int decryptionBlockSize, int padding) {
        buffer = new byte[encryptionBlockSize];
    }

    /**
     * Transforms buffer in place.
     */
    protected abstract void process() throws Exception;
}
