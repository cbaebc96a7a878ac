/*
 * Checks that each column a SELECT statement names can be found among the tables it reads from,
 * and throws "Unknown column" otherwise. Only visitStatement does work; the other visit methods
 * are empty. It runs two node collectors over each FROM item, and both add to the shared
 * tableNodes list. The select list, WHERE, GROUP BY, HAVING and ORDER BY are then walked by
 * validateItem and validateExpression, which recurse down to plain column expressions.
 * validateColumn then searches the collected tables, and for ORDER BY and GROUP BY also the select
 * list.
 */
package PeldaDor;

final class ColumnResolver implements Visitor
{
   /** The list of tables that we found in the query */
   private final ItemList<TableReference> tableNodes = new ItemList<TableReference>();

   /**
    * Collects nested queries, and joins that sit under a node with a definition, as copies that
    * carry a subquery (see NestedQueryRewriter).
    */
   private final NodeCollector tableVisitor = new NodeCollector(tableNodes, new NestedQueryRewriter());

   /**
    * Collects simple tables, table-valued functions and pivots as copies that carry only a name
    * and an alias (see TableCopier). Both collectors fill the same tableNodes list.
    */
   private final NodeCollector joinVisitor = new NodeCollector(tableNodes, new TableCopier());

   public ColumnResolver() throws Exception
   {
   }

   @Override
   public void visitTable(TableReference node) throws FunctionException
   {
      /* not visiting these */
   }

   @Override
   public void visitStatement(Statement node) throws FunctionException
   {
      // Only statements with a scope (tables and clauses) are checked; any other statement is left
      // alone.
      if (!(node instanceof ScopeContext))
         return;
      
      ScopeContext select = (ScopeContext) node;
      ItemList<TableReference> tables = select.getTables();
      // tableNodes is reused across calls, so it is cleared here; otherwise tables from an earlier
      // statement would still match columns of this one.
      this.tableNodes.clear();

      // Collect the tables of the query, then check the column references
      // of every clause against them.
      for (TableReference table : tables)
      {
         try
         {
            // The nested-query collector runs before the simple-table collector for each FROM
            // item, so its entries come first in tableNodes.
            table.accept(this.tableVisitor);
            table.accept(this.joinVisitor);
         }
         catch (Exception e)
         {
            // Any failure during collection, including a FunctionException, is rethrown as a new
            // error that carries only the original message.
            throw ErrorFactory.create(StringUtil.getMessage(e));
         }
      }

      for (ColumnReferenceItem ref : select.getColumns())
      {
         // Select-list items are checked with ClauseType.COLUMNS, so validateColumn does not fall
         // back to matching other select-list names for them.
         validateItem(ref, ClauseType.COLUMNS, select.getColumns());
      }
     
      if (select.getWhere() != null)
         validateExpression(select.getWhere(), ClauseType.CRITERIA, select.getColumns());
     
      if (select.getGroupBy() != null)
      {
         for (Expression ref : select.getGroupBy())
         {
            // Only GROUP BY entries that are themselves column items are checked; other
            // expressions in the list are skipped.
            if (ref instanceof ColumnReferenceItem)
               validateItem((ColumnReferenceItem)ref, ClauseType.GROUPBY, select.getColumns());
         }
      }

      if (select.getHaving() != null)
         validateExpression(select.getHaving(), ClauseType.CRITERIA, select.getColumns());
      
      if (select.getOrderBy() != null)
      {
         for (OrderByItem ref : select.getOrderBy())
         {
            // ORDER BY entries are checked the same way, and only when the sort expression is
            // itself a column item.
            if (ref.getExpression() instanceof ColumnReferenceItem)
               validateItem((ColumnReferenceItem)ref.getExpression(), ClauseType.ORDERBY, select.getColumns());
         }
      }
    
   }

   /**
    * Picks the branch by runtime type. The first matching check wins, and an item of none of these
    * four types is not checked at all.
    */
   private void validateItem(ColumnReferenceItem expr, ClauseType refType, ItemList<ColumnReferenceItem> selectList) throws FunctionException
   {
      if (expr instanceof FunctionColumn)
      {
         for (Expression arg : ((FunctionColumn)expr).getArguments()) {
           // Each argument of a function call is checked, so in f(a, b + c) the columns a, b and c
           // all have to resolve.
           validateExpression(arg, refType, selectList);
        }
      }
      else 
      if (expr instanceof ComparedColumnItem)
      {
         ComparedColumnItem ref = (ComparedColumnItem)expr;
         validateExpression(ref.getLeft(), refType, selectList);
         validateExpression(ref.getRight(), refType, selectList);
      }
      else if (expr instanceof WildcardExpression)
      {
         // ignore
      }
      else if (expr instanceof ColumnExpression)
      {
         validateColumn((ColumnExpression)expr, refType, selectList);
      }
   }

