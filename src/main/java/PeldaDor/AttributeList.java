package PeldaDor;

/**
 * List of attributes, kept as encoded.
 */
class AttributeList {

    byte[] encoded = new byte[0];

    void decode(DerReader reader) {
        encoded = reader.readPayload();
    }
}
