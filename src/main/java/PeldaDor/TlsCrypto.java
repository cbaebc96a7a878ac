package PeldaDor;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * RSA encryption with the session's temporary key, and the TLS handshake digests.
 */
public class TlsCrypto {

  private SessionParameters parameters;

  public void setParameters(SessionParameters parameters) {
    this.parameters = parameters;
  }

  public byte[] encrypt(byte[] data) throws TlsException {
    return RecordProtocol.encrypt(parameters.key, data);
  }

  public byte[] decrypt(byte[] data) throws TlsException {
    return RecordProtocol.decrypt(parameters.key, data);
  }

  /**
   * MD5SHA1 is the MD5 digest followed by the SHA-1 digest (TLS 1.0 and 1.1); SHA256 and SHA384 are
   * SHA-2.
   */
  public static byte[] digest(String name, byte[] data) throws TlsException {
    try {
      if ("MD5SHA1".equals(name)) {
        byte[] both = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(data), 36);
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, both, 16, 20);
        return both;
      }
      return MessageDigest.getInstance(name.replace("SHA", "SHA-")).digest(data);
    }
    catch (GeneralSecurityException e) {
      throw new TlsException(e.getMessage(), e);
    }
  }

  /** A new temporary RSA key of the given size in bits. */
  public static SessionParameters createParameters(int bits) throws TlsException {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(bits);
      return new SessionParameters(new RecordCipher(generator.generateKeyPair()));
    }
    catch (GeneralSecurityException e) {
      throw new TlsException(e.getMessage(), e);
    }
  }

}
