package PeldaDor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An entry of the registry of running statements: its id, the user it runs for, when it
 * started, whether it may go on, and the bytes it has read.
 */
public class RunningStatement
{
  private static final AtomicLong counter = new AtomicLong();

  public String id;
  public String user;
  public TimestampValue started;
  public boolean enabled = true;
  public long bytes;
  private final BaseStatement statement;

  public RunningStatement(BaseStatement statement, TimestampValue started)
  {
    this.statement = statement;
    this.started = started;
    this.id = String.valueOf(counter.incrementAndGet());
    DriverConnectionBase connection = statement == null ? null : statement.getConnection();
    this.user = connection == null ? null : connection.getProperty("User");
  }

  public BaseStatement getStatement()
  {
    return statement;
  }

  /**
   * A snapshot of the entry, for lists handed out of the registry.
   */
  public RunningStatement copy()
  {
    RunningStatement c = new RunningStatement(statement, started);
    c.id = id;
    c.user = user;
    c.enabled = enabled;
    c.bytes = bytes;
    return c;
  }
}
