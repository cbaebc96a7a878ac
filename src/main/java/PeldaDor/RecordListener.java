package PeldaDor;

/**
 * Events of the record-level TLS engine.
 */
public interface RecordListener {

  void onHandshakeData(byte[] data);

  void onHeartbeat(byte[] data);

  void onAlert(int level, String desc);

}
