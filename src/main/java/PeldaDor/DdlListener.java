/*
 * Callback interface that receives lines of code with a column number, column definitions and
 * names.
 */
package PeldaDor;

public interface DdlListener {

	public void handleCode(int colno, String line);

	public void handleColumnDef(String typename, String precision, String scale, String[] defaultspec);

	public void handleName(String name);
}
