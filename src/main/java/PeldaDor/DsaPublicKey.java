package PeldaDor;

/**
 * DSA public key of a SubjectPublicKeyInfo: the INTEGER y, kept as its content octets.
 */
class DsaPublicKey extends SupportBase {

    DsaPublicKey() {
        super(2);
    }
}
