package PeldaDor;

/**
 * Checked error of the TLS engines.
 */
public class TlsException extends Exception {

  public TlsException(String message, Throwable cause) {
    super(message, cause);
  }

}
