package PeldaDor;

import java.util.Arrays;

/**
 * X.509 AlgorithmIdentifier: SEQUENCE of the algorithm's OID and its parameters, which are kept
 * as encoded.
 */
class AlgorithmIdentifier extends Asn1Object {

    ObjectIdentifier algorithm = new ObjectIdentifier();

    byte[] parameters = new byte[0];

    AlgorithmIdentifier() {
        tag = 48;
    }

    @Override
    public void writeTo(ByteBuilder out) {
        ByteBuilder body = new ByteBuilder();
        algorithm.writeTo(body);
        body.appendAll(parameters);
        body.wrap(tag);
        out.appendAll(body.toByteArray());
    }

    @Override
    protected int parseChunk(byte[] bytes, int offset) {
        offset = algorithm.decode(bytes, offset);
        if (!algorithm.valid) {
            return offset;
        }
        parameters = Arrays.copyOfRange(bytes, offset, bytes.length);
        return finishParse(bytes, bytes.length);
    }

    /**
     * Reads the identifier at the reader's position.
     */
    public void decode(DerReader reader) {
        decode(reader.readPayload(), 0);
    }
}
