/*
 * Static helpers that rebuild or inspect SQL expression trees and the join chains of table
 * references. Nodes are never modified in place. The rewrite methods walk a tree recursively and
 * create a new node only where a child came back as a different object, so untouched subtrees keep
 * their identity and callers detect a change with !=. The join helpers follow each
 * TableReference's JoinClause link to the next table and rebuild every reference on the path
 * through its builder. The remaining methods classify conditions as column equalities between
 * neighbouring tables, split AND chains, and look up names in a RewriteContext and its parents.
 */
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
   * @param left First expression.
   * @param right Second expression.
   * @return Returns the combined expression.
   */
  public static Expression combineAnd(Expression left, Expression right)
  {
    // Two non-null operands become left AND right; otherwise the non-null one is returned as is,
    // and two nulls give null.
    if (left != null && right != null)
    {
      return new LogicalCondition(left, LogicalOperator.And, right);
    }
    else if (left != null) return left;
    else return right;
  }

  /**
   * Adds a join at the end of the join chain of a from-table.
   */
  public static TableReference appendJoin(TableReference fromTable,
                                          TableReference table,
                                          JoinType joinType,
                                          boolean isRight,
                                          boolean isPreserved,
                                          Condition condition)
  {
    // Both branches below overwrite result, so this initial value is never returned.
    TableReference result = fromTable;
    // fromTable must not be null. For the chain A-B-C with a new table D, the recursion reaches C,
    // which has no join, and gives it a join to D; then B is rebuilt pointing at the new C, and A
    // at the new B. The original objects keep their old links.
    if (fromTable.getJoin() != null)
    {
      // Descend down the joins.
      JoinClause join = fromTable.getJoin();
      TableReference joinTable = join.getTable();
      TableReference newJoinTable = ExpressionUtils.appendJoin(joinTable,
                                                               table,
                                                               joinType,
                                                               isRight,
                                                               isPreserved,
                                                               condition);
      // The existing link keeps its join type, condition and flags; only its target table is
      // swapped for the rebuilt one.
      join = new JoinClause(join.getJoinType(), newJoinTable, join.getCondition(), join.isPreserved(), join.isRight());
      result = TableReference
                .builder(fromTable.getCatalog(), fromTable.getSchema(), fromTable.getName())
                .withAlias(fromTable.getAlias())
                .withJoin(join)
                .withNestedJoin(fromTable.getNestedJoin())
                .withSubquery(fromTable.getSubquery())
                .withOptions(fromTable.getOptions())
                .withCrossApply(fromTable.getCrossApply())
                .withPivot(fromTable.getPivot())
                .build();
    }
    else
    {
      // We are at the root item and can add our join at the end.
      JoinClause join = new JoinClause(joinType,
                                     table,
                                     condition,
                                     isPreserved,
                                     isRight);
      // The new link is the only join of this last table, and the given type, flags and condition
      // describe how the new table is attached.
      result = TableReference
                .builder(fromTable.getCatalog(), fromTable.getSchema(), fromTable.getName())
                .withAlias(fromTable.getAlias())
                .withJoin(join)
                .withNestedJoin(fromTable.getNestedJoin())
                .withSubquery(fromTable.getSubquery())
                .withOptions(fromTable.getOptions())
                .withCrossApply(fromTable.getCrossApply())
                .withPivot(fromTable.getPivot())
                .build();
    }

    return result;
  }

  /**
   * Replaces a join-condition that was identified with an identifier in a FROM-clause.
   */
  public static TableReference replaceJoinCondition(TableReference fromTable,
                                                    JoinClause oldJoin,
                                                    JoinClause newJoin)
  {
    // Null inputs return fromTable unchanged, so a null chain stays null.
    if (null == fromTable) return fromTable;
    if (null == oldJoin) return fromTable;

    // This uses equals rather than identity. Only the first matching link, counted from the root,
    // is replaced, and the chain below it is taken from newJoin, so deeper links are not searched.
    if (oldJoin.equals(fromTable.getJoin()))
    {
      return TableReference
              .builder(fromTable.getCatalog(), fromTable.getSchema(), fromTable.getName())
              .withAlias(fromTable.getAlias())
              .withJoin(newJoin)
              .withNestedJoin(fromTable.getNestedJoin())
              .withSubquery(fromTable.getSubquery())
              .withOptions(fromTable.getOptions())
              .withCrossApply(fromTable.getCrossApply())
              .withPivot(fromTable.getPivot())
              .build();
    }

    if (fromTable.getJoin() != null)
    {
      JoinClause join = fromTable.getJoin();
      TableReference joinTable = join.getTable();
      // If nothing below changed, the same object comes back and the identity test below skips
      // rebuilding, so fromTable itself is returned.
      TableReference newJoinTable = replaceJoinCondition(joinTable, oldJoin, newJoin);
      if (newJoinTable != joinTable)
      {
        return TableReference
                .builder(fromTable.getCatalog(), fromTable.getSchema(), fromTable.getName())
                .withAlias(fromTable.getAlias())
                .withJoin(new JoinClause(join.getJoinType(), newJoinTable, join.getCondition(), join.isPreserved(), join.isRight()))
                .withNestedJoin(fromTable.getNestedJoin())
                .withSubquery(fromTable.getSubquery())
                .withOptions(fromTable.getOptions())
                .withCrossApply(fromTable.getCrossApply())
                .withPivot(fromTable.getPivot())
                .build();
      }
    }
    // Reached when no link in the chain equals oldJoin.
    return fromTable;
  }

  /**
   * Aids to apply a callback function to the eligible nodes of an expression.
   */
  public static Expression rewriteExpression(Expression exp,
                                             Expression parent,
                                             RewriteRule rule)
  {
    // The rule is tried before descending. When it applies, the node is replaced wholesale and its
    // children are never visited, so a rule can rewrite a subtree without the rewriter touching
    // its inner nodes.
    if (rule.applies(exp, parent))
    {
      return rule.apply(exp, parent);
    }
    // The instanceof branches are tried in order and the first match wins, so a class that
    // satisfies several of them gets the earliest branch.
    if (exp instanceof LogicalCondition)
    {
      LogicalCondition opr = (LogicalCondition)exp;
      Expression left = opr.getLeft();
      Expression right = opr.getRight();
      // Both operands are rewritten with this node as their parent, even when the left one already
      // changed.
      Expression newLeft = rewriteExpression(left, exp, rule);
      Expression newRight = rewriteExpression(right, exp, rule);
      // This is a reference comparison. With no change, control falls through to return exp at the
      // end, which keeps the original object.
      if ( (newLeft != opr.getLeft()) ||
           (newRight != opr.getRight()) )
      {
        // The underlying operands have changed.
        // -> Create a modified version of this operator.
        opr = new LogicalCondition(newLeft,
                                  opr.getOperator(),
                                  newRight);
        return opr;
      }
    }
    else if (exp instanceof UnaryExpression)
    {
      UnaryExpression opr = (UnaryExpression)exp;
      Expression operand = opr.getExpression();
      operand = rewriteExpression(operand, exp, rule);
      if (operand != opr.getExpression())
      {
        // The rebuilt node keeps the original operator, source position and type.
        opr = new UnaryExpression(operand,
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
      Expression operand = opr.getOperand();
      operand = rewriteExpression(operand, exp, rule);
      if (operand != opr.getOperand())
      {
        // Only the operand is carried over into the new negation.
        exp = new NegatedExpression(operand);
        return exp;
      }
    }
    else if (exp instanceof OperatorExpression)
    {
      OperatorExpression opr = (OperatorExpression)exp;

      Expression left = opr.getLeft();
      Expression right = opr.getRight();
      left = rewriteExpression(left, exp, rule);
      right = rewriteExpression(right, exp, rule);

      if ( (left != opr.getLeft()) ||
           (right != opr.getRight()) )
      {
        // The underlying operands have changed.
        // -> Create a modified version of this operator.
        opr = new OperatorExpression(left,
                                     opr.getOperator(),
                                     opr.getQuantifier(),
                                     right,
                                     opr.getEscape());
        return opr;
      }
    }
    else if (exp instanceof FunctionColumn)
    {
      // The function itself becomes the parent of its arguments and window expressions; the
      // caller's parent is not passed on.
      return rewriteFunction((FunctionColumn)exp, rule);
    }
    else if (exp instanceof WrappedExpression)
    {
      WrappedExpression opr = (WrappedExpression)exp;
      // The child must be a BinaryExpression or this cast throws. The wrapper is rebuilt with its
      // name and alias flag only when the child was replaced.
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
      // Delegates to the shared binary rewrite.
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

    // Reached when nothing changed below, or the node is a wildcard, literal, aliased expression
    // or any type without a branch; their children are not visited. The same reference is returned
    // so callers see no change.
    return exp;
  }

  /**
   * Rewrites every argument and, for an OVER binding, its PARTITION BY and ORDER BY expressions. A
   * new function node is built only if something changed.
   */
  private static FunctionColumn rewriteFunction(FunctionColumn f,
                                                RewriteRule rule)
  {
    boolean changed = false;

    // Rewrite argument list.
    ItemList<Expression> args = f.getArguments();
    // The copied list is always filled but used only when changed becomes true.
    ItemList<Expression> cloned = new ItemList<Expression>();
    for (Expression arg : args)
    {
      Expression ex = rewriteExpression(arg, f, rule);
      cloned.add(ex);
      if (ex != arg) changed = true;
    }

    // getBinding must return null or an OverClause, otherwise this cast throws.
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
      // This list stays empty when ORDER BY is null. If only PARTITION BY changed, the new clause
      // then gets an empty ORDER BY array rather than null.
      rewrittenOrderBy = new ItemList<OrderByItem>();
      if (orderBy != null)
      {
        // Rewrite the order items.
        for (OrderByItem sort : orderBy)
        {
          Expression sortExpr = sort.getExpression();
          Expression rewritten = rewriteExpression(sortExpr, f, rule);
          // Each sort item is rebuilt even when unchanged, keeping direction, null ordering and
          // collation; only the identity check on the expression sets the flag.
          rewrittenOrderBy.add(new OrderByItem(rewritten, sort.getDirection(), sort.getNullOrdering(), sort.getCollation()));
          if (rewritten != sortExpr) overChanged = true;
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
          Expression rewritten = rewriteExpression(ex, f, rule);
          rewrittenPartition.add(rewritten);
          if (rewritten != ex) overChanged = true;
        }
      }

      // A new OverClause, keeping the frame, is made only when a window expression changed.
      // Argument changes alone keep the original over object.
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
      // A window function is rebuilt as the same subtype so that its window is kept; any other
      // function keeps its DISTINCT flag.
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

  /**
   * Children get opr as their parent. The result is opr itself, or a new binary node with the same
   * operator when either side changed.
   */
  private static Expression rewriteBinary(BinaryExpression opr,
                                          Expression parent,
                                          RewriteRule rule)
  {
    Expression left = opr.getLeft();
    Expression right = opr.getRight();
    Expression newLeft = rewriteExpression(left, opr, rule);
    Expression newRight = rewriteExpression(right, opr, rule);
    if ( (newLeft != left) ||
         (newRight != right) )
    {
      // The underlying operands have changed.
      // -> Create a modified version of this operator.
      opr = new BinaryExpression(opr.getOperator(),
                                 newLeft,
                                 newRight);
    }

    return opr;
  }

  /**
   * Checks neighbouring tables in list order with matchesPair and stops at the first pair that
   * fails. For A, B, C it tests (A,B) then (B,C). With zero or one table the loop does not run and
   * the result is true.
   */
  public static boolean allConjunctsHold(Condition expr,
                                         ItemList<TableReference> tables)
  {
    boolean ok = true;
    for (int i=0; ok && ((i+1) < tables.size()); /**/)
    {
      // The counter is advanced only here, so each step takes table i and its successor.
      TableReference table = tables.get(i++);
      TableReference nextTable = tables.get(i);
      ok = ExpressionUtils.matchesPair(expr, table, nextTable);
    }
    return ok;
  }

  /**
   * Tells whether the condition can link the two tables. For an AND, only its direct children are
   * tried, and each only if isColumnEquality accepts it; the right child is tried only when the
   * left did not match. OR conditions and other node types give false.
   */
  public static boolean matchesPair(Condition expr, TableReference firstTable, TableReference secondTable)
  {
    boolean pairMatches = false;
    if (expr instanceof LogicalCondition)
    {
      LogicalCondition opr = (LogicalCondition)expr;
      if (opr.getOperator() == LogicalOperator.And)
      {
        Expression left = opr.getLeft();
        Expression right = opr.getRight();
        if ( (left instanceof Condition) &&
             ExpressionUtils.isColumnEquality((Condition)left) )
        {
          pairMatches = ExpressionUtils.matchesPair((Condition)left, firstTable, secondTable);
        }
        if ( (!pairMatches) &&
             (right instanceof Condition) &&
             ExpressionUtils.isColumnEquality((Condition)right) )
        {
          pairMatches = ExpressionUtils.matchesPair((Condition)right, firstTable, secondTable);
        }
      }
    }
    else if (expr instanceof OperatorExpression)
    {
      // isColumnEquality checks only that both operands are columns, not the operator, so a.x <
      // b.y also passes this test.
      if (ExpressionUtils.isColumnEquality(expr))
      {
        // This column equality might join these two tables.
        if (StatementClassifier.isTable(firstTable) &&
            StatementClassifier.isTable(secondTable))
        {
          // With two plain tables, the column table names are compared with the table aliases, in
          // either order.
          pairMatches = ExpressionUtils.isEqualityBetween((OperatorExpression)expr, firstTable.getAlias(), secondTable.getAlias());
        }
        else if (StatementClassifier.isTable(firstTable))
        {
          if (secondTable.isDerived())
          {
            // A plain table paired with a derived table matches without looking at the columns;
            // the same holds for the two mirrored branches below.
            pairMatches = true;
          }
        }
        else if (StatementClassifier.isTable(secondTable))
        {
          if (firstTable.isDerived())
          {
            pairMatches = true;
          }
        }
        else if (firstTable.isDerived() &&
                 secondTable.isDerived())
        {
          pairMatches = true;
        }
      }
    }
    return pairMatches;
  }

  /**
   * Both operands must be ColumnReferenceItem, or the cast fails. The names of the columns' tables are
   * compared with firstTable and secondTable ignoring case, in either order.
   */
  public static boolean isEqualityBetween(OperatorExpression opr,
                                          String firstTable,
                                          String secondTable)
  {
    // Example: with the aliases o and c, both o.id = c.oid and c.oid = o.id return true. A column
    // without a table always gives false.
    boolean isEquality = false;
    ColumnReferenceItem leftColumn = (ColumnReferenceItem)opr.getLeft();
    ColumnReferenceItem rightColumn = (ColumnReferenceItem)opr.getRight();

    // Equality between this.key and that.key?
    if ( (leftColumn.getTable() != null) &&
         StringUtil.equalsIgnoreCase(firstTable, leftColumn.getTable().getName()) &&
         (rightColumn.getTable() != null) &&
         StringUtil.equalsIgnoreCase(secondTable, rightColumn.getTable().getName()) )
    {
      isEquality = true;
    }
    // Equality between that.key and this.key?
    else if ( (leftColumn.getTable() != null) &&
              (rightColumn.getTable() != null) &&
              StringUtil.equalsIgnoreCase(firstTable, rightColumn.getTable().getName()) &&
              StringUtil.equalsIgnoreCase(secondTable, leftColumn.getTable().getName()) )
    {
      isEquality = true;
    }

    return isEquality;
  }

  /**
   * Starts as true, so a condition that is neither an operator nor a logical node counts as an
   * equality. An OR is accepted without looking at its children. An AND needs both sides to pass,
   * and they are cast to Condition, which throws for any other child type.
   */
  public static boolean isColumnEquality(Condition expr)
  {
    boolean isEquality = true;
    if (expr instanceof OperatorExpression)
    {
      OperatorExpression opr = (OperatorExpression)expr;
      // If two columns are joined, then this is an equality.
      Expression left = opr.getLeft();
      Expression right = opr.getRight();
      if ( (!(left instanceof ColumnExpression)) ||
           (!(right instanceof ColumnExpression)) )
      {
        isEquality = false;
      }
    }
    else if (expr instanceof LogicalCondition)
    {
      LogicalCondition opr = (LogicalCondition)expr;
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
   * Splits an AND tree into equalities between two table-qualified columns and all other
   * conditions, appending both to the caller's lists in left-to-right order. Example: a.x = b.y
   * AND c.z > 1 gives equalities [a.x = b.y] and remaining [c.z > 1].
   */
  public static boolean extractEqualities(Expression expr,
                                          ItemList<OperatorExpression> equalities,
                                          ItemList<Condition> remaining)
  {
    if (expr instanceof LogicalCondition)
    {
      LogicalCondition opr = (LogicalCondition)expr;
      // Any logical operator other than AND, at any depth, clears the equalities and returns false
      // at once, and the parents return false as well. Conditions already added to remaining are
      // left there.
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
      // Conditions of other kinds go to remaining untouched, and an expression that is not a
      // Condition is skipped while the method still returns true.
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
    // Tables are collected with the always-true condition. Each table's name, not its alias, is
    // checked, and the first hit returns; an empty list gives false.
    ItemList<TableReference> list = StatementClassifier.collectTables(s, ExpressionUtils.TRUE_CONDITION);
    for (int i = 0; i < list.size(); i++) {
      if (ExpressionUtils.containsColumn(list.get(i).getName(), con)){
        return true;
      }
    }
    return false;
  }

  /**
   * Determines whether there is a column in the scope that matches the given name.
   * @param name Name of the column to match.
   * @param con Context in which to search for a matching column.
   * @return True if a column in the scope matches the given name.
   */
  public static boolean containsColumn(String name, RewriteContext con)
  {
    // An empty name never matches.
    if (StringUtil.isEmpty(name)) return false;
    boolean isColumn = false;

    // Searches the given scope first, then each parent in turn, until a match is found or the
    // chain ends. A null context gives false.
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
          // StringUtil.matchesIdentifier decides the match, and the first matching column ends the
          // search.
          if (StringUtil.matchesIdentifier(name, fld.getName()))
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
