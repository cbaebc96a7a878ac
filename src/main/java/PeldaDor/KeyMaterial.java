package PeldaDor;

/**
 * Container of one side's cipher keys.
 */
public class KeyMaterial {

  public CipherKeys keys = new CipherKeys();

  private byte[] key;
  private byte[] iv;

  /** True once a key is set: records in this direction are then protected. */
  public boolean isEncrypted() {
    return key != null;
  }

  public void init(byte[] key, byte[] iv) {
    setKey(key);
    setIv(iv);
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  public void setIv(byte[] iv) {
    this.iv = iv;
  }

}
