package PeldaDor;

/**
 * The cipher suite that a side's keys belong to, by its standard name (such as
 * TLS_RSA_WITH_AES_128_CBC_SHA256).
 */
public class CipherKeys {

  public String cipherSuite = "";

  /**
   * 0 = MD5SHA1 before TLS 1.2, 2 = SHA384 for suites that end in SHA384, else 1 = SHA256.
   */
  public int prfAlgorithmFor(short version) {
    if (version < 771 && (version & 0xffff) != 0xFEFD) return 0;
    return cipherSuite.endsWith("SHA384") ? 2 : 1;
  }

  /** Export suites limit the RSA key to 512 bits. */
  public boolean hasKeyLimit() {
    return cipherSuite.contains("_EXPORT");
  }

}
