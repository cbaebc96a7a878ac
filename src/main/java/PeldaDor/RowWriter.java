/*
 * Writer contract, built on BaseWriter, for emitting a described result: header metadata, string
 * values keyed by name and index, values keyed by integer ids, plain text, a count, binary chunks
 * placed by offset and length, and end markers per id.
 */
package PeldaDor;

public abstract interface RowWriter extends BaseWriter
{
  public abstract void writeFlags(String name, boolean[] flags);

  public abstract void writeOption(int id, String value);

  public abstract void writeColumn(String name, int index, String value);

  public abstract void writeHeader(String name, String type, String label, String format, String description, boolean required);

  public abstract void writeRow(String name, int index, String value);

  public abstract void writeField(int id, String value);

  public abstract void writeNamed(int id, String name, String value);

  public abstract void writeText(String name, String text);

  public abstract void writeCount(int count);

  public abstract void writeTag(int id, String value);

  public abstract void writeBlob(int id, long offset, int length, byte[] data);

  public abstract void writeEnd(int id);
}
