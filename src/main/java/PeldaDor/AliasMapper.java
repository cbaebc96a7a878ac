/*
 * Builds a rewrite rule for one table that matches column references with neither table nor
 * expression and replaces each with a new reference qualified by that table, keeping the name and
 * alias.
 */
package PeldaDor;

/**
 * Gives rules that qualify the unqualified column references of an expression with a table.
 */
public class AliasMapper
{
  public RewriteRule map(TableReference table)
  {
    return new RewriteRule()
    {
      @Override
      public boolean applies(Expression expression, Expression parent)
      {
        return expression instanceof ColumnExpression && ((ColumnExpression) expression).getTable() == null
            && ((ColumnExpression) expression).getExpression() == null;
      }

      @Override
      public Expression apply(Expression expression, Expression parent)
      {
        ColumnExpression column = (ColumnExpression) expression;
        // An unaliased column gets a null alias rather than whatever getAlias returns.
        return new ColumnExpression(table, column.getName(), column.isAliased() ? column.getAlias() : null);
      }
    };
  }
}
