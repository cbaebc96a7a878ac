/*
 * Static wrappers around the JDK's Cipher and Signature classes. Each call creates a new instance,
 * initialises it with one half of the RecordCipher's KeyPair and runs it once. Any
 * GeneralSecurityException is rethrown as a TlsException with the same message and cause.
 * Encryption and verification use the public key, while decryption and signing need the private
 * key.
 */
package PeldaDor;

import java.security.GeneralSecurityException;
import java.security.Signature;
import javax.crypto.Cipher;

/**
 * RSA operations with the connection's keys: PKCS #1 encryption and signatures. The hash is named as
 * in TlsCrypto.digest (MD5SHA1, SHA256, SHA384...).
 */
public class RecordProtocol {

  public static byte[] encrypt(RecordCipher key, byte[] data) throws TlsException {
    try {
      // Each call gets its own Cipher, so no cipher state carries over between calls.
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.ENCRYPT_MODE, key.keys.getPublic());
      return rsa.doFinal(data);
    }
    catch (GeneralSecurityException e) {
      throw new TlsException(e.getMessage(), e);
    }
  }

  public static byte[] decrypt(RecordCipher key, byte[] data) throws TlsException {
    try {
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.DECRYPT_MODE, key.keys.getPrivate());
      return rsa.doFinal(data);
    }
    catch (GeneralSecurityException e) {
      throw new TlsException(e.getMessage(), e);
    }
  }

  /** The flags and the count select nothing that the JDK's signature needs. */
  public static byte[] sign(RecordCipher key, byte[] data, String hash, boolean flag, boolean last, int count)
      throws TlsException {
    try {
      Signature s = signature(hash);
      s.initSign(key.keys.getPrivate());
      s.update(data);
      return s.sign();
    }
    catch (GeneralSecurityException e) {
      throw new TlsException(e.getMessage(), e);
    }
  }

  public static boolean verify(RecordCipher key, byte[] signature, byte[] data, String hash, boolean flag,
      int count, boolean last) throws TlsException {
    try {
      Signature s = signature(hash);
      s.initVerify(key.keys.getPublic());
      s.update(data);
      return s.verify(signature);
    }
    catch (GeneralSecurityException e) {
      throw new TlsException(e.getMessage(), e);
    }
  }

  private static Signature signature(String hash) throws GeneralSecurityException {
    // MD5SHA1 maps to the algorithm MD5andSHA1withRSA, and any other name gets withRSA appended,
    // so SHA256 becomes SHA256withRSA. An unknown name throws NoSuchAlgorithmException, which the
    // callers rethrow as TlsException.
    return Signature.getInstance("MD5SHA1".equals(hash) ? "MD5andSHA1withRSA" : hash + "withRSA");
  }

}
