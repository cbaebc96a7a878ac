package PeldaDor;

/**
 * Common base of the callback interfaces (RowWriter, RecordWriter, DataEventListener,
 * AtomFeedWriter and the others); it declares nothing.
 */
public interface BaseWriter {
}
