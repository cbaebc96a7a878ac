package PeldaDor;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Base of the key data classes: the key type and the JCA keys built from the raw values.
 */
class KeyData {

    int keyType;

    PublicKey publicKeyObject;

    PrivateKey privateKeyObject;

    /**
     * The key factory of the algorithm, from the named provider, or from any when none is named.
     */
    KeyFactory getKeyFactory(String algorithm, String provider) throws GeneralSecurityException {
        return provider == null || provider.isEmpty() ? KeyFactory.getInstance(algorithm)
                : KeyFactory.getInstance(algorithm, provider);
    }

    /** Key size in bits. */
    public int getKeySize() {
        return 0;
    }
}
