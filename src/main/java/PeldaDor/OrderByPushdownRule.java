/*
 * Splits a single-table SELECT into an inner select over the original table and an outer select
 * that reads it as a derived table, then decides which ORDER BY items stay in the inner select.
 * rewrite builds both selects, resolves the select list into outer columns and implicit inner
 * columns, and then calls pushDownOrderBy. pushDownOrderBy trims the inner ORDER BY to its leading
 * pushable items and returns the full list, columns renamed, for the outer select. isEnabled
 * returns false.
 */
package PeldaDor;

import java.util.Hashtable;
import java.util.List;

public class OrderByPushdownRule extends HavingClauseRewriter {

    public OrderByPushdownRule(RewriteContext context) {
        super(context);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * An item matches when it is the same object, or when both hold the very same expression
     * object; equal but distinct expressions do not match.
     */
    private static boolean matchesOrderByItem(OrderByItem item, Object expr) {
        if (expr == item)
            return true;

        if (expr instanceof OrderByItem)
            return ((OrderByItem) expr).getExpression() == item.getExpression();

        return false;
    }

    public static ItemList<OrderByItem> pushDownOrderBy(boolean pushable, RewriteContext context, RewriteState state, ItemList<OrderByItem> oby,
            TableReference resultTable, ItemList<ColumnReferenceItem> projectionCols, ItemList<ColumnReferenceItem> implicitProjectionCols,
            Hashtable<String, String> expansions, ItemList<ColumnReferenceItem> renamedItems) throws Exception {
        ItemList<OrderByItem> leftoverOby = new ItemList<OrderByItem>();
        if (oby == null || oby.size() == 0)
            return leftoverOby;

        // ORDER BY items reported by the context; an item matching any of them cannot be pushed.
        List allConditions = context.getItems(ClauseType.ORDERBY);
        ItemList leftover = new ItemList();
        int pushedCount = 0;

        // only a leading run of items is pushed: once the flag turns false it stays false
        for (OrderByItem item : oby) {
            for (int c = 0; pushable && c < allConditions.size(); ++c)
                pushable = !matchesOrderByItem(item, allConditions.get(c));

            // collectColumns is called first so its columns are collected into leftover
            // for every item, even after pushdown has stopped.
            pushable = collectColumns(item.getExpression(), allConditions, leftover, context, true)
                    && pushable;
            if (pushable)
                ++pushedCount;
        }

        // The rename map is built from the columns of every item, pushed or not, and is applied to
        // each item of the returned list.
        Hashtable mapping = buildRenameMap(state, context, leftover, resultTable, projectionCols, implicitProjectionCols, expansions, renamedItems,
                ClauseType.ORDERBY);

        int i = 0;
        // With nothing pushable, the inner ORDER BY is emptied and every item goes only to the
        // returned list.
        if (pushedCount == 0) {
            for (OrderByItem ri : oby) {
                Expression resolvedExpression = substituteColumns(ri.getExpression(), mapping);
                leftoverOby.add(new OrderByItem(resolvedExpression, ri.getDirection(), ri.getNullOrdering(), ri.getCollation()));
            }

            oby.clear();
        } else {
            // Records the pushed positions as a comma-terminated list, e.g. 0,1, when the first
            // two of three items are pushed; the inner list is then cut to those two, while the
            // returned list still holds all three.
            String pushedListStr = "";
            for (OrderByItem ri : oby) {
                Expression resolvedExpr = substituteColumns(ri.getExpression(), mapping);
                leftoverOby.add(new OrderByItem(resolvedExpr, ri.getDirection(), ri.getNullOrdering(), ri.getCollation()));

                if (i < pushedCount)
                    pushedListStr = pushedListStr + i + ",";

                ++i;
            }

            state.getProperties().put("__partially_pushed_order_by_items__", pushedListStr);
            while (oby.size() > pushedCount)
                oby.removeAt(oby.size() - 1);
        }
        return leftoverOby;
    }

    @Override
    protected SelectStatement rewrite(RewriteContext context, RewriteState state) throws Exception {
        SelectStatement statement = context.getStatement();
        // Only a ScopeContext reading one table that is not a join is rewritten; every other case
        // returns null.
        if (!(statement instanceof ScopeContext))
            return null;
        
        ScopeContext select = (ScopeContext)statement;
        ItemList tables = select.getTables();
        TableReference tableToAlias = tables.size() > 0 ? (TableReference) tables.get(0) : null;

        if (tables.size() <= 1 && tableToAlias != null && !tableToAlias.isJoin()) {
            RewrittenSelect resultSelect = new RewrittenSelect(select, false, RewrittenSelect.Mode.None);
            RewrittenSelect innerSelect;

            // Derived tables are evaluated immediately.
            if (tableToAlias.isDerived()) {
                innerSelect = new RewrittenSelect(select, true, RewrittenSelect.Mode.Immediate);
            } else {
                innerSelect = new RewrittenSelect(select, false, RewrittenSelect.Mode.None);
            }
            
            // The inner select loses HAVING and WHERE; the outer select loses LIMIT, OFFSET and
            // its GROUP BY items, keeping the inner select's group-by option.
            innerSelect.setHaving((Condition) null);
            innerSelect.setWhere((Condition) null);
            
            resultSelect.setLimit((Expression) null);
            resultSelect.setOffset((Expression) null);
            
            resultSelect.setGroupBy(new ItemList<Expression>(), innerSelect.getGroupByOption());
            String rsTableName = select.getTargetName();
            String inTableName = statement.getTable().getName();
            // The derived table keeps the original table name, takes the select's target name as
            // its alias and wraps the inner select.
            TableReference resultTable = TableReference.builder(inTableName).withAlias(rsTableName).withSubquery(innerSelect).build();
            
            resultSelect.setTable(resultTable);

            ItemList projList = innerSelect.getColumns();
            ItemList resultList = new ItemList();
            resultSelect.setColumns(resultList);
            ItemList implicitCols = new ItemList();
            innerSelect.setColumns(implicitCols);

            // The original select list is resolved into the outer columns and the implicit inner
            // columns, which the inner select now projects.
            boolean resolved = resolveItems(state, context, projList, resultTable, resultList, implicitCols, null, resultSelect.getOutputColumns());
            // Gives up on the whole rewrite when a select item cannot be resolved.
            if (!resolved)
                return null;

            ItemList<OrderByItem> innerOrderBy = innerSelect.getOrderBy();
            ItemList<OrderByItem> outerOrderBy = pushDownOrderBy(true, context, state, innerOrderBy, resultTable, resultList, implicitCols,
                    null, resultSelect.getOutputColumns());

            resultSelect.setOrderBy(outerOrderBy);
            // Implicit inner items are replaced only after pushDownOrderBy has used implicitCols
            // for its rename map.
            replaceImplicitItems(implicitCols, state);

            return resultSelect;
        }
        return null;
    }
}
