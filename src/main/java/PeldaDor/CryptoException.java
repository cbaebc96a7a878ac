package PeldaDor;

/**
 * Error of the hash and key derivation classes.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }
}
