/*
 * Declares the calls that produce feed output: starting elements, writing attributes, links,
 * titles and comments, opening and closing named collections, writing entry rows as strings, flag
 * arrays, bytes or raw data, and describing columns by type, length, precision, scale,
 * nullability, sort order and update flags, on top of BaseWriter.
 */
package PeldaDor;

public interface AtomFeedWriter extends BaseWriter
{
  void startElement(int qOString, String namespaceName);

  void writeAttribute(String attrName, int atrNmspc, String value);
  
  void writeLink(int type, String value);
  
  void writeTitle(int type, String value);

  void beginCollection(String collectionName);
  
  void writeBinary(String columnName, byte[] value, boolean isStringValue);

  void endCollection(String string);
  
  void writeEntryRow(String name, String rowName, String tag, int type, String value, int typeId, boolean[] descriptions);

  void writeEntryBytes(String name, String actionName, byte[] value, boolean[] descriptions);

  void writeEntryData(String name, String actionName, byte[] value);
  
  void writeEnd(String string);

  void writeMetadata(String columnName, int columnType, int columnLen, int precision, int scale, int nullable, int sortOrder, int update, boolean[] descriptions);
  
  void writeComment(String comment);
}
