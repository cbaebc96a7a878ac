package PeldaDor;

/**
 * Utility methods to analyze and manipulate an AST.
 */
public final class ExpressionUtils {

  /**
   * True condition expression.
   */
  public final static BooleanExpression TRUE_CONDITION = new BooleanExpression(true);

  /**
   * Combines two expressions with an And-condition.
   * A <code>null</code> argument is ignored.
   * @param r1 First expression.
   * @param r2 Second expression.
   * @return Returns the combined expression.
   */
  public static Expression combineAnd(Expression r1, Expression r2)
  {
    // If both inputs are null, the result is null.
    if (r1 != null && r2 != null)
    {
      return new RangeExpression(r1, LogicalOperator.And, r2);
    }
    else if (r1 != null) return r1;
    else return r2;
  }

  /**
   * Adds a join at the end of the join chain of a from-table.
   */
  public static TableReference replaceFilter(TableReference qn,
                                             TableReference table,
                                             JoinType joinType,
                                             boolean isRight,
                                             boolean isPreserved,
                                             Condition condition)
  {
    // Walks down the join chain to the table that has no join and appends there. Every level above
    // is rebuilt, so adding C to A->B yields A->B->C as new objects.
    TableReference result = qn;
    if (qn.getJoin() != null)
    {
      // Descend down the joins.
      QueryHint join = qn.getJoin();
      TableReference joinTable = join.getTable();
      TableReference newJoinTable = ExpressionUtils.replaceFilter(joinTable,
                                                                  table,
                                                                  joinType,
                                                                  isRight,
                                                                  isPreserved,
                                                                  condition);
      // The existing join keeps its type, condition and flags; only its table is swapped for the
      // rebuilt one.
      join = new QueryHint(join.getJoinType(), newJoinTable, join.getCondition(), join.isPreserved(), join.isRight());
      result = TableReference
                .builder(qn.getCatalog(), qn.getSchema(), qn.getName())
                .withAlias(qn.getAlias())
                .withJoin(join)
                .withNestedJoin(qn.getNestedJoin())
                .withSubquery(qn.getSubquery())
                .withOptions(qn.getOptions())
                .withCrossApply(qn.getCrossApply())
                .withPivot(qn.getPivot())
                .build();
    }
    else
    {
      // We are at the root item and can add our join at the end.
      QueryHint join = new QueryHint(joinType,
                                     table,
                                     condition,
                                     isPreserved,
                                     isRight);
      result = TableReference
                .builder(qn.getCatalog(), qn.getSchema(), qn.getName())
                .withAlias(qn.getAlias())
                .withJoin(join)
                .withNestedJoin(qn.getNestedJoin())
                .withSubquery(qn.getSubquery())
                .withOptions(qn.getOptions())
                .withCrossApply(qn.getCrossApply())
                .withPivot(qn.getPivot())
                .build();
    }

    return result;
  }

  /**
   * Replaces a join-condition that was identified with an identifier in a FROM-clause.
   */
  public static TableReference replaceJoinCondition(TableReference qn,
                                                    QueryHint oldJoin,
                                                    QueryHint newJoin)
  {
    // Returns the same instance when nothing is replaced; the recursive call below relies on that
    // identity to detect a change.
    if (null == qn) return qn;
    if (null == oldJoin) return qn;

    // Matching uses equals, so the first join from the top that equals oldJoin is replaced and the
    // chain below it is not searched.
    if (oldJoin.equals(qn.getJoin()))
    {
      return TableReference
              .builder(qn.getCatalog(), qn.getSchema(), qn.getName())
              .withAlias(qn.getAlias())
              .withJoin(newJoin)
              .withNestedJoin(qn.getNestedJoin())
              .withSubquery(qn.getSubquery())
              .withOptions(qn.getOptions())
              .withCrossApply(qn.getCrossApply())
              .withPivot(qn.getPivot())
              .build();
    }

    if (qn.getJoin() != null)
    {
      QueryHint join = qn.getJoin();
      TableReference qn2 = join.getTable();
      TableReference qn3 = replaceJoinCondition(qn2, oldJoin, newJoin);
      if (qn3 != qn2)
      {
        return TableReference
                .builder(qn.getCatalog(), qn.getSchema(), qn.getName())
                .withAlias(qn.getAlias())
                .withJoin(new QueryHint(join.getJoinType(), qn3, join.getCondition(), join.isPreserved(), join.isRight()))
                .withNestedJoin(qn.getNestedJoin())
                .withSubquery(qn.getSubquery())
                .withOptions(qn.getOptions())
                .withCrossApply(qn.getCrossApply())
                .withPivot(qn.getPivot())
                .build();
      }
    }
    return qn;
  }

