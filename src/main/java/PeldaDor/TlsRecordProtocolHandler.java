package PeldaDor;

import java.util.HashMap;
import java.util.HexFormat;

/**
 * Settings of the record-level TLS engine, kept as options by name. It takes no input of its own,
 * so nothing calls the listener back yet.
 */
public class TlsRecordProtocolHandler {

  /** Set by the client while it applies its defaults. */
  public boolean configuring;

  private final HashMap<String, String> options = new HashMap<String, String>();

  public TlsRecordProtocolHandler(RecordListener peer, Object lock) {
  }

  public void setServerMode(boolean value) throws TlsException {
    options.put("ServerMode", String.valueOf(value));
  }

  public void setVerifyPeer(boolean value) throws TlsException {
    options.put("VerifyPeer", String.valueOf(value));
  }

  public void setMaxRecordSize(int value) throws TlsException {
    options.put("MaxRecordSize", String.valueOf(value));
  }

  public void setKey(byte[] key) throws TlsException {
    options.put("Key", HexFormat.of().formatHex(key));
  }

  public void setOptions(int value) throws TlsException {
    options.put("Options", String.valueOf(value));
  }

  public String getOption(String name) throws TlsException {
    return options.get(name);
  }

}
