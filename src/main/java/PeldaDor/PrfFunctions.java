package PeldaDor;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pseudo-random functions of SSL 3.0 and TLS. The seed is the label followed by the seed proper.
 */
public class PrfFunctions {

  /** TLS 1.2 PRF with SHA-256 (RFC 5246 section 5). */
  public static byte[] prfSha256(byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
    return pHash("HmacSHA256", secret, seed, length);
  }

  public static byte[] prfSha384(byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
    return pHash("HmacSHA384", secret, seed, length);
  }

  /** TLS 1.0 and 1.1: P_MD5 over the first half of the secret XOR P_SHA1 over the second half. */
  public static byte[] prfMd5Sha1(byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
    int half = (secret.length + 1) / 2;
    byte[] s1 = new byte[half];
    byte[] s2 = new byte[half];
    System.arraycopy(secret, 0, s1, 0, half);
    System.arraycopy(secret, secret.length - half, s2, 0, half);
    byte[] out = pHash("HmacMD5", s1, seed, length);
    byte[] sha = pHash("HmacSHA1", s2, seed, length);
    for (int i = 0; i < length; i++) out[i] ^= sha[i];
    return out;
  }

  /** SSL 3.0: MD5(secret + SHA1("A" + secret + seed)) + MD5(secret + SHA1("BB" + secret + seed)) + ... */
  public static byte[] ssl3Prf(byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    MessageDigest sha = MessageDigest.getInstance("SHA-1");
    byte[] out = new byte[length];
    for (int i = 0, pos = 0; pos < length; i++, pos += 16) {
      for (int j = 0; j <= i; j++) sha.update((byte)('A' + i));
      sha.update(secret);
      md5.update(secret);
      byte[] block = md5.digest(sha.digest(seed));
      System.arraycopy(block, 0, out, pos, Math.min(16, length - pos));
    }
    return out;
  }

  /** P_hash: HMAC(secret, A(i) + seed) for A(0) = seed, A(i) = HMAC(secret, A(i-1)). */
  private static byte[] pHash(String mac, byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
    Mac hmac = Mac.getInstance(mac);
    hmac.init(new SecretKeySpec(secret, mac));
    byte[] out = new byte[length];
    byte[] a = seed;
    for (int pos = 0; pos < length; ) {
      a = hmac.doFinal(a);
      hmac.update(a);
      byte[] block = hmac.doFinal(seed);
      int n = Math.min(block.length, length - pos);
      System.arraycopy(block, 0, out, pos, n);
      pos += n;
    }
    return out;
  }

}
