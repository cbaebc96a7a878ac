package PeldaDor;

/**
 * Receives the text of header fields as RnifHeader writes them.
 */
public interface FieldWriter {
    void write(String text);
}
