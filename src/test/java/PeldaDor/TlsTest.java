/*
 * Tests a TLS client and its helpers. The JDK's own TLS server runs on a local port, and a Wire
 * listener writes the client's outgoing bytes to the socket and feeds socket bytes back through
 * processInput until a condition holds. Other tests drive the connection state directly (PRF,
 * verify data, signing, export limits), a timeout-bound input stream filled from another thread,
 * and logging wrappers whose output a Recorder collects.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import org.junit.jupiter.api.Test;

class TlsTest {

  /** Self-signed key for CN=localhost, made once with keytool (store password "changeit"). */
  static final String KEYSTORE = "src/test/resources/tls-test.p12";

  /** The JDK's TLS server on localhost: echoes two messages with "echo:" before each. */
  static SSLServerSocket echoServer() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(KEYSTORE)) {
      // The same password unlocks the store here and the key inside it on the KeyManagerFactory
      // below.
      ks.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    // Null trust managers and random leave those to the JDK defaults; only the server's own key is
    // supplied.
    ctx.init(kmf.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free port, which the tests read back with getLocalPort.
    SSLServerSocket server = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket(0);
    Thread t = new Thread(() -> {
      // Only one connection is accepted, and leaving this block closes it, which the client later
      // sees as the server closing.
      try (Socket s = server.accept()) {
        byte[] buf = new byte[100];
        // Each read is echoed as one message, so each test message must arrive in a single read.
        for (int i = 0; i < 2; i++) {
          int n = s.getInputStream().read(buf);
          s.getOutputStream().write(("echo:" + new String(buf, 0, n)).getBytes());
        }
      }
      catch (Exception e) {
        // the failing handshake ends here
      }
    });
    // As a daemon, the thread does not keep the JVM running if a test ends before the server does.
    t.setDaemon(true);
    t.start();
    return server;
  }

  /** Moves the client's bytes over a socket and records what the client reports. */
  static class Wire implements ClientListener {
    final OutputStream out;
    /**
     * The decision handed back to the client in onServerCertificate.
     */
    final boolean trust;
    final StringBuilder received = new StringBuilder();
    String subject;
    boolean complete;
    boolean closed;
    int alert;

    Wire(OutputStream out, boolean trust) {
      this.out = out;
      this.trust = trust;
    }

    /**
     * Checks done before each read, so it returns at once if the condition already holds; end of
     * stream fails the test instead of looping.
     */
    void readUntil(TlsClient client, InputStream in, java.util.function.BooleanSupplier done) throws Exception {
      byte[] buf = new byte[4096];
      while (!done.getAsBoolean()) {
        int n = in.read(buf);
        if (n < 0) fail("connection closed");
        client.processInput(buf, 0, n, buf.length);
      }
    }

    /**
     * Decrypted data is appended in arrival order, so tests compare the whole concatenation.
     */
    public void onApplicationData(byte[] buf, int offset, int len) { received.append(new String(buf, offset, len)); }
    /**
     * Only the level of the latest alert is kept.
     */
    public void onAlert(int level, String msg) { alert = level; }
    /**
     * accept[0] arrives false for this self-signed key, and the wire's own trust value then
     * decides.
     */
    public void onServerCertificate(byte[] cert, String subject, String serial, String hash, boolean[] accept) {
      this.subject = subject;
      assertFalse(accept[0], "a self-signed key is not in the JDK's trust store");
      accept[0] = trust;
    }
    public void onHandshakeComplete() { complete = true; }
    /**
     * A write failure is rethrown unchecked, so it surfaces from whichever client call produced
     * the bytes.
     */
    public void onHandshakeData(byte[] buf, int offset, int len) {
      try {
        out.write(buf, offset, len);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    public void onClose() { closed = true; }
    public void onClientCertificate(byte[] cert, String subject, String serial, String hash, boolean[] accept) { }
    public void onWarning(String msg) { }
  }

  @Test
  void clientHandshakesAndExchangesTwoMessages() throws Exception {
    try (SSLServerSocket server = echoServer(); Socket s = new Socket("localhost", server.getLocalPort())) {
      Wire wire = new Wire(s.getOutputStream(), true);
      TlsClient client = new TlsClient(wire);
      client.setSignatureAlgorithms("sha256-ecdsa");  // must leave the cipher suites alone
      client.setMaxRecordSize(512);  // limits the client's records, not the server's
      // Sending before startHandshake is rejected with this message.
      assertEquals("The handshake has not been started.",
          assertThrows(TlsRuntimeException.class, () -> client.sendData("one".getBytes(), 0, 3)).getMessage());
      client.startHandshake();
      client.sendData("one".getBytes(), 0, 3);  // waits for the handshake
      wire.readUntil(client, s.getInputStream(), () -> wire.received.toString().equals("echo:one"));
      assertEquals("CN=localhost", wire.subject);
      // Offset 1 and length 3 skip the leading x, so only "two" is sent and echoed.
      client.sendData("xtwo".getBytes(), 1, 3);
      wire.readUntil(client, s.getInputStream(), () -> wire.received.toString().equals("echo:oneecho:two"));
      // the server closes after two messages
      wire.readUntil(client, s.getInputStream(), () -> wire.closed);
      // After the server's close has been processed, further sends are refused.
      assertEquals("The connection is closed.",
          assertThrows(TlsRuntimeException.class, () -> client.sendData("three".getBytes(), 0, 5)).getMessage());
    }
  }

  @Test
  void untrustedServerFailsTheHandshake() throws Exception {
    try (SSLServerSocket server = echoServer(); Socket s = new Socket("localhost", server.getLocalPort())) {
      // With trust false the listener rejects the certificate.
      Wire wire = new Wire(s.getOutputStream(), false);
      TlsClient client = new TlsClient(wire);
      client.startHandshake();
      // The rejection comes out of processInput as a TlsRuntimeException wrapping a TlsException,
      // after an alert of level 2 reaches the listener.
      TlsRuntimeException e = assertThrows(TlsRuntimeException.class,
          () -> wire.readUntil(client, s.getInputStream(), () -> wire.complete));
      assertTrue(e.getCause() instanceof TlsException);
      assertEquals(2, wire.alert);
      assertFalse(wire.complete);
    }
  }

  @Test
  void connectionStateDerivesKeysAndVerifyData() throws Exception {
    TlsConnectionState state = new TlsConnectionState();
    // 771 is the TLS 1.2 wire version.
    state.protocolVersion = 771;
    state.clientKeys.keys.cipherSuite = "TLS_RSA_WITH_AES_256_GCM_SHA384";
    state.updatePrfAlgorithm();
    // A suite ending in SHA384 is expected to select PRF value 2; the SHA256 suite below is set
    // before the vector is checked.
    assertEquals(2, state.prfAlgorithm);
    state.clientKeys.keys.cipherSuite = "TLS_RSA_WITH_AES_128_CBC_SHA256";
    state.updatePrfAlgorithm();
    // TLS 1.2 PRF test vector: secret, "test label" + seed
    byte[] prf = state.applyPrf(HexFormat.of().parseHex("9bbe436ba940f017b17652849a71db35"),
        HexFormat.of().parseHex("74657374206c6162656ca0ba9f936cda311827a6f796ffd5198c"), 16);
    // Asking for 16 bytes gives the 32 hex digits of the expected output.
    assertEquals("e3f229ba727be17b8d122620557cd453", HexFormat.of().formatHex(prf));
    // TLS 1.3 CertificateVerify content: 64 spaces, the context, a zero byte, the SHA-256 hash
    state.protocolVersion = 772;
    byte[] v = state.computeVerifyData(new byte[0], false);
    // 130 bytes = 64 spaces + 33 context characters + 1 zero byte + 32 hash bytes, for an empty
    // transcript with false selecting the server context.
    assertEquals(130, v.length);
    assertEquals("TLS 1.3, server CertificateVerify", new String(v, 64, 33));
    state.prfAlgorithm = 7;
    // An unrecognised PRF value makes computeFinishedHash throw an alert exception carrying 276.
    assertEquals(276, assertThrows(TlsAlertException.class, () -> state.computeFinishedHash(new byte[0])).alert);
  }

  @Test
  void connectionStateSignsAndUsesTheExportKey() throws Exception {
    TlsConnectionState state = new TlsConnectionState();
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    // A 1024-bit key is over 512 bits, which makes the export case below apply.
    g.initialize(1024);
    // One cipher serves both directions, so this state can decrypt what it encrypts.
    state.writeCipher = state.readCipher = new RecordCipher(g.generateKeyPair());
    byte[] data = "server params".getBytes();
    byte[] mac = state.sign(data, "SHA256", false);
    // The signature verifies for the signed data and, on the next line, fails for different data.
    assertTrue(state.verifySignature(data, mac, "SHA256", false));
    assertFalse(state.verifySignature("other params".getBytes(), mac, "SHA256", false));
    // an export suite with a key over 512 bits uses the shared 512-bit temporary key
    state.clientKeys.keys.cipherSuite = "TLS_RSA_EXPORT_WITH_RC4_40_MD5";
    // The export suite is expected to cap records at 512.
    assertEquals(512, state.getRecordSizeLimit());
    state.setSessionParams(TlsConnectionState.getCachedSpec());
    // After loading the cached spec, an encrypt-then-decrypt round trip returns the original
    // bytes.
    assertArrayEquals(data, state.decryptRecord(state.encryptRecord(data)));
  }

  @Test
  void timeoutStreamWaitsForBytesThenTimesOut() throws Exception {
    boolean[] connected = { true };
    TimeoutInputStream in = new TimeoutInputStream(1, () -> connected[0]);
    // Reset installs an empty buffer before any bytes arrive.
    in.reset(new ResponseBuffer());
    // The writer sleeps first, so the read below must wait for the bytes rather than return early.
    new Thread(() -> {
      try {
        Thread.sleep(100);
        in.appendBytes("xhello".getBytes(), 1, 5);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).start();
    byte[] b = new byte[5];
    assertEquals(5, in.read(b, 0, 5));
    assertEquals("hello", new String(b));
    // With the buffer drained and the connection still up, a read ends in a timeout.
    assertEquals("The operation timed out.", assertThrows(IOException.class, () -> in.read()).getMessage());
    connected[0] = false;
    // Once disconnected, an empty buffer reads as end of stream.
    assertEquals(-1, in.read());
    in.reset(new ResponseBuffer());
    // After a fresh reset with nothing received, a disconnected stream reports no response instead
    // of end of stream.
    assertEquals("No response received from the server.", assertThrows(IOException.class, () -> in.read()).getMessage());
  }

  /** Keeps what is logged, traced and dumped. */
  static class Recorder implements LogWriter {
    /**
     * Entries are separated by '|' so tests can compare the whole sequence as one string.
     */
    final StringBuilder out = new StringBuilder();
    public boolean isEnabled() { return true; }
    public void write(String prefix, byte[] b, int off, int len) { out.append(prefix).append(new String(b, off, len)).append('|'); }
    /**
     * The category is dropped; only level and message are kept.
     */
    public void log(int level, String category, String message) { out.append(level).append(' ').append(message).append('|'); }
    public void dump(int level, String category, byte[] b, int off, int len) { out.append(level).append(' ').append(new String(b, off, len)).append('|'); }
  }

  @Test
  void wireLoggingCopiesTheBytesFromTheirOffset() throws Exception {
    Recorder trace = new Recorder();
    TraceStreamListener listener = new TraceStreamListener();
    listener.setTracer(trace);
    listener.setTag("c1");
    listener.onReceive("..in..".getBytes(), 2, 2);
    listener.onSend("xxout".getBytes(), 2, 3);
    // Each event gives a level 3 log line with the length and a level 5 dump of just the bytes
    // from the given offset.
    assertEquals("3 DataIn, Length: 2|5 in|3 Send Begin - Length: 3|5 out|", trace.out.toString());

    Recorder wire = new Recorder();
    // The header is written once, with an added CRLF, before the first data.
    InputStream in = new LoggingInputStream(new ByteArrayInputStream("abcd".getBytes()), wire, "< ", "GET /\r\n");
    byte[] b = new byte[6];
    assertEquals(3, in.read(b, 2, 3));
    assertEquals('d', in.read());
    assertEquals(-1, in.read(b, 0, 6));
    // Each read logs only the bytes it returned, and the end-of-stream read logs nothing.
    assertEquals("< GET /\r\n\r\n|< abc|< d|", wire.out.toString());
  }

}
