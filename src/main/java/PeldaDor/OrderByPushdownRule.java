package PeldaDor;

import java.util.Hashtable;
import java.util.List;

public class OrderByPushdownRule extends HavingClauseRewriter {

    public OrderByPushdownRule(RewriteContext context) {
        super(context);
    }

    @Override
    public boolean isEnabled() {
        // This rule never runs on its own. pushDownOrderBy is still called directly.
        return false;
    }

    /**
     * Matches by reference, either the item itself or an OrderByItem sharing the same expression
     * object.
     */
    private static boolean matchesOrderByItem(OrderByItem oi, Object expr) {
        if (expr == oi)
            return true;

        if (expr instanceof OrderByItem)
            return ((OrderByItem) expr).getExpression() == oi.getExpression();

        return false;
    }

    /**
     * Returns the ORDER BY to apply to the outer query, rewritten through the column mapping.
     * Trims oby in place to the items that can be pushed down.
     */
    public static ItemList<OrderByItem> pushDownOrderBy(boolean pushable, RewriteContext context, RewriteState state, ItemList<OrderByItem> oby,
            TableReference resultTable, ItemList<ColumnReferenceItem> projectionCols, ItemList<ColumnReferenceItem> implicitProjectionCols,
            Hashtable<String, String> expansions, ItemList<ColumnReferenceItem> renamedItems) throws Exception {
        ItemList<OrderByItem> leftoverOby = new ItemList<OrderByItem>();
        if (oby == null || oby.size() == 0)
            return leftoverOby;

        List allConditions = context.getItems(ClauseType.ORDERBY);
        ItemList leftover = new ItemList();
        int pushedCount = 0;

        // only a leading run of items is pushed: once the flag turns false it stays false
        for (OrderByItem item : oby) {
            // An item that is itself among the ORDER BY conditions stops all further pushdown.
            for (int c = 0; pushable && c < allConditions.size(); ++c)
                pushable = !matchesOrderByItem(item, allConditions.get(c));

            // collectColumns is called first so its columns are collected into leftover
            // for every item, even after pushdown has stopped.
            pushable = collectColumns(item.getExpression(), allConditions, leftover, context, true)
                    && pushable;
            if (pushable)
                ++pushedCount;
        }

        Hashtable mapping = buildRenameMap(state, context, leftover, resultTable, projectionCols, implicitProjectionCols, expansions, renamedItems,
                ClauseType.ORDERBY);

        int i = 0;
        // Nothing pushable: every item moves to the outer ORDER BY and the inner one is emptied.
        if (pushedCount == 0) {
            for (OrderByItem ri : oby) {
                Expression resolvedExpression = substituteColumns(ri.getExpression(), mapping);
                leftoverOby.add(new OrderByItem(resolvedExpression, ri.getDirection(), ri.getNullOrdering(), ri.getCollation()));
            }

            oby.clear();
        } else {
            String pushedListStr = "";
            for (OrderByItem ri : oby) {
                Expression resolvedExpr = substituteColumns(ri.getExpression(), mapping);
                leftoverOby.add(new OrderByItem(resolvedExpr, ri.getDirection(), ri.getNullOrdering(), ri.getCollation()));

                // Records the indexes below pushedCount, e.g. pushedCount 2 gives "0,1,".
                if (i < pushedCount)
                    pushedListStr = pushedListStr + i + ",";

                ++i;
            }

            state.getProperties().put("__partially_pushed_order_by_items__", pushedListStr);
            // Keeps only the leading pushedCount items in the inner ORDER BY.
            while (oby.size() > pushedCount)
                oby.removeAt(oby.size() - 1);
        }
        return leftoverOby;
    }

    @Override
    protected SelectStatement rewrite(RewriteContext context, RewriteState state) throws Exception {
        SelectStatement statement = context.getStatement();
        if (!(statement instanceof ScopeContext))
            return null;
        
        ScopeContext innerSc = (ScopeContext)statement;
        ItemList tables = innerSc.getTables();
        TableReference tableToAlias = tables.size() > 0 ? (TableReference) tables.get(0) : null;

        if (tables.size() <= 1 && tableToAlias != null && !tableToAlias.isJoin()) {
            RewrittenSelect resultSc = new RewrittenSelect(innerSc, false, RewrittenSelect.Mode.None);
            RewrittenSelect aliasSc;

            // Derived tables are evaluated immediately.
            if (tableToAlias.isDerived()) {
                aliasSc = new RewrittenSelect(innerSc, true, RewrittenSelect.Mode.Immediate);
            } else {
                aliasSc = new RewrittenSelect(innerSc, false, RewrittenSelect.Mode.None);
            }
            
            // Inner HAVING and WHERE are cleared here, and LIMIT and OFFSET are cleared on the
            // result scope below.
            aliasSc.setHaving((Condition) null);
            aliasSc.setWhere((Condition) null);
            
            resultSc.setLimit((Expression) null);
            resultSc.setOffset((Expression) null);
            
            resultSc.setGroupBy(new ItemList<Expression>(), aliasSc.getGroupByOption());
            String rsTableName = innerSc.getTargetName();
            String inTableName = statement.getTable().getName();
            TableReference resultTable = TableReference.builder(inTableName).withAlias(rsTableName).withSubquery(aliasSc).build();
            
            resultSc.setTable(resultTable);

            ItemList projList = aliasSc.getColumns();
            ItemList resultList = new ItemList();
            resultSc.setColumns(resultList);
            ItemList implicitCols = new ItemList();
            aliasSc.setColumns(implicitCols);

            boolean resolved = resolveItems(state, context, projList, resultTable, resultList, implicitCols, null, resultSc.getOutputColumns());
            // Gives up on the whole rewrite when a select item cannot be resolved.
            if (!resolved)
                return null;

            ItemList<OrderByItem> innerOrderBy = aliasSc.getOrderBy();
            ItemList<OrderByItem> outerOrderBy = pushDownOrderBy(true, context, state, innerOrderBy, resultTable, resultList, implicitCols,
                    null, resultSc.getOutputColumns());

            resultSc.setOrderBy(outerOrderBy);
            replaceImplicitItems(implicitCols, state);

            return resultSc;
        }
        return null;
    }
}
