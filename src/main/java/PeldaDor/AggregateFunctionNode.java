package PeldaDor;

import java.util.List;

/**
 * Evaluation node of an aggregate function call, such as the JSON aggregates.
 */
public class AggregateFunctionNode extends FunctionNode
{
  public AggregateFunctionNode(FunctionColumn column, String name, List<ExpressionNode2> arguments)
  {
    super(column, name, arguments);
  }
}
