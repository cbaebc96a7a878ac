package PeldaDor;

/**
 * Base of the results: a count, rows and keys where the result has them, and its metadata.
 */
class BaseResult {

  protected final int count;
  protected final Object rows;
  protected final Object keys;
  protected final ResultMeta metadata;

  protected BaseResult(int count, Object rows, Object keys, ResultMeta metadata) {
    this.count = count;
    this.rows = rows;
    this.keys = keys;
    this.metadata = metadata;
  }

}
