package PeldaDor;

/**
 * Structure that encapsulates an int32 and a buffer record.
 */
class IntAndBufferPair {

    /**
     * Main property
     */
    public int count;

    /**
     * Buffer
     */
    BufferRecord state;

    /**
     * Constructor.
     */
    public IntAndBufferPair() {
        count = 0;
        // state is allocated here so that read can fill it.
        state = new BufferRecord();
    }

    /**
     * Read structure.
     */
    public void read(BinaryCodec input) {
        // The count is read first, then the buffer record, inside one record.
        input.readStructStart();
        count = input.readInt();
        state.read(input);
        input.readStructEnd();
    }
}
