package PeldaDor;

/**
 * Message under an explicit context tag; the message inside is kept as encoded.
 */
class ExtensionMessage {

    int tag;

    byte[] encoded = new byte[0];

    void parse(DerReader reader, int tag) {
        this.tag = tag;
        reader.skipHeader();
        encoded = reader.readPayload();
    }
}
