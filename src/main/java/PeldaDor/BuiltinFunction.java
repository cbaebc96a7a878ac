package PeldaDor;

/**
 * SQL function that the engine evaluates itself: its name, the java.sql.Types code of its result
 * and how many arguments it takes.
 */
public abstract class BuiltinFunction
{
  protected final String name;
  protected final int sqlType;
  protected final int minArgs;
  protected final int maxArgs;
  protected static final ValueConverter valueConverter = new ValueConverter();

  protected BuiltinFunction(String name, int sqlType, int minArgs, int maxArgs)
  {
    this.name = name;
    this.sqlType = sqlType;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  public abstract Object evaluate(EvaluationContext context, Object[] args) throws Exception;

  /**
   * Throws when the number of arguments is outside minArgs..maxArgs.
   */
  protected void checkArgs(Object[] args) throws FunctionException
  {
    int count = args == null ? 0 : args.length;
    if (count < this.minArgs || count > this.maxArgs)
      throw ErrorFactory.create(this.name, "The {0} function takes {1} to {2} arguments, not {3}.",
          new Object[] { this.name, this.minArgs, this.maxArgs, count });
  }

  protected boolean isNull(Object value)
  {
    return value == null;
  }
}
