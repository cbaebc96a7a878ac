package PeldaDor;

/**
 * Something that can be cleared for reuse.
 */
public interface Resettable {
    void reset() throws Exception;
}