   /**
    * Recurses through logical and operator conditions and binary expressions down to column items.
    * Any other expression, such as a literal value, ends the walk with nothing to check.
    */
   private void validateExpression(Expression expr, ClauseType refType, ItemList<ColumnReferenceItem> selectList) throws FunctionException
   {
      if (expr instanceof ColumnReferenceItem)
      {
         validateItem((ColumnReferenceItem)expr, refType, selectList);
      }
      else 
      if (expr instanceof Condition)
      {
         if (expr instanceof LogicalCondition)
         {
            validateExpression(((LogicalCondition)expr).getLeft(), refType, selectList);
            validateExpression(((LogicalCondition)expr).getRight(), refType, selectList);
         }
         else if (expr instanceof OperatorExpression)
         {
            validateExpression(((OperatorExpression)expr).getLeft(), refType, selectList);
            validateExpression(((OperatorExpression)expr).getRight(), refType, selectList);
         }
      }
      else if (expr instanceof BinaryExpression)
      {
         BinaryExpression binExpr = (BinaryExpression)expr;
         validateExpression(binExpr.getLeft(), refType, selectList);
         validateExpression(binExpr.getRight(), refType, selectList);
      }
     
   }

   /**
    * Decides whether one column can be resolved. It returns quietly on a match and throws through
    * reportUnresolved otherwise.
    */
   private void validateColumn(ColumnExpression expr, ClauseType refType, ItemList<ColumnReferenceItem> selectList) throws FunctionException
   {
      ItemList<TableReference> tables = new ItemList<TableReference>();
      // if we have an select *, then do not try to resolve
      for (TableReference table : this.tableNodes)
      {
         // If any collected table carries a wildcard, nothing is resolved and every column is
         // accepted.
         if (table.hasWildcard())
            return;
      }

      if (expr.getTable() != null)
      {
         // A qualified column such as t.x is only searched in tables whose alias equals "t",
         // ignoring case; an unqualified column is searched in all collected tables.
         StatementClassifier.collect(this.tableNodes, tables, new TableNameMatcher(expr.getTable().getAlias()));
      }
      else
      {
         tables = this.tableNodes;
      }

      ItemList<ColumnReferenceItem> refs = new ItemList<ColumnReferenceItem>();
      for (TableReference table : tables)
      {
         // One excluded candidate ends the check and accepts the column, even if other candidates
         // come after it.
         if (table.isExcluded())
         {
            // excluded tables cannot be checked
            return;
         }
         // table has a known definition
         if (table.getSubquery() != null)
         {
            // Only tables with a known definition are searched. A match in any of them accepts the
            // column. A set operation's columns are those of its first branch.
            StatementClassifier.collect(table.getSubquery().getQueries().get(0).getColumns(), refs, new ColumnNameMatcher<ColumnReferenceItem>(expr.getColumnName()));
            // we found a column expression that matches by name
            if (refs.size() > 0)
               return;
         }

      }
      // Tables without a subquery never accept a column here. So at this point the column has
      // matched no derived table, and only an unqualified ORDER BY or GROUP BY reference gets a
      // second chance.
      if ( refType == ClauseType.ORDERBY || refType == ClauseType.GROUPBY )
      {
         if ( expr.getTable() == null )
         {
            // An unqualified ORDER BY or GROUP BY column may also name an item of the select list.
            // For example, ORDER BY total is accepted when a select-list item's display name is
            // "total", ignoring case.
            StatementClassifier.collect(selectList, refs, new ColumnNameMatcher<ColumnReferenceItem>(expr.getColumnName()));
            if ( refs.size() > 0 )
               return;
         }
      }
      // Reached when no candidate table and no select-list item matched, including when a
      // qualifier names an alias that no collected table has.
      reportUnresolved(expr);
   }

   /**
    * The error of a column that no table of the statement has.
    */
   static void reportUnresolved(ColumnReferenceItem expr) throws FunctionException
   {
      // The message uses the column's display name in place of {0}.
      throw ErrorFactory.create("Unknown column '{0}'.", expr.getDisplayName());
   }

   @Override
   public void visitColumn(ColumnReferenceItem ref) throws FunctionException
   {
   }

   @Override
   public void visitCondition(Condition ref) throws FunctionException
   {
   }

   @Override
   public void visitValue(ValueExpression ref) throws FunctionException
   {
   }

