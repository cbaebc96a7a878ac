/*
 * Client-side wrapper around a TlsProtocolHandler. The constructor creates the engine and applies
 * client-mode defaults: peer verification on, session resumption off, all cipher suites, and
 * default signature, group and key-share lists. The public methods forward configuration, incoming
 * bytes, outgoing data and handshake start to the engine, turning each checked TlsException into
 * an unchecked TlsRuntimeException. The client registers itself as the engine's listener, so
 * engine events arrive through its ClientListener methods and are relayed to the optional outer
 * listener, or dropped when there is none.
 */
package PeldaDor;

public class TlsClient implements ClientListener {

  private TlsProtocolHandler engine = null;
  /**
   * May be null; each callback checks it before forwarding.
   */
  private ClientListener listener = null;

  public TlsClient() {
    this(null);
  }

  public TlsClient(ClientListener listener) {
    this(listener, null);
  }

  /**
   * When lock is null, the client itself is passed as the engine's second argument, its lock, so
   * the engine always receives a non-null object there.
   */
  public TlsClient(ClientListener listener, Object lock) {
    this.listener = listener;
    // All defaults are applied inside one try, in order. A TlsException from any setter skips the
    // rest, and the engine keeps only the settings applied up to that point.
    try {
      this.engine = new TlsProtocolHandler(this, (lock != null ? lock : this));
      // The flag stays set while the defaults are applied. It is cleared after the try/catch, so
      // it is also cleared after a swallowed TlsException.
      this.engine.configuring = true;
      this.engine.setServerMode(false);
      this.engine.setVerifyPeer(true);
      this.engine.setSessionResumption(false);
      this.engine.setCipherSuites("*");
      // This default can be replaced later through setMaxRecordSize.
      this.engine.setMaxRecordSize(65535);

      // Default list of signature algorithms.
      this.engine.setSignatureAlgorithms("sha1-rsa,sha1-dsa,sha1-ecdsa,"
                   +"sha224-rsa,sha224-dsa,sha224-ecdsa,"
                   +"sha256-rsa,sha256-dsa,sha256-ecdsa,"
                   +"sha384-rsa,sha384-dsa,sha384-ecdsa,"
                   +"sha512-rsa,sha512-dsa,sha512-ecdsa");

      // Default list of supported named groups.
      this.engine.setNamedGroups("ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1");

      // Default list of supported groups.
      this.engine.setSupportedGroups("ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072");

      // Default list of supported signature schemes.
      this.engine.setSignatureSchemes("rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,"
                   +"rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,"
                   +"ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,"
                   +"ecdsa_secp521r1_sha512");

      // Default list of key share groups.
      this.engine.setKeyShareGroups("ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,"
                   +"ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192");
    }
    catch (TlsException e) {
      // configuration errors are ignored
    }
    this.engine.configuring = false;
  }

  public void setVerifyPeer(boolean should) {
    try {
      this.engine.setVerifyPeer(should);
    }
    catch (TlsException e) {
      // Checked TlsException is wrapped in the unchecked TlsRuntimeException; every public method
      // below follows the same pattern.
      throw new TlsRuntimeException(e);
    }
  }

  public void setServerName(String name) {
    try {
      // The parameter is built from the name alone and appended with addEntry.
      this.engine.addEntry(new ProtocolParameter(name));
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  /**
   * Adds a key entry through the engine's addEntry; setKeyEntry passes the same parameter to
   * setEntry instead.
   */
  public void addKeyEntry(int type, String file, String pass, String label) {
    try {
      this.engine.addEntry(new ProtocolParameter(type, file, pass, label));
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  public void setSessionResumption(boolean value) {
    try {
      this.engine.setSessionResumption(value);
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  public void setKeyEntry(int type, String file, String pass, String label) {
    try {
      this.engine.setEntry(new ProtocolParameter(type, file, pass, label));
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  public void setSignatureAlgorithms(String algos) {
    try {
      this.engine.setSignatureAlgorithms(algos);
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  public void setMaxRecordSize(int size) {
    try {
      this.engine.setMaxRecordSize(size);
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  public String getOption(String name) {
    try {
      return this.engine.getOption(name);
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  public void processInput(byte[] buffer, int offset, int length, int bufferLength) {
    try {
      // Buffer, offset, length and total buffer length are passed to the engine unchanged.
      this.engine.processInput(buffer, offset, length, bufferLength);
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  public void sendData(byte[] buffer, int offset, int length) {
    try {
      this.engine.sendData(buffer, offset, length);
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  public void startHandshake() {
    try {
      this.engine.startHandshake();
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  /**
   * The engine calls this and the other callbacks below because the client was passed to it as its
   * listener; each one forwards its arguments unchanged.
   */
  @Override
  public void onApplicationData(byte[] buf, int offset, int len) {
    if (null != this.listener) this.listener.onApplicationData(buf, offset, len);
  }

  @Override
  public void onAlert(int level, String msg) {
    if (null != this.listener) this.listener.onAlert(level, msg);
  }

  @Override
  public void onServerCertificate(byte[] cert, String subject, String serial, String hash, boolean[] chain) {
    if (null != this.listener) this.listener.onServerCertificate(cert, subject, serial, hash, chain);
  }

  @Override
  public void onHandshakeComplete() {
    if (null != this.listener) this.listener.onHandshakeComplete();
  }

  @Override
  public void onHandshakeData(byte[] buf, int offset, int len) {
    if (null != this.listener) this.listener.onHandshakeData(buf, offset, len);
  }

  @Override
  public void onClose() {
    if (null != this.listener) this.listener.onClose();
  }

  @Override
  public void onClientCertificate(byte[] cert, String subject, String serial, String hash, boolean[] chain) {
    if (null != this.listener) this.listener.onClientCertificate(cert, subject, serial, hash, chain);
  }

  @Override
  public void onWarning(String msg) {
    if (null != this.listener) this.listener.onWarning(msg);
  }

}
