package PeldaDor;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS engine without I/O of its own: the JDK's SSLEngine does the protocol. Bytes from the peer come
 * in through processInput; bytes to send go out through the listener's onHandshakeData.
 * Settings are kept as options by name and applied when the handshake starts. The JDK chooses
 * signature algorithms, schemes and groups itself, so those lists are only kept; and as each
 * handshake has a context of its own, no session is resumed.
 */
public class TlsProtocolHandler {

  /** Set by the client while it applies its defaults. */
  public boolean configuring;

  private static final char[] STORE_PASS = new char[0];
  private static final ByteBuffer NONE = ByteBuffer.allocate(0);

  private final ClientListener peer;
  private final Object lock;
  private final HashMap<String, String> options = new HashMap<String, String>();
  private KeyStore keys;
  private SSLEngine ssl;
  private ByteBuffer input = NONE;
  /** Application data waiting for the handshake to finish. */
  private ByteBuffer pending = NONE;
  private boolean complete;
  private boolean closed;

  public TlsProtocolHandler(ClientListener peer, Object lock) {
    this.peer = peer;
    this.lock = lock;
  }

  public void setServerMode(boolean value) throws TlsException {
    options.put("ServerMode", String.valueOf(value));
  }

  public void setVerifyPeer(boolean value) throws TlsException {
    options.put("VerifyPeer", String.valueOf(value));
  }

  public void setSessionResumption(boolean value) throws TlsException {
    options.put("SessionResumption", String.valueOf(value));
  }

  /** "*" enables the JDK's default suites, otherwise a comma separated list of suite names. */
  public void setCipherSuites(String value) throws TlsException {
    options.put("CipherSuites", value);
  }

  /** Most bytes of data in one record sent; records from the peer are not limited. */
  public void setMaxRecordSize(int value) throws TlsException {
    options.put("MaxRecordSize", String.valueOf(value));
  }

  public void setSignatureAlgorithms(String value) throws TlsException {
    options.put("SignatureAlgorithms", value);
  }

  public void setNamedGroups(String value) throws TlsException {
    options.put("NamedGroups", value);
  }

  public void setSupportedGroups(String value) throws TlsException {
    options.put("SupportedGroups", value);
  }

  public void setSignatureSchemes(String value) throws TlsException {
    options.put("SignatureSchemes", value);
  }

  public void setKeyShareGroups(String value) throws TlsException {
    options.put("KeyShareGroups", value);
  }

  public String getOption(String name) throws TlsException {
    return options.get(name);
  }

  /**
   * A server name entry sets the name sent to the server and checked against its certificate; a key
   * entry adds the key(s) of a key store file.
   */
  public void addEntry(ProtocolParameter entry) throws TlsException {
    if (entry.serverName != null) {
      options.put("ServerName", entry.serverName);
      return;
    }
    try {
      char[] pass = entry.password == null ? STORE_PASS : entry.password.toCharArray();
      KeyStore store = KeyStore.getInstance(new File(entry.file), pass);
      if (keys == null) {
        keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
      }
      for (String alias : Collections.list(store.aliases())) {
        if (store.isKeyEntry(alias) && (entry.label == null || entry.label.equals(alias)))
          keys.setKeyEntry(alias, store.getKey(alias, pass), STORE_PASS, store.getCertificateChain(alias));
      }
    }
    catch (Exception e) {
      throw new TlsException("Cannot load the key entry: " + e.getMessage(), e);
    }
  }

  /** Replaces the keys added so far. */
  public void setEntry(ProtocolParameter entry) throws TlsException {
    if (entry.serverName == null) keys = null;
    addEntry(entry);
  }

  public void startHandshake() throws TlsException {
    synchronized (lock) {
      try {
        ssl = createEngine();
        ssl.beginHandshake();
        run();
      }
      catch (Exception e) {
        throw fail(e);
      }
    }
  }

  /** Takes bytes received from the peer; bufferLength is not needed here. */
  public void processInput(byte[] buffer, int offset, int length, int bufferLength) throws TlsException {
    synchronized (lock) {
      ByteBuffer more = ByteBuffer.allocate(input.remaining() + length);
      more.put(input).put(buffer, offset, length).flip();
      input = more;
      try {
        run();
      }
      catch (Exception e) {
        throw fail(e);
      }
    }
  }

  public void sendData(byte[] buffer, int offset, int length) throws TlsException {
    synchronized (lock) {
      if (ssl == null) throw new TlsException("The handshake has not been started.", null);
      if (ssl.isOutboundDone()) throw new TlsException("The connection is closed.", null);
      ByteBuffer more = ByteBuffer.allocate(pending.remaining() + length);
      more.put(pending).put(buffer, offset, length).flip();
      pending = more;
      try {
        if (ssl.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) wrap(pending);
      }
      catch (Exception e) {
        throw fail(e);
      }
    }
  }

