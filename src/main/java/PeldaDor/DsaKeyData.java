package PeldaDor;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * DSA key parameters and the keys built from them.
 */
class DsaKeyData extends KeyData {

    /** The private value X. */
    public BigInteger privateKey = null;

    /** The P parameter. */
    public BigInteger prime = null;

    /** The Q parameter. */
    public BigInteger subprime = null;

    /** The G parameter. */
    public BigInteger generator = null;

    /** The public value Y. */
    public BigInteger publicKey = null;

    /**
     * Initializes a new instance of the <code>DsaKeyData</code> class.
     */
    public DsaKeyData() {
        keyType = 2;
    }

    /**
     * Builds the keys.
     *
     * @param provider the provider
     */
    public void buildKeys(String provider) {
        // All of the domain parameters are required.
        if (prime == null || subprime == null || generator == null) {
            // P, Q and G are all required, even when only the private value is given.
            throw new KeyDataException(280, "DSA key data is missing one or more parameters.");
        }

        // If neither the public key or the private key were given, then
        // we have nothing to work with.
        if (publicKey == null && privateKey == null) {
            throw new KeyDataException(280, "DSA key data contained no public or private values.");
        }

        // Derive the public value from the private one.
        if (publicKey == null) {
            // Y = G^X mod P. For example, G=3, X=2 and P=7 give 9 mod 7 = 2.
            publicKey = generator.modPow(privateKey, prime);
        }

        // Any failure from the factory becomes the same KeyDataException, and the original cause
        // is not kept.
        try {
            // Make a public/private key pair.
            KeyFactory factory = getKeyFactory("DSA", provider);

            if (publicKey != null) {
                publicKeyObject = factory.generatePublic(new DSAPublicKeySpec(publicKey, prime, subprime, generator));
            }

            if (privateKey != null) {
                privateKeyObject = factory.generatePrivate(new DSAPrivateKeySpec(privateKey, prime, subprime, generator));
            }
        } catch (Exception e) {
            // Some error occurred; we don't care which.
            throw new KeyDataException(280, "Could not validate DSA key data.");
        }
    }

    @Override
    public int getKeySize() {
        // Key size is the bit length of P, or 0 while P is unset.
        return (prime != null) ? prime.bitLength() : 0;
    }
}
