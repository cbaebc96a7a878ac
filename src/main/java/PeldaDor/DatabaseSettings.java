package PeldaDor;

import java.util.Locale;

/**
 * Settings of the connection for values given as text: number pattern and separators, and
 * whether statements are checked against the source's table definitions.
 */
public class DatabaseSettings
{
  public String numberFormat;
  public String decimalSeparator;
  public String groupSeparator;
  /** The temp table a DDL statement stages its rows in. */
  public String tempTable;
  private final boolean validationDisabled;
  private final Locale locale;

  public DatabaseSettings(boolean validationDisabled, Locale locale)
  {
    this.validationDisabled = validationDisabled;
    this.locale = locale;
  }

  /**
   * The locale values are read and written in.
   */
  public Locale getLocale()
  {
    return locale;
  }

  /**
   * True for a source without fixed table definitions (FlexibleSchema).
   */
  public boolean isValidationDisabled()
  {
    return validationDisabled;
  }
}
