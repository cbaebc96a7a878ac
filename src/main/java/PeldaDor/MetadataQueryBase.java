package PeldaDor;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the statements that store metadata in a table of a SQL database and read it back. A
 * subclass defines the table's columns after initTable() and makes its statements from
 * templates with createSelect(), createDelete() and createInsert().
 */
abstract class MetadataQueryBase
{
  protected TableReference table;
  protected List<ColumnDescriptor> columns;
  /** The product's version and edition, stored with each row. */
  protected final String version = ProductInfo.getProperty("Version");
  protected final String edition = ProductInfo.getProperty("Edition");
  /** When the metadata read back was stored. */
  private Object createTime;

  protected void initTable(TableReference table, int columnCount)
  {
    this.table = table;
    this.columns = new ArrayList<ColumnDescriptor>(columnCount);
  }

  /**
   * A column of the table, with its SQL type name ("VARCHAR", "TEXT"...) and size; TEXT is a
   * long VARCHAR.
   */
  protected ColumnDescriptor column(String name, String type, String size)
  {
    int sqlType = "TEXT".equals(type) ? Types.LONGVARCHAR : JDBCType.valueOf(type).getVendorTypeNumber();
    ColumnDescriptor column = new ColumnDescriptor(name, name, name, name, sqlType, type);
    column.precision = size == null ? 0 : Integer.parseInt(size);
    return column;
  }

  /**
   * SELECT columns FROM the table WHERE each whereColumns[i] = whereValues[i], ORDER BY orderBy.
   */
  protected ScopeContext createSelect(String[] columns, Object[] whereColumns, Object[] whereValues, String[] orderBy)
  {
    ScopeContext select = new ScopeContext(null);
    select.setTable(this.table);
    ItemList list = new ItemList();
    for (String c : columns)
      list.add(new ColumnExpression(c));
    select.setColumns(list);
    select.setWhere(equalities(whereColumns, whereValues));
    ItemList order = new ItemList();
    for (String c : orderBy)
      order.add(new OrderByItem(new ColumnExpression(c), null, null, null));
    select.setOrderBy(order);
    return select;
  }

  /**
   * DELETE FROM the table WHERE each whereColumns[i] = whereValues[i].
   */
  protected DeleteStatement createDelete(Object[] whereColumns, Object[] whereValues)
  {
    DeleteStatement delete = new DeleteStatement(null);
    delete.setTable(this.table);
    delete.setWhere(equalities(whereColumns, whereValues));
    return delete;
  }

  /**
   * INSERT INTO the table (columns) VALUES (values): a BoundValue stays a parameter or value,
   * anything else is a literal.
   */
  protected ValuesStatement createInsert(String[] columns, Object[] values)
  {
    ItemList list = new ItemList();
    for (String c : columns)
      list.add(new ColumnExpression(c));
    Expression[] row = new Expression[values.length];
    for (int i = 0; i < values.length; i++)
      row[i] = literal(values[i]);
    ItemList<Expression[]> rows = new ItemList<Expression[]>();
    rows.add(row);
    ValuesStatement insert = new ValuesStatement(rows, null, null);
    insert.setTable(this.table);
    insert.setColumns(list);
    return insert;
  }

  /**
   * The parameters in the order their markers appear in the query's WHERE, as the source takes
   * them; a marker "@Name" takes the parameter "Name".
   */
  protected BindParams prepareParams(ScopeContext query, BindParams params)
  {
    List<String> names = new ArrayList<String>();
    collectMarkers(query.getWhere(), names);
    BindParams ordered = new BindParams(names.size());
    for (String name : names)
      ordered.add(BindParamLookup.find(params, name));
    return ordered;
  }

  protected void setCreateTime(Object createTime)
  {
    this.createTime = createTime;
  }

  private static Expression literal(Object value)
  {
    if (value instanceof Expression)
      return (Expression) value;
    return new BoundValue(value == null ? SqlValue.getNull() : new SqlValue(Types.VARCHAR, value));
  }

  private static Condition equalities(Object[] whereColumns, Object[] whereValues)
  {
    Condition where = null;
    for (int i = 0; i < whereColumns.length; i++) {
      Condition c = new OperatorExpression(new ColumnExpression((String) whereColumns[i]), ComparisonOperator.EQUAL, literal(whereValues[i]));
      where = where == null ? c : new LogicalCondition(where, LogicalOperator.And, c);
    }
    return where;
  }

  private static void collectMarkers(Expression e, List<String> names)
  {
    if (e instanceof BoundValue && ((BoundValue) e).isParameter())
      names.add(((BoundValue) e).getParameterName());
    else if (e instanceof LogicalCondition) {
      collectMarkers(((LogicalCondition) e).getLeft(), names);
      collectMarkers(((LogicalCondition) e).getRight(), names);
    } else if (e instanceof OperatorExpression) {
      collectMarkers(((OperatorExpression) e).getLeft(), names);
      collectMarkers(((OperatorExpression) e).getRight(), names);
    } else if (e instanceof ListExpression)
      for (Expression item : ((ListExpression) e).getItems())
        collectMarkers(item, names);
  }
}
