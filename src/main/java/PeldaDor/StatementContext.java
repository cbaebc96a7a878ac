package PeldaDor;

import java.util.Hashtable;

/**
 * What a Session prepares: the parsed statement, its execution flags and the request options
 * (procedure name, metadata...) that the runner reads.
 */
public class StatementContext
{
  private StatementWrapper statement;
  private final int flags;
  private Hashtable options;

  public StatementContext(StatementWrapper statement, int flags)
  {
    this(statement, flags, null, null);
  }

  public StatementContext(StatementWrapper statement, int flags, Object parameters, Object buildOptions)
  {
    this.statement = statement;
    this.flags = flags;
  }

  public StatementWrapper getQuery() { return statement; }
  public void setQuery(StatementWrapper statement) { this.statement = statement; }
  public int getFlags() { return flags; }
  public Hashtable getOptions() { return options; }
  public void setOptions(Hashtable options) { this.options = options; }
}