  /**
   * Aids to apply a callback function to the eligible nodes of an expression.
   */
  public static Expression rewriteExpression(Expression exp,
                                             Expression parent,
                                             RewriteRule rule)
  {
    // The rule is tried before descending, so a node it rewrites has its children left unvisited.
    if (rule.applies(exp, parent))
    {
      return rule.apply(exp, parent);
    }
    if (exp instanceof RangeExpression)
    {
      RangeExpression opr = (RangeExpression)exp;
      Expression expr1 = opr.getLeft();
      Expression expr2 = opr.getRight();
      Expression expr3 = rewriteExpression(expr1, exp, rule);
      Expression expr4 = rewriteExpression(expr2, exp, rule);
      // Operands are compared by identity. An unchanged subtree comes back as the same instance,
      // and the parent is rebuilt only when a child reference differs.
      if ( (expr3 != opr.getLeft()) ||
           (expr4 != opr.getRight()) )
      {
        // The underlying operands have changed.
        // -> Create a modified version of this operator.
        opr = new RangeExpression(expr3,
                                  opr.getOperator(),
                                  expr4);
        return opr;
      }
    }
    else if (exp instanceof UnaryExpression)
    {
      UnaryExpression opr = (UnaryExpression)exp;
      Expression expr1 = opr.getExpression();
      expr1 = rewriteExpression(expr1, exp, rule);
      if (expr1 != opr.getExpression())
      {
        opr = new UnaryExpression(expr1,
                                  opr.getOperator(),
                                  opr.getPosition(),
                                  opr.getType());
        return opr;
      }
    }
    else if (exp instanceof LeafExpression)
    {
      if (rule.applies(exp, parent))
      {
        return rule.apply(exp, parent);
      }
    }
    else if (exp instanceof NegatedExpression)
    {
      NegatedExpression opr = (NegatedExpression)exp;
      Expression expr1 = opr.getOperand();
      expr1 = rewriteExpression(expr1, exp, rule);
      if (expr1 != opr.getOperand())
      {
        exp = new NegatedExpression(expr1);
        return exp;
      }
    }
    else if (exp instanceof OperatorExpression)
    {
      OperatorExpression opr = (OperatorExpression)exp;

      Expression expr1 = opr.getLeft();
      Expression expr2 = opr.getRight();
      expr1 = rewriteExpression(expr1, exp, rule);
      expr2 = rewriteExpression(expr2, exp, rule);

      if ( (expr1 != opr.getLeft()) ||
           (expr2 != opr.getRight()) )
      {
        // The underlying operands have changed.
        // -> Create a modified version of this operator.
        opr = new OperatorExpression(expr1,
                                     opr.getOperator(),
                                     opr.getQuantifier(),
                                     expr2,
                                     opr.getEscape());
        return opr;
      }
    }
    else if (exp instanceof FunctionColumn)
    {
      // Arguments and OVER-clause expressions are rewritten with the function itself as their
      // parent.
      return rewriteSelect((FunctionColumn)exp, rule);
    }
    else if (exp instanceof WrappedExpression)
    {
      WrappedExpression opr = (WrappedExpression)exp;
      // The wrapped expression must be a BinaryExpression; any other kind fails the cast.
      Expression calc = rewriteBinary((BinaryExpression)opr.getChild(), exp, rule);
      if (calc != opr.getChild())
      {
        opr = new WrappedExpression(opr.getName(),
                                            (BinaryExpression)calc,
                                            opr.isAliased());
        return opr;
      }
    }
    else if (exp instanceof BinaryExpression)
    {
      return rewriteBinary((BinaryExpression)exp, parent, rule);
    }
    else if (exp instanceof WildcardExpression)
    {
      // The wildcard (*) was found.
    }
    else if (exp instanceof LiteralExpression)
    {
      // Literal column found.
    }
    else if (exp instanceof AliasedExpression)
    {
      // An expression with an alias was found.
    }

    return exp;
  }

