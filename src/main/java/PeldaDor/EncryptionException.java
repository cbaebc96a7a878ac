package PeldaDor;

/**
 * Unchecked wrapper of an engine error, thrown by TripleDesEncryptor.
 */
public class EncryptionException extends RuntimeException {

    public EncryptionException(ComponentException cause) {
        super(cause.getMessage(), cause);
    }
}
