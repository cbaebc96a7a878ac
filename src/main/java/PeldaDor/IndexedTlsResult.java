/*
 * Result that carries only an integer index and metadata; its base fields get zero and nulls, and
 * instances come from of.
 */
package PeldaDor;

class IndexedTlsResult extends BaseResult {

	private int index;

	public static IndexedTlsResult of(int index, ResultMeta metadata) {
		return new IndexedTlsResult(index, metadata);
	}

	private IndexedTlsResult(int index, ResultMeta metadata) {
		super(0, null, null, metadata);
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

}
