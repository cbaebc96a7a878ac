package PeldaDor;

/**
 * An entry for the TLS engine: either the server's name, or a key taken from a key store file.
 */
public class ProtocolParameter {

  public final String serverName;
  /** Store format of the file; the JDK detects it from the file itself. */
  public final int type;
  public final String file;
  public final String password;
  /** Alias of the key in the store; null takes every key. */
  public final String label;

  public ProtocolParameter(String serverName) {
    this.serverName = serverName;
    this.type = 0;
    this.file = null;
    this.password = null;
    this.label = null;
  }

  public ProtocolParameter(int type, String file, String password, String label) {
    this.serverName = null;
    this.type = type;
    this.file = file;
    this.password = password;
    this.label = label;
  }

}