  private static FunctionColumn rewriteSelect(FunctionColumn f,
                                              RewriteRule rule)
  {
    // Set when any argument or any OVER-clause expression came back as a different instance.
    boolean changed = false;

    // Rewrite argument list.
    ItemList<Expression> args = f.getArguments();
    ItemList<Expression> cloned = new ItemList<Expression>();
    for (Expression arg : args)
    {
      Expression ex = rewriteExpression(arg, f, rule);
      cloned.add(ex);
      if (ex != arg) changed = true;
    }

    OverClause over = (OverClause) f.getBinding();
    if (over != null)
    {
      // Rewrite the OVER-clause.
      ItemList<Expression> partitionBy;
      ItemList<OrderByItem> orderBy;
      ItemList<OrderByItem> rewrittenOrderBy;

      boolean overChanged = false;

      // Handle the ORDER BY.
      orderBy = over.getOrderBy();
      // The ORDER BY items are always re-created, but the rebuilt list is used only if some
      // expression in the clause changed.
      rewrittenOrderBy = new ItemList<OrderByItem>();
      if (orderBy != null)
      {
        // Rewrite the order items.
        for (OrderByItem sort : orderBy)
        {
          Expression o1 = sort.getExpression();
          Expression o2 = rewriteExpression(o1, f, rule);
          rewrittenOrderBy.add(new OrderByItem(o2, sort.getDirection(), sort.getNullOrdering(), sort.getCollation()));
          if (o2 != o1) overChanged = true;
        }
      }

      // Handle the PARTITION BY.
      partitionBy = over.getPartitionBy();
      ItemList<Expression> rewrittenPartition = new ItemList<Expression>();
      if (partitionBy != null)
      {
        // Rewrite the partition expressions.
        for (Expression ex : partitionBy)
        {
          Expression o2 = rewriteExpression(ex, f, rule);
          rewrittenPartition.add(o2);
          if (o2 != ex) overChanged = true;
        }
      }

      // In the rebuilt clause, a missing ORDER BY or PARTITION BY becomes an empty array, and the
      // frame is reused as is.
      if (overChanged)
      {
        changed = true;
        over = new OverClause(rewrittenPartition.toArray(
                                              new Expression[rewrittenPartition.size()]),
                              rewrittenOrderBy.toArray(new OrderByItem[rewrittenOrderBy.size()]),
                              over.getFrame());
      }
    }

    if (changed)
    {
      // Tested first so that a window function keeps its window name when it is rebuilt.
      if (f instanceof WindowFunctionColumn)
      {
        WindowFunctionColumn w = (WindowFunctionColumn)f;
        f = new WindowFunctionColumn(w.getName(), w.getAlias(), cloned, w.isAliased(), over, w.getWindow());
      }
      else
      {
        f = new FunctionColumn(f.getName(),
                               f.getAlias(),
                               cloned,
                               f.isAliased(),
                               over,
                               f.getDistinct());
      }
    }

    return f;
  }

  private static Expression rewriteBinary(BinaryExpression opr,
                                          Expression parent,
                                          RewriteRule rule)
  {
    Expression expr1 = opr.getLeft();
    Expression expr2 = opr.getRight();
    Expression expr3 = rewriteExpression(expr1, opr, rule);
    Expression expr4 = null;
    expr4 = rewriteExpression(expr2, opr, rule);
    if ( (expr3 != expr1) ||
         (expr4 != expr2) )
    {
      // The underlying operands have changed.
      // -> Create a modified version of this operator.
      opr = new BinaryExpression(opr.getOperator(),
                                 expr3,
                                 expr4);
    }

    return opr;
  }

