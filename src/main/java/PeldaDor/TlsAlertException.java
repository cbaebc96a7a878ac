package PeldaDor;

/**
 * A TLS error that carries its alert code.
 */
public class TlsAlertException extends TlsException {

  public final int alert;

  public TlsAlertException(int alert, String message) {
    super(message, null);
    this.alert = alert;
  }

}
