package PeldaDor;

/**
 * Adds a text of the application to the error of an operation a table does not support.
 */
public interface ErrorCustomizer
{
  String customize(DriverConnectionBase connection, StatementWrapper statement, ParseMode mode);
}
