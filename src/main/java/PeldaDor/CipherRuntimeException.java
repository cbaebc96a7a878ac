package PeldaDor;

/**
 * Unchecked wrapper of a CipherException, thrown by BlockCipherFacade.
 */
public class CipherRuntimeException extends RuntimeException {

    public CipherRuntimeException(CipherException cause) {
        super(cause.getMessage(), cause);
    }
}
