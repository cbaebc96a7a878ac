package PeldaDor;

/**
 * Metadata of a result.
 */
public interface ResultMeta {

}
