/*
 * Holds the clauses of one SELECT and walks them. Setting any list to null stores a fresh empty
 * list in its place. getParameters gathers bound parameters in written order through the recursive
 * collect, which dives into derived tables and subqueries. For a set operation it takes only the
 * two sides' parameters, left then right. copyFrom gives the copy its own order-by, WITH and
 * group-by lists, clones the group-by expressions and HAVING, and shares limit, offset, filter,
 * settings and options with the source. clone builds a plain SelectStatement and fills it through
 * copyFrom.
 */
package PeldaDor;

/**
 * SELECT statement: the select list (getColumns), the FROM item (getTable/getFromItem) with its
 * join chain, WHERE, GROUP BY, HAVING, ORDER BY, DISTINCT, LIMIT and OFFSET, a WITH list, and the
 * hints and settings of the source's syntax. Lists are never null.
 */
public class SelectStatement extends Statement
{
  private boolean distinct;
  private Expression limit;
  private Expression offset;
  private ItemList<OrderByItem> orderBy = new ItemList<OrderByItem>();
  private ItemList<Object> with = new ItemList<Object>();
  private ItemList<Expression> groupBy = new ItemList<Expression>();
  private Object groupByOption;
  private Condition having;
  private Expression filter;
  private Object settings;
  private Object options;

  public SelectStatement()
  {
  }

  public SelectStatement(ConnectionContext context)
  {
    super(context);
  }

  @Override
  public String getName()
  {
    return "SELECT";
  }

  public TableReference getFromItem()
  {
    return getTable();
  }

  public void setFrom(TableReference from)
  {
    setTable(from);
  }

  /**
   * The joins that follow the FROM item, in order.
   */
  public ItemList<JoinClause> getJoins()
  {
    // With no FROM item, each call returns a new empty list, so adding a join to it is not kept.
    // Otherwise the FROM item's own list is returned.
    return getTable() == null ? new ItemList<JoinClause>() : getTable().getJoins();
  }

  public boolean isDistinct()
  {
    return this.distinct;
  }

  public void setDistinct(boolean distinct)
  {
    this.distinct = distinct;
  }

  public Expression getLimit()
  {
    return this.limit;
  }

  public void setLimit(Expression limit)
  {
    this.limit = limit;
  }

  /**
   * The LIMIT as a number, -1 when there is none or it is not a literal.
   */
  public int getLimitCount()
  {
    // Only a value object that is a Number counts: a literal LIMIT 10 gives 10, while a value that
    // is not a Number, such as null, gives -1. intValue truncates a number beyond int range.
    Object v = this.limit == null ? null : this.limit.getValue().getObject();
    return v instanceof Number ? ((Number) v).intValue() : -1;
  }

  public Expression getOffset()
  {
    return this.offset;
  }

  public void setOffset(Expression offset)
  {
    this.offset = offset;
  }

