/*
 * Declares the operations a writer uses to bind values, extending BaseWriter. Values are addressed
 * by integer position, by name or by both, and some methods also take a type, length or record
 * details.
 */
package PeldaDor;

public interface BindingHandler extends BaseWriter {
    void bindString(int index, String value);
    void bindStringAt(String type, int index, String value);
    void bindNamedString(int index, String value);
    void bindNamedValue(String name, String value);
    void bindBooleanArray(String key, boolean[] value);
    void bindRecord(String beginType, String beginID, String primaryKey, String endType, String endID, boolean isDirected);
    void bindNamedStringAt(String name, int index, String value);
    void bindStringPair(int index, String value1, String value2);
    /**
     * Unlike the other positional methods, this one takes its index as a long.
     */
    void bindLongRecord(String endType, String endID, String recordElementName, long index, String fromElementName, String fromSetDescription);
    void bindNamedPair(String name1, String name2);
    void bindInt(int index);
    void bindBinary(int index, long length, int jdbcType, byte[] values);
    void bindNull(int index);
    void bindTypedString(int index, String typedValue);
}
