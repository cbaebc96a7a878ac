package PeldaDor;

import java.util.List;

/**
 * Evaluation node of a function call: the function column it was made from, the function's name
 * and the nodes of its arguments.
 */
public class FunctionNode implements EvaluationNode
{
  private final FunctionColumn column;
  private final String name;
  private final List<EvaluationNode> arguments;

  public FunctionNode(FunctionColumn column, String name, List<EvaluationNode> arguments)
  {
    this.column = column;
    this.name = name;
    this.arguments = arguments;
  }

  public String getName()
  {
    return this.name;
  }

  public int getArgumentCount()
  {
    return this.arguments == null ? 0 : this.arguments.size();
  }

  public EvaluationNode getArgument(int index)
  {
    return this.arguments.get(index);
  }

  /**
   * The value of the first argument in the current row, or null without arguments; a subclass
   * applies its function to it.
   */
  @Override
  public Object evaluate(ExpressionContext xc, ExecResult rs) throws Exception
  {
    return getArgumentCount() > 0 ? getArgument(0).evaluate(xc, rs) : null;
  }

  /**
   * Not known for a function that has no node of its own.
   */
  @Override
  public TypeDescriptor resolveType(ExpressionContext xc) throws Exception
  {
    return null;
  }
}
