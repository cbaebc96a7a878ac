/*
 * Decides whether a row, given as encoded bytes, matches; it may throw.
 */
package PeldaDor;

public interface RowMatcher
{
  boolean matches(byte[] buf) throws Exception;
}
