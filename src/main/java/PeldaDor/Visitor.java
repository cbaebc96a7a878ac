package PeldaDor;

/**
 * Walks a parsed statement: each node's accept(Visitor) calls the method for its kind.
 */
public interface Visitor
{
  void visitTable(TableReference node) throws FunctionException;

  void visitStatement(Statement node) throws FunctionException;

  void visitColumn(ColumnReferenceItem ref) throws FunctionException;

  void visitCondition(Condition ref) throws FunctionException;

  void visitValue(ValueExpression ref) throws FunctionException;
}
