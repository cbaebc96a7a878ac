package PeldaDor;

/**
 * A derived table of literal rows, (VALUES (...), (...)) AS alias (columns): each row is a
 * ListExpression of one value per column, or a single value for a one-column table. Its name
 * and alias are those of the TableReference that holds it as its subquery.
 */
public class ValuesDerivedTable extends ScopeContext
{
  private final ItemList<Expression> rows;

  public ValuesDerivedTable(String name, String alias, ItemList<Expression> rows, ItemList columns)
  {
    super(null);
    this.rows = rows;
    setColumns(columns);
  }

  public ItemList<Expression> getRows()
  {
    return rows;
  }

  @Override
  public Object clone()
  {
    ValuesDerivedTable copy = new ValuesDerivedTable(null, null, rows, null);
    copy.copyFrom(this);
    return copy;
  }
}