  /**
   * Checks consecutive pairs only. For tables t0, t1, t2 it tests (t0,t1) and (t1,t2) and stops at
   * the first pair that fails. With fewer than two tables the result is true.
   */
  public static boolean allConjunctsHold(Condition expr,
                                         ItemList<TableReference> tables)
  {
    boolean ok = true;
    for (int i=0; ok && ((i+1) < tables.size()); /**/)
    {
      TableReference qn1 = tables.get(i++);
      TableReference qn2 = tables.get(i);
      ok = ExpressionUtils.matchesPair(expr, qn1, qn2);
    }
    return ok;
  }

  /**
   * Only an AND range or a single operator expression can match; anything else, including an OR
   * range, yields false.
   */
  public static boolean matchesPair(Condition expr, TableReference qn1, TableReference qn2)
  {
    boolean pairMatches = false;
    if (expr instanceof RangeExpression)
    {
      RangeExpression opr = (RangeExpression)expr;
      if (opr.getOperator() == LogicalOperator.And)
      {
        Expression expr1 = opr.getLeft();
        Expression expr2 = opr.getRight();
        if ( (expr1 instanceof Condition) &&
             ExpressionUtils.isColumnEquality((Condition)expr1) )
        {
          pairMatches = ExpressionUtils.matchesPair((Condition)expr1, qn1, qn2);
        }
        // The right side is tried only when the left did not match, and only direct children that
        // are column equalities are considered.
        if ( (!pairMatches) &&
             (expr2 instanceof Condition) &&
             ExpressionUtils.isColumnEquality((Condition)expr2) )
        {
          pairMatches = ExpressionUtils.matchesPair((Condition)expr2, qn1, qn2);
        }
      }
    }
    else if (expr instanceof OperatorExpression)
    {
      if (ExpressionUtils.isColumnEquality(expr))
      {
        // This column equality might join these two tables.
        if (StatementClassifier.isTable(qn1) &&
            StatementClassifier.isTable(qn2))
        {
          pairMatches = ExpressionUtils.isEqualityBetween((OperatorExpression)expr, qn1.getAlias(), qn2.getAlias());
        }
        else if (StatementClassifier.isTable(qn1))
        {
          if (qn2.isDerived())
          {
            pairMatches = true;
          }
        }
        else if (StatementClassifier.isTable(qn2))
        {
          if (qn1.isDerived())
          {
            pairMatches = true;
          }
        }
        else if (qn1.isDerived() &&
                 qn2.isDerived())
        {
          pairMatches = true;
        }
      }
    }
    return pairMatches;
  }

  /**
   * Both operands must be ColumnReferenceItem, or the cast fails. Column names are compared with
   * k1 and k2 ignoring case, in either order.
   */
  public static boolean isEqualityBetween(OperatorExpression opr,
                                          String k1,
                                          String k2)
  {
    boolean isEquality = false;
    ColumnReferenceItem cr1 = (ColumnReferenceItem)opr.getLeft();
    ColumnReferenceItem cr2 = (ColumnReferenceItem)opr.getRight();

    // Equality between this.key and that.key?
    if ( (cr1.getTable() != null) &&
         StringUtil.equalsIgnoreCase(k1, cr1.getTable().getName()) &&
         (cr2.getTable() != null) &&
         StringUtil.equalsIgnoreCase(k2, cr2.getTable().getName()) )
    {
      isEquality = true;
    }
    // Equality between that.key and this.key?
    else if ( (cr1.getTable() != null) &&
              (cr2.getTable() != null) &&
              StringUtil.equalsIgnoreCase(k1, cr2.getTable().getName()) &&
              StringUtil.equalsIgnoreCase(k2, cr1.getTable().getName()) )
    {
      isEquality = true;
    }

    return isEquality;
  }

