/*
 * Holds a list of strings; drain returns them in order as an array and empties the list, while
 * reset only empties it.
 */
package PeldaDor;

import java.util.ArrayList;

public class StringCollector implements Resettable {

	private ArrayList<String> lines = new ArrayList<String>();

	public String[] drain() {
		String[] result = lines.toArray(new String[lines.size()]);
		lines.clear();
		return result;
	}

	@Override
	public void reset() throws Exception {
		lines.clear();
	}
}
