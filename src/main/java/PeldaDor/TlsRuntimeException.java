package PeldaDor;

/**
 * Unchecked wrapper of a TlsException, thrown by the client classes.
 */
public class TlsRuntimeException extends RuntimeException {

  public TlsRuntimeException(TlsException cause) {
    super(cause.getMessage(), cause);
  }

}