  private SSLEngine createEngine() throws Exception {
    SSLContext context = SSLContext.getInstance("TLS");
    KeyManagerFactory kmf = null;
    if (keys != null) {
      kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, STORE_PASS);
    }
    context.init(kmf == null ? null : kmf.getKeyManagers(), new TrustManager[] { new PeerTrust() }, null);
    String name = options.get("ServerName");
    SSLEngine engine = name == null ? context.createSSLEngine() : context.createSSLEngine(name, -1);
    boolean server = "true".equals(options.get("ServerMode"));
    boolean verify = "true".equals(options.get("VerifyPeer"));
    engine.setUseClientMode(!server);
    if (server) engine.setNeedClientAuth(verify);
    String suites = options.get("CipherSuites");
    if (suites != null && !"*".equals(suites)) engine.setEnabledCipherSuites(suites.split(","));
    SSLParameters params = engine.getSSLParameters();
    if (name != null) {
      params.setServerNames(List.of(new SNIHostName(name)));
      if (verify && !server) params.setEndpointIdentificationAlgorithm("HTTPS");
    }
    engine.setSSLParameters(params);
    return engine;
  }

  /**
   * Runs the engine until it needs more bytes from the peer.
   */
  private void run() throws Exception {
    for (;;) {
      HandshakeStatus status = ssl.getHandshakeStatus();
      if (status == HandshakeStatus.NEED_TASK) {
        Runnable task;
        while ((task = ssl.getDelegatedTask()) != null) task.run();
      }
      else if (status == HandshakeStatus.NEED_WRAP) {
        wrap(NONE);
      }
      else if (status == HandshakeStatus.NOT_HANDSHAKING && pending.hasRemaining()) {
        wrap(pending);
      }
      else if (!unwrap()) {
        return;
      }
    }
  }

  /**
   * Sends what the engine makes of data, at most MaxRecordSize bytes of it to a record. Data the
   * engine takes none of (a handshake is running) stays in the buffer.
   */
  private void wrap(ByteBuffer data) throws Exception {
    String max = options.get("MaxRecordSize");
    SSLEngineResult result;
    do {
      ByteBuffer out = ByteBuffer.allocate(ssl.getSession().getPacketBufferSize());
      ByteBuffer part = data.slice(data.position(), Math.min(data.remaining(), max == null ? data.remaining() : Integer.parseInt(max)));
      result = ssl.wrap(part, out);
      data.position(data.position() + result.bytesConsumed());
      if (out.position() > 0) peer.onHandshakeData(out.array(), 0, out.position());
      finished(result);
      if (result.getStatus() == SSLEngineResult.Status.CLOSED && data.hasRemaining())
        throw new TlsException("The connection is closed.", null);
    } while (data.hasRemaining() && result.bytesConsumed() > 0);
  }

  /** Returns false when more input is needed or the connection is closed. */
  private boolean unwrap() throws Exception {
    ByteBuffer out = ByteBuffer.allocate(ssl.getSession().getApplicationBufferSize());
    SSLEngineResult result = ssl.unwrap(input, out);
    if (out.position() > 0) peer.onApplicationData(out.array(), 0, out.position());
    finished(result);
    if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
      if (!closed) {
        closed = true;
        ssl.closeOutbound();
        wrap(NONE);
        peer.onClose();
      }
      return false;
    }
    return result.getStatus() == SSLEngineResult.Status.OK
        && (result.bytesConsumed() > 0 || ssl.getHandshakeStatus() == HandshakeStatus.NEED_TASK
            || ssl.getHandshakeStatus() == HandshakeStatus.NEED_WRAP);
  }

  private void finished(SSLEngineResult result) {
    if (result.getHandshakeStatus() == HandshakeStatus.FINISHED && !complete) {
      complete = true;
      peer.onHandshakeComplete();
    }
  }

  /**
   * Sends the engine's alert, if it has one, tells the listener and gives the error as a TlsException.
   */
  private TlsException fail(Exception e) {
    try {
      if (ssl != null && ssl.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) wrap(NONE);
    }
    catch (Exception ignored) {
      // the connection is failing already
    }
    peer.onAlert(2, e.getMessage());
    return new TlsException(e.getMessage(), e);
  }

  /**
   * Asks the JDK's trust store about the peer's certificate, then lets the listener accept or
   * reject it. With VerifyPeer off any certificate is taken.
   */
  private class PeerTrust implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      check(chain, authType, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      check(chain, authType, true);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }

    private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
      boolean[] accept = { true };
      X509Certificate cert = chain[0];
      String hash;
      try {
        hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore)null);
        X509TrustManager jdk = (X509TrustManager)tmf.getTrustManagers()[0];
        try {
          if (server) jdk.checkServerTrusted(chain, authType);
          else jdk.checkClientTrusted(chain, authType);
        }
        catch (CertificateException e) {
          accept[0] = false;
        }
      }
      catch (GeneralSecurityException e) {
        throw new CertificateException(e);
      }
      String subject = cert.getSubjectX500Principal().getName();
      String serial = cert.getSerialNumber().toString(16);
      if (server) peer.onServerCertificate(cert.getEncoded(), subject, serial, hash, accept);
      else peer.onClientCertificate(cert.getEncoded(), subject, serial, hash, accept);
      if ("true".equals(options.get("VerifyPeer")) && !accept[0])
        throw new CertificateException("The certificate of the peer was not accepted.");
    }
  }

}
