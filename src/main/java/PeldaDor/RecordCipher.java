package PeldaDor;

import java.security.KeyPair;
import java.security.interfaces.RSAKey;

/**
 * An RSA key of the connection; the peer's has no private part. Its size is the modulus length in
 * bits.
 */
public class RecordCipher {

  public final KeyPair keys;

  public RecordCipher(KeyPair keys) {
    this.keys = keys;
  }

  public int getSize() {
    return ((RSAKey)keys.getPublic()).getModulus().bitLength();
  }

}
