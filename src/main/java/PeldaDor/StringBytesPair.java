package PeldaDor;

/**
 * Structure that encapsulate a string and a byte array.
 */
class StringBytesPair {

    /**
     * String tucked in the class
     */
    public String name;

    /**
     * The byte array
     */
    public byte[] data;

    /**
     * Constructor.
     */
    public StringBytesPair() {
        // Both fields start non-null, so a pair can be written before anything is read.
        name = "";
        data = GlobalSettings.EMPTY_BYTES;
    }

    /**
     * Read structure.
     */
    public void read(BinaryCodec input, int expectedVersion) {
        // Fields are read in the same order that write emits them, name then data, inside a
        // structure with the given version.
        input.readStructStart(expectedVersion);
        name = input.readString();
        data = input.readBytes();
        input.readStructEnd();
    }

    /**
     * Write structure.
     */
    public void write(BinaryCodec output, int expectedVersion) {
        // The order here must match read.
        output.writeStructStart(expectedVersion);
        output.writeString(name);
        output.writeBytes(data);
        output.writeStructEnd();
    }
}