  /**
   * An operator expression passes when both operands are ColumnExpression. An AND range passes
   * only when both operands, which must be Conditions, pass.
   */
  public static boolean isColumnEquality(Condition expr)
  {
    boolean isEquality = true;
    if (expr instanceof OperatorExpression)
    {
      OperatorExpression opr = (OperatorExpression)expr;
      // If two columns are joined, then this is an equality.
      Expression expr1 = opr.getLeft();
      Expression expr2 = opr.getRight();
      if ( (!(expr1 instanceof ColumnExpression)) ||
           (!(expr2 instanceof ColumnExpression)) )
      {
        isEquality = false;
      }
    }
    else if (expr instanceof RangeExpression)
    {
      RangeExpression opr = (RangeExpression)expr;
      if (LogicalOperator.Or == opr.getOperator())
      {
        isEquality = true;
      }
      else
      {
        isEquality = ExpressionUtils.isColumnEquality((Condition)opr.getLeft());
        if (isEquality) isEquality = ExpressionUtils.isColumnEquality((Condition)opr.getRight());
      }
    }
    return isEquality;
  }

  /**
   * Splits an AND tree into column-to-column EQUAL comparisons and other conditions. Returns false
   * as soon as a non-AND range is met; equalities is emptied then, while remaining keeps what was
   * already added.
   */
  public static boolean extractEqualities(Expression expr,
                                          ItemList<OperatorExpression> equalities,
                                          ItemList<Condition> remaining)
  {
    if (expr instanceof RangeExpression)
    {
      RangeExpression opr = (RangeExpression)expr;
      if (opr.getOperator() != LogicalOperator.And)
      {
        equalities.clear();
        return false;
      }
      else
      {
        if (!ExpressionUtils.extractEqualities(opr.getLeft(), equalities, remaining)) return false;
        if (!ExpressionUtils.extractEqualities(opr.getRight(), equalities, remaining)) return false;
      }
    }
    else if (expr instanceof OperatorExpression)
    {
      OperatorExpression opr = (OperatorExpression)expr;
      // Both sides must be column expressions with a resolved column, as in a.x = b.y. A
      // comparison with any other operand goes to remaining.
      if ( (opr.getOperator() == ComparisonOperator.EQUAL) &&
           (opr.getLeft() instanceof ColumnExpression) &&
           (((ColumnExpression)opr.getLeft()).getTable() != null) &&
           (opr.getRight() instanceof ColumnExpression) &&
           (((ColumnExpression)opr.getRight()).getTable() != null) )
      {
        equalities.add((OperatorExpression)expr);
      }
      else
      {
        remaining.add((OperatorExpression)expr);
      }
    }
    else if (expr instanceof Condition)
    {
      remaining.add((Condition)expr);
    }
    return true;
  }

  /**
   * Determines whether one of the tables of the statement has a name that matches a column in the scope.
   * @param s Statement to test.
   * @param con Scope in which to search.
   * @return True if one of the table names maps to a column in the scope.
   */
  public static boolean hasMatchingColumn(Statement s, RewriteContext con) throws Exception
  {
    ItemList<TableReference> list = StatementClassifier.collectTables(s, ExpressionUtils.TRUE_CONDITION);
    // Returns on the first table name that is found as a column anywhere in the scope chain.
    for (int i = 0; i < list.size(); i++) {
      if (ExpressionUtils.containsColumn(list.get(i).getName(), con)){
        return true;
      }
    }
    return false;
  }

  /**
   * Determines whether there is a column in the scope that matches the given name.
   * @param thisTest Name of the column to match.
   * @param con Context in which to search for a matching column.
   * @return True if a column in the scope matches the given name.
   */
  public static boolean containsColumn(String thisTest, RewriteContext con)
  {
    // An empty name never matches. Scopes are searched from the given one outward through
    // getParent until a match is found or the top is passed.
    if (StringUtil.isEmpty(thisTest)) return false;
    boolean isColumn = false;

    while ( (con != null) &&
            (!isColumn) )
    {
      ItemList<? extends ColumnReferenceItem> flds = con.getColumns();
      if ( (flds != null) &&
           (flds.size() > 0) )
      {
        for (int j=0; j<flds.size(); j++)
        {
          ColumnReferenceItem fld = flds.get(j);
          if (StringUtil.matchesIdentifier(thisTest, fld.getName()))
          {
            isColumn = true;
            break;
          }
        }
      }
      con = con.getParent();
    }
    return isColumn;
  }

}
