/*
 * Declares a callback interface: whatever produces the data reports each item by calling one of
 * these methods, passing ints, longs, strings, byte arrays and boolean arrays. Each implementation
 * decides how to record or write what it receives.
 */
package PeldaDor;

/**
 * Every method returns void and declares no checked exceptions, so an implementation can only
 * signal a failure with an unchecked exception.
 */
public interface ColumnWriter {
	void onBegin(int t);
	void onName(int t, String filename);
	void onIndexEntry(String offset, int chunkSize, String c);
	void onValue(int t, String value);
	void onColumnSpec(int t, String csType, String rowType, boolean isTable);
	void onKey(int t, String key);
	void onTableSpec(String tableId, String colType, String name, String typeName, boolean[] mask);
	void onRowSpec(String label, String type, String viewName, String schemaName, int t, String string, String info, String description, String category, String comment);
	void onFlag(int t, String flag);
	void onSequence(String firstItemDesc, String lastItemDesc, String sName, int t, String blk);
	void onEnd();
	void onBlob(byte[] bytes, String chunkSize, String columnSpec, String c, boolean[] fileSize);
	void onMarker(String marker);
	void onExtendedRow(int t, String tableId, String string, String c, String valueId, String[] device, String arrivalInfo, long eventType, boolean[] address);
	void onPair(String sTime, String timeInterval, boolean[] key);
	void onReset();
	void onBinaryRow(int t, String type, String tableName, long timestamp, int index, byte[] marker, boolean[] object);
}
