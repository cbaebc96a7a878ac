package PeldaDor;

/**
 * Sink for wire logging and tracing: writes raw bytes under a prefix, and messages and byte dumps
 * under a level and a category.
 */
public interface LogWriter {

  boolean isEnabled();

  void write(String prefix, byte[] buffer, int offset, int length);

  void log(int level, String category, String message);

  void dump(int level, String category, byte[] buffer, int offset, int length);

}
