/*
 * Encodes and decodes the key body as DER: writeTo writes modulus then exponent into a buffer,
 * wraps it under the tag, and appends it to the output. parseChunk reads them in the same order.
 */
package PeldaDor;

/**
 * PKCS #1 RSAPublicKey: SEQUENCE of the modulus and the public exponent, two INTEGERs.
 */
class RsaPublicKey extends Asn1Object {

    SupportBase modulus = new SupportBase(2);

    SupportBase exponent = new SupportBase(2);

    RsaPublicKey() {
        tag = 48;
    }

    @Override
    public void writeTo(ByteBuilder out) {
        ByteBuilder body = new ByteBuilder();
        modulus.writeTo(body);
        exponent.writeTo(body);
        body.wrap(tag);
        out.appendAll(body.toByteArray());
    }

    @Override
    protected int parseChunk(byte[] bytes, int offset) {
        offset = modulus.decode(bytes, offset);
        // Each integer's valid flag is checked before reading further, so finishParse runs only
        // after both decoded.
        if (!modulus.valid) {
            return offset;
        }
        offset = exponent.decode(bytes, offset);
        if (!exponent.valid) {
            return offset;
        }
        return finishParse(bytes, offset);
    }
}
