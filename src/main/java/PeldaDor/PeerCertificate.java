package PeldaDor;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;

/**
 * The peer's certificate; its size limit is the length of its RSA key in bits.
 */
public class PeerCertificate {

  public final X509Certificate certificate;

  public PeerCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

  public int getSizeLimit() {
    return ((RSAKey)certificate.getPublicKey()).getModulus().bitLength();
  }

}