   /**
    * Matches column expressions by name; a wildcard matches any name.
    */
   final class ColumnNameMatcher<T extends ColumnReferenceItem> implements NodeMatcher<T>
   {
      private final String name;

      public ColumnNameMatcher(String value)
      {
         this.name = value;
      }

      /**
       * Returns 0 for a match and -1 otherwise. A null expression never matches.
       */
      @Override
      public int match(T expr)
      {
         if ( null == expr )
            return -1;
         
         if (StringUtil.equalsIgnoreCase(this.name, expr.getDisplayName()))
            return 0;  // found
         // A wildcard among a subquery's columns matches any name, because the columns it expands
         // to are not known here.
         if ( expr instanceof WildcardExpression )
            return 0; // found
         return -1;
      }
   }

   /**
    * Matches table nodes by alias.
    */
   class TableNameMatcher<T extends TableReference> implements NodeMatcher<T>
   {
      private final String tableName;

      public TableNameMatcher(String value)
      {
         this.tableName = value;
      }

      @Override
      public int match(T node)
      {
         if ( null == node )
            return -1;
         // Compares the alias given in the constructor with the node's alias, ignoring case.
         if (StringUtil.equalsIgnoreCase(this.tableName, node.getAlias()))
            return 0;
         return -1;
      }
   }

   class TableCopier implements CopyRule
   {
      @Override
      public TableReference copy(TableReference node, NodeType type)
      {
         // The copy is rebuilt from the name and alias alone, so it carries no subquery;
         // validateColumn never searches it for column names.
         return TableReference.builder(null, null, node.getName())
            .withAlias(node.getAlias())
            .build();
      }

      @Override
      public boolean shouldCopy(TableReference node, NodeType type)
      {
         // Exactly these three node types are copied into tableNodes; every other type is left
         // out.
         if ( NodeType.SimpleTable == type ||
              NodeType.TVF == type ||
              NodeType.Pivot == type)
         {
            return true;
         }
         return false;
      }
      
      @Override
      public boolean shouldDescend(TableReference node, NodeType type)
      {
         // The collector goes inside nested joins only, so tables inside a parenthesised join are
         // reached as well.
         if ( type == NodeType.NestedJoin )
            return true;
         return false;
      }
   }

   /**
    * Copies tables of nested queries and joins. A join node is qualified with the nearest
    * enclosing node that has a definition, as long as only joins without alias lie between.
    */
   class NestedQueryRewriter implements CopyRule
   {
      @Override
      public TableReference copy(TableReference node, NodeType type)
      {
         // For a join node, the parent chain is walked up to the first parent with a subquery, and
         // that subquery is taken; the walk stops at the first parent that is not a join. For
         // example, a join J2 inside an unaliased join J1 inside derived table D gets D's subquery
         // with J2's alias.
         if (node.isJoin())
         {
            TableReference parent = node.getParent();
            while (parent != null)
            {
               if (parent.getSubquery() != null)
               {
                  return TableReference.builder(null).withSubquery(parent.getSubquery())
                     .withAlias(node.getAlias())
                     .build();
               }
               else
               {
                  // A parent that is neither a join nor a definition ends the search, and the
                  // node's own subquery is used.
                  if (!parent.isJoin())
                     break;
               }
               parent = parent.getParent();
            }
         }
         // Used for nested queries, and for joins that found no enclosing definition. The alias is
         // always the node's own.
         return TableReference.builder(null).withSubquery(node.getSubquery())
            .withAlias(node.getAlias())
            .build();
      }

      @Override
      public boolean shouldCopy(TableReference node, NodeType type)
      {
         // Nested queries are always copied.
         if (NodeType.NestedQuery == type)
            return true;
         if ( NodeType.NestedJoin == type )
         {
            // A nested join is copied only when walking up reaches a parent with a subquery before
            // reaching either a non-join parent or a join with an alias. In the D > J1 > J2
            // example, giving J1 an alias stops J2 from being copied.
            TableReference parent = node.getParent();
            while (null != parent)
            {
               // The subquery test runs before the alias test, so a parent that has both a
               // subquery and an alias still lets the node be copied.
               if (parent.getSubquery() != null)
                  return true;
               if (parent.isJoin())
               {
                  if (parent.hasAlias())
                     return false;
               }
               else
                  return false;
               parent = parent.getParent();
            }
         }
         return false;
      }
      
      
      @Override
      public boolean shouldDescend(TableReference node, NodeType type)
      {
         if ( type == NodeType.NestedJoin )
            return true;
         return false;
      }
   }
}
