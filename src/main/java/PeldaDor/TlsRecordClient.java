/*
 * Client-side wrapper around a TlsRecordProtocolHandler. The constructor configures it in client
 * mode with peer verification, a maximum record size of 4, an empty key and options 0, ignoring
 * any TlsException during setup. Option lookup wraps TlsException in TlsRuntimeException.
 * Handshake data, heartbeat and alert events from the engine are relayed to an optional listener.
 */
package PeldaDor;

public class TlsRecordClient implements RecordListener {

  private TlsRecordProtocolHandler engine = null;
  private RecordListener listener = null;

  public TlsRecordClient() {
    this(null);
  }

  public TlsRecordClient(RecordListener listener) {
    this(listener, null);
  }

  public TlsRecordClient(RecordListener listener, Object lock) {
    this.listener = listener;
    try {
      // As in TlsClient, a null lock is replaced by the client itself.
      this.engine = new TlsRecordProtocolHandler(this, (lock != null ? lock : this));
      this.engine.configuring = true;
      this.engine.setServerMode(false);
      this.engine.setVerifyPeer(true);
      this.engine.setMaxRecordSize(4);
      this.engine.setKey(new byte[0]);
      this.engine.setOptions(0);
    }
    catch (TlsException e) {
      // configuration errors are ignored
    }
    // The flag is cleared after the try/catch, whether or not configuration failed.
    this.engine.configuring = false;
  }

  public String getProperty(String name) {
    try {
      return this.engine.getOption(name);
    }
    catch (TlsException e) {
      throw new TlsRuntimeException(e);
    }
  }

  @Override
  public void onHandshakeData(byte[] data) {
    if (null != this.listener) this.listener.onHandshakeData(data);
  }

  @Override
  public void onHeartbeat(byte[] data) {
    if (null != this.listener) this.listener.onHeartbeat(data);
  }

  @Override
  public void onAlert(int level, String desc) {
    if (null != this.listener) this.listener.onAlert(level, desc);
  }

}
