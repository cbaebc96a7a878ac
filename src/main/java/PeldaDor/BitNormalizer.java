package PeldaDor;

import java.sql.Types;

/**
 * Rewrites boolean values given for BIT columns of the statement's target (AllowNormalizeBitAsBool).
 */
public class BitNormalizer
{
  private ColumnLookup columns;

  public BitNormalizer(DriverConnectionBase connection)
  {
  }

  public void setColumns(ColumnDescriptor[] columns)
  {
    this.columns = columns == null ? null : new ColumnLookup(columns);
  }

  /**
   * TRUE and FALSE given for a BIT column of an INSERT become 1 and 0; true when a value was
   * rewritten. Without the target's columns nothing is.
   */
  public boolean normalize(StatementWrapper statement)
  {
    ValuesStatement insert = statement.getInsertClause();
    if (columns == null || insert == null || insert.getRows() == null) return false;
    ItemList<ColumnReferenceItem> names = insert.getColumns();
    boolean changed = false;
    for (Expression[] row : insert.getRows())
    {
      for (int i = 0; i < row.length && i < names.size(); i++)
      {
        ColumnDescriptor column = columns.find(names.get(i).getName());
        SqlValue value = row[i] == null ? null : row[i].getValue();
        if (column != null && column.getType() == Types.BIT && value != null && value.getDataType() == DataType.BOOLEAN)
        {
          row[i] = new LiteralExpression(new SqlValue(Types.INTEGER, Boolean.TRUE.equals(value.getObject()) ? 1 : 0));
          changed = true;
        }
      }
    }
    return changed;
  }
}
