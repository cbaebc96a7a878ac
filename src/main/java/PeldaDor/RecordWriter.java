/*
 * Declares calls that write a record's named values (typed strings, flag arrays and binary data),
 * set or update string values and add a label, on top of BaseWriter.
 */
package PeldaDor;

public interface RecordWriter extends BaseWriter
{
  void addStringValue(String name, int type, String value);
  void addBooleanValues(String name, int type, boolean[] descriptions);
  void addBinaryValue(String name, byte value[], boolean isString); 
  void setStringValue(String name, int type, String value);
  void updateStringValue(String name, int type, String value);
  void addName(String label);
}
