package PeldaDor;

/**
 * Field under a context tag, kept as encoded.
 */
class TaggedField {

    final int tag;

    byte[] encoded = new byte[0];

    TaggedField(int tag) {
        this.tag = tag;
    }

    void decode(DerReader reader) {
        encoded = reader.readPayload();
    }
}
