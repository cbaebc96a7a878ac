package PeldaDor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Types;
import java.util.List;

/**
 * Evaluation node of an aggregate function call: COUNT, SUM, AVG, MIN or MAX of its argument over
 * the rows of a group, which the result it is evaluated on holds. COUNT without an argument node
 * (COUNT(*)) counts the rows; the others leave out nulls, and are null when no value is left. SUM
 * and AVG take numbers only. With DISTINCT (COUNT(DISTINCT x)) each value is taken once.
 */
public class AggregateFunctionNode extends FunctionNode
{
  private int type = Types.OTHER;
  private final boolean distinct;

  public AggregateFunctionNode(FunctionColumn column, String name, List<EvaluationNode> arguments)
  {
    super(column, name, arguments);
    this.distinct = column != null && column.getDistinct();
  }

  @Override
  public Object evaluate(ExpressionContext xc, ExecResult rs) throws Exception
  {
    String name = getName();
    SharedReader rows = new SharedReader(rs.getColumns(), ((SharedReader) rs).getRows());
    long count = 0;
    Object result = null;
    java.util.Set<Object> seen = new java.util.TreeSet<Object>(ExpressionConverter.Comparison::compare);
    while (rows.next())
    {
      Object value = getArgumentCount() == 0 ? Boolean.TRUE : getArgument(0).evaluate(xc, rows);
      if (value == null || distinct && !seen.add(value))
      {
        continue;
      }
      if (!(value instanceof Number) && ("SUM".equals(name) || "AVG".equals(name)))
      {
        throw ErrorFactory.create(ErrorCategory.SQL, "Invalid {0} expression.", new Object[] { name });
      }
      int c = result == null ? 0 : ExpressionConverter.Comparison.compare(value, result);
      result = result == null || "MIN".equals(name) && c < 0 || "MAX".equals(name) && c > 0 ? value
          : "SUM".equals(name) || "AVG".equals(name) ? xc.getOperations().calculate("+", result, value) : result;
      count++;
    }
    if ("COUNT".equals(name))
    {
      result = count;
    }
    else if ("AVG".equals(name) && result != null)
    {
      result = result instanceof BigDecimal ? ((BigDecimal) result).divide(BigDecimal.valueOf(count), MathContext.DECIMAL64)
          : (Object) (((Number) result).doubleValue() / count);
    }
    type = result == null ? type : ExpressionConverter.typeOf(result);
    return result;
  }

  /**
   * The type of the value of the last group evaluated; MIN and MAX are of their argument's type,
   * SUM of its scale, where the argument's type is known.
   */
  @Override
  public TypeDescriptor resolveType(ExpressionContext xc) throws Exception
  {
    String name = getName();
    TypeDescriptor argument = getArgumentCount() == 0 || !"MIN".equals(name) && !"MAX".equals(name) && !"SUM".equals(name) ? null
        : getArgument(0).resolveType(xc);
    return argument == null ? new TypeDescriptor(type, 0) : "SUM".equals(name) ? new TypeDescriptor(type, argument.scale) : argument;
  }
}