  public ItemList<OrderByItem> getOrderBy()
  {
    return this.orderBy;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void setOrderBy(ItemList orderBy)
  {
    // The raw ItemList parameter is why unchecked warnings are suppressed; items are not checked
    // to be OrderByItem.
    this.orderBy = orderBy == null ? new ItemList<OrderByItem>() : orderBy;
  }

  public ItemList<Object> getWith()
  {
    return this.with;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void setWith(ItemList with)
  {
    this.with = with == null ? new ItemList<Object>() : with;
  }

  public ItemList<Expression> getGroupBy()
  {
    return this.groupBy;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void setGroupBy(ItemList groupBy, Object option)
  {
    // The option is stored even when the list is null and is replaced by an empty one.
    this.groupBy = groupBy == null ? new ItemList<Expression>() : groupBy;
    this.groupByOption = option;
  }

  public Object getGroupByOption()
  {
    return this.groupByOption;
  }

  public Condition getHaving()
  {
    return this.having;
  }

  public void setHaving(Condition having)
  {
    this.having = having;
  }

  /**
   * The FILTER clause.
   */
  public Expression getFilter()
  {
    return this.filter;
  }

  public void setFilter(Expression filter)
  {
    this.filter = filter;
  }

  public Object getSettings()
  {
    return this.settings;
  }

  public Object getOptions()
  {
    return this.options;
  }

  public void setOptions(Object options)
  {
    this.options = options;
  }

  /**
   * The parameters (BoundValue) of the statement in the order they are written: select list,
   * FROM (derived tables and join conditions), WHERE, GROUP BY, HAVING, then subqueries' in place.
   */
  @Override
  public ItemList<Expression> getParameters()
  {
    ItemList<Expression> out = new ItemList<Expression>();
    // A set operation walks only its two sides, left first; its own select list, WHERE and other
    // clauses are not searched.
    if (this instanceof SetOperationStatement) {
      out.addAll(((SetOperationStatement) this).getLeft().getParameters());
      out.addAll(((SetOperationStatement) this).getRight().getParameters());
      return out;
    }
    for (ColumnReferenceItem column : getColumns())
      collect(column, out);
    // A ScopeContext supplies all of its tables; otherwise only the FROM item is walked, or
    // nothing when there is none.
    Iterable<TableReference> from = this instanceof ScopeContext ? ((ScopeContext) this).getTables()
        : getTable() == null ? new ItemList<TableReference>() : java.util.Collections.singletonList(getTable());
    for (TableReference table : from) {
      // A derived table's parameters come before those of its joins, following the order the SQL
      // is written in.
      if (table.getSubquery() != null)
        out.addAll(table.getSubquery().getParameters());
      for (JoinClause join : table.getJoins()) {
        if (join.getTable().getSubquery() != null)
          out.addAll(join.getTable().getSubquery().getParameters());
        // Each join's subquery is read before its ON condition, since the condition follows the
        // joined table in the text.
        collect(join.getCondition(), out);
      }
    }
    // collect adds nothing for null, as no type check matches it, so an absent WHERE or HAVING is
    // skipped without a test.
    collect(getWhere(), out);
    for (Expression e : this.groupBy)
      collect(e, out);
    collect(this.having, out);
    return out;
  }

  /**
   * Dispatches on the expression's type; a BoundValue is kept only when isParameter is true, so
   * literals are left out, and any type not listed adds nothing.
   */
  private static void collect(Expression e, ItemList<Expression> out)
  {
    if (e instanceof BoundValue) {
      if (((BoundValue) e).isParameter())
        out.add(e);
    } else if (e instanceof OperatorExpression) {
      collect(((OperatorExpression) e).getLeft(), out);
      // An IN subquery on the right side is not walked as an expression; the subquery statement's
      // own getParameters supplies its parameters in place.
      if (!(((OperatorExpression) e).getRight() instanceof InSubQueryExpression))
        collect(((OperatorExpression) e).getRight(), out);
      else
        out.addAll(((InSubQueryExpression) ((OperatorExpression) e).getRight()).getSubQuery().getParameters());
    } else if (e instanceof LogicalCondition) {
      collect(((LogicalCondition) e).getLeft(), out);
      collect(((LogicalCondition) e).getRight(), out);
    } else if (e instanceof BinaryExpression) {
      collect(((BinaryExpression) e).getLeft(), out);
      collect(((BinaryExpression) e).getRight(), out);
    } else if (e instanceof NegatedExpression)
      collect(((NegatedExpression) e).getOperand(), out);
    else if (e instanceof FunctionColumn) {
      for (Expression arg : ((FunctionColumn) e).getArguments())
        collect(arg, out);
    } else if (e instanceof ListExpression) {
      for (Expression item : ((ListExpression) e).getItems())
        collect(item, out);
    } else if (e instanceof ColumnReferenceItem)
      collect(((ColumnReferenceItem) e).getExpression() != null ? ((ColumnReferenceItem) e).getExpression() : ((ColumnReferenceItem) e).getChild(), out);
    else if (e instanceof SubqueryExpression)
      out.addAll(((SubqueryExpression) e).getExpression().getParameters());
    else if (e instanceof ExistsExpression)
      out.addAll(((ExistsExpression) e).getExpression().getParameters());
    else if (e instanceof QuantifiedCondition) {
      // For x > ALL (SELECT ...), the parameters of x come first, then those of the subquery.
      collect(((QuantifiedCondition) e).getLeft(), out);
      out.addAll(((QuantifiedCondition) e).getExpression().getParameters());
    }
  }

  /**
   * The query blocks of the statement: those of both sides of a set operation, else the statement.
   */
  public java.util.List<SelectStatement> getQueries()
  {
    java.util.List<SelectStatement> queries = new java.util.ArrayList<SelectStatement>();
    // The recursion flattens nested set operations: (A UNION B) UNION C gives A, B, C in that
    // order.
    if (this instanceof SetOperationStatement) {
      queries.addAll(((SetOperationStatement) this).getLeft().getQueries());
      queries.addAll(((SetOperationStatement) this).getRight().getQueries());
    } else
      queries.add(this);
    return queries;
  }

  /**
   * The select item with this alias (or name), or null.
   */
  public ColumnReferenceItem getColumn(String alias)
  {
    // When several items match, the first in the select list is returned.
    for (ColumnReferenceItem column : getColumns())
      if (column.matches(alias))
        return column;
    return null;
  }

  /**
   * The select list has a '*' or 't.*'.
   */
  public boolean hasWildcard()
  {
    for (ColumnReferenceItem column : getColumns())
      if (column instanceof WildcardExpression)
        return true;
    return false;
  }

  /**
   * A UNION, EXCEPT or INTERSECT of two selects.
   */
  public boolean isCompound()
  {
    return this instanceof SetOperationStatement;
  }

  protected void setSyntax(String[] hints, Object settings)
  {
    setHints(hints);
    this.settings = settings;
  }

  /**
   * ANDs the condition onto the WHERE condition, or makes it the WHERE condition.
   */
  public void addCondition(Condition condition)
  {
    // The existing condition becomes the left side: WHERE a = 1 followed by addCondition(b = 2)
    // gives a = 1 AND b = 2, and further calls nest to the left.
    setWhere(getWhere() == null ? condition : new LogicalCondition(getWhere(), LogicalOperator.And, condition));
  }

  /**
   * The copy has its own lists and conditions.
   */
  @Override
  protected void copyFrom(Statement statement)
  {
    // The base parts are copied first; the ORDER BY and WITH items are then shared with the
    // source, while the group-by expressions are cloned one by one.
    super.copyFrom(statement);
    SelectStatement other = (SelectStatement) statement;
    this.distinct = other.distinct;
    this.limit = other.limit;
    this.offset = other.offset;
    this.orderBy = new ItemList<OrderByItem>();
    this.orderBy.addAll(other.orderBy);
    this.with = new ItemList<Object>();
    this.with.addAll(other.with);
    this.groupBy = new ItemList<Expression>();
    for (Expression e : other.groupBy)
      this.groupBy.add((Expression) e.clone());
    this.groupByOption = other.groupByOption;
    this.having = other.having == null ? null : (Condition) other.having.clone();
    this.filter = other.filter;
    this.settings = other.settings;
    this.options = other.options;
  }

  @Override
  public Object clone()
  {
    // A subclass that does not override clone would get back a plain SelectStatement, not an
    // object of its own type.
    SelectStatement copy = new SelectStatement();
    copy.copyFrom(this);
    return copy;
  }
}
