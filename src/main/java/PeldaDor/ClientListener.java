package PeldaDor;

/**
 * Events of a TLS connection. The engine calls them on its TlsClient, which passes them on to the
 * application's listener.
 */
public interface ClientListener {

  /** Decrypted data received from the peer. */
  void onApplicationData(byte[] buf, int offset, int len);

  void onAlert(int level, String msg);

  /** accept[0] holds whether the JDK's trust store trusts the certificate; a listener may change it. */
  void onServerCertificate(byte[] cert, String subject, String serial, String hash, boolean[] accept);

  void onHandshakeComplete();

  /** Bytes to send to the peer: handshake messages and protected records. */
  void onHandshakeData(byte[] buf, int offset, int len);

  void onClose();

  /** Same as onServerCertificate, for the client's certificate in server mode. */
  void onClientCertificate(byte[] cert, String subject, String serial, String hash, boolean[] accept);

  void onWarning(String msg);

}
