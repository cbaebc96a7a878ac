package PeldaDor;

/**
 * Sees the bytes a connection sends and receives.
 */
public interface StreamListener {

  void onReceive(byte[] buffer, int offset, int length);

  void onSend(byte[] buffer, int offset, int length);

  void setTracer(LogWriter trace);

  void setTag(String tag);

}
