/*
 * Encodes and decodes an ASN.1 SEQUENCE holding an algorithm identifier followed by a BIT STRING
 * public key, the X.509 SubjectPublicKeyInfo layout. Decoding reads the two parts in order and
 * stops early if either is invalid. It then strips the BIT STRING's unused-bits byte and picks a
 * parsed form of the key by algorithm OID. RSA and DSA keys are decoded into structures, while EC,
 * Ed25519, Ed448, X25519 and X448 keys are kept as raw bit strings.
 */
package PeldaDor;

class SubjectPublicKey extends Asn1Object {
    AlgorithmIdentifier algorithmIdentifier;
    BitString publicKey;
    Asn1Object parsedKey;

    public SubjectPublicKey() {
        this.algorithmIdentifier = new AlgorithmIdentifier();
        this.publicKey = new BitString();
        this.parsedKey = null;
        // 48 is the DER tag of a constructed SEQUENCE.
        this.tag = 48;
    }

    @Override
    public void writeTo(ByteBuilder out) throws ComponentException {
        // Both children are encoded into a separate buffer first, so wrap can put the tag and the
        // body's length in front before the result is appended to out.
        ByteBuilder body = new ByteBuilder();
        this.algorithmIdentifier.writeTo(body);
        this.publicKey.writeTo(body);
        body.wrap(this.tag);
        out.appendAll(body.toByteArray());
    }

    @Override
    protected int parseChunk(byte[] value, int offset) {
        // Each decode returns the offset just after what it read. If a part is invalid, that
        // offset is returned at once, finishParse is skipped and parsedKey stays null.
        int currentOffset = this.algorithmIdentifier.decode(value, offset);
        if (!this.algorithmIdentifier.valid) {
            return currentOffset;
        }

        currentOffset = this.publicKey.decode(value, currentOffset);
        if (!this.publicKey.valid) {
            return currentOffset;
        }

        byte[] publicKeyBytes = this.publicKey.bytes;
        // The first BIT STRING byte counts the unused trailing bits. Only whole-byte keys (count
        // zero) are accepted, and that byte is stripped; an empty BIT STRING has no count.
        if (publicKeyBytes.length == 0 || publicKeyBytes[0] != 0) {
            throw new ComponentException(225, "Unrecognized public key format.");
        }

        byte[] actualKeyBytes = new byte[publicKeyBytes.length - 1];
        System.arraycopy(publicKeyBytes, 1, actualKeyBytes, 0, actualKeyBytes.length);
        
        // rsaEncryption and RSASSA-PSS keys, and DSA keys, are DER structures decoded from offset
        // 0. EC, Ed25519, Ed448, X25519 and X448 keys are kept as raw bytes. Any other OID is
        // rejected, and the error names it.
        if (!this.algorithmIdentifier.algorithm.oid.equals("1.2.840.113549.1.1.1") && !this.algorithmIdentifier.algorithm.oid.equals("1.2.840.113549.1.1.10")) {
        	if (this.algorithmIdentifier.algorithm.oid.equals("1.2.840.10040.4.1")) {
        		parsedKey = new DsaPublicKey();
        		parsedKey.decode(actualKeyBytes, 0);
        	}
        	else if (this.algorithmIdentifier.algorithm.oid.equals("1.2.840.10045.2.1")) {
        		parsedKey = new BitString(actualKeyBytes);
        	}
        	else if (!this.algorithmIdentifier.algorithm.oid.equals("1.3.101.112") && !this.algorithmIdentifier.algorithm.oid.equals("1.3.101.113")) {
        		if (!this.algorithmIdentifier.algorithm.oid.equals("1.3.101.110") && !this.algorithmIdentifier.algorithm.oid.equals("1.3.101.111")) {
        			throw new ComponentException(225, "Unrecognized public key format (algorithm: " + this.algorithmIdentifier.algorithm.oid + ").");
        		}
        		parsedKey = new BitString(actualKeyBytes);
        	}
        	else {
        		parsedKey = new BitString(actualKeyBytes);
        	}
        }
        else {
            parsedKey = new RsaPublicKey();
            parsedKey.decode(actualKeyBytes, 0);
        }

        // Reached only once a key format was accepted, with the offset just past the BIT STRING.
        return this.finishParse(value, currentOffset);
    }
}
