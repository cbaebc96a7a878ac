package PeldaDor;

/**
 * Any other DDL statement, run by the session.
 */
public class DdlStatement extends BaseStatement
{
  /** The connection's settings as this statement uses them. */
  public DatabaseSettings settings;

  @Override
  public void initialize()
  {
    settings = connection.getSettings();
  }
}
