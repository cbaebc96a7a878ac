/*
 * Declares the callbacks through which a client reports alerts, warnings, state and version
 * changes, protocol errors, session details, records, certificate data and key exchange values, on
 * top of what BaseWriter declares.
 */
package PeldaDor;

/**
 * Receives events from a client.
 */
public interface ClientEventHandler extends BaseWriter {

  public void onAlert(int level, String text);

  public void onWarning(int level, String text);

  public void onStateChange(int state);

  public void onProtocolError(int code, String name);

  public void onSessionInfo(String name, String text);

  public void onVersionChange(int version);

  public void onRecord(int version, long type, int len, byte[] data);

  public void onCertificateData(String type, byte[] data);

  public void onKeyExchange(String name, String p, String q, byte[] k);

}
