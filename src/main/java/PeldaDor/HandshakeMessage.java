package PeldaDor;

/**
 * Handshake message, kept as encoded.
 */
class HandshakeMessage {

    byte[] encoded = new byte[0];

    void parse(DerReader reader) {
        encoded = reader.readPayload();
    }
}
