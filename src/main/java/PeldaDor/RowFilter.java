package PeldaDor;

/**
 * Condition on the rows of a result; a result given a filter returns only the rows it accepts.
 */
public interface RowFilter
{
  boolean accept(ExecResult row) throws Exception;
}
