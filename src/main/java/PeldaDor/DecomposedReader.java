package PeldaDor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of a query the engine runs in parts: it runs the execution node of the query's root
 * and gives its rows after OFFSET, at most LIMIT of them. Rows the engine joined or combined
 * itself are also put in the ORDER BY order, which the source cannot have given them.
 */
public class DecomposedReader extends ForwardingCursor implements AutoCloseable
{
    private final ExecModel model;

    public DecomposedReader(ExecModel model)
    {
        this.model = model;
    }

    public void open(NestedStatement stmt, int m, ExecutionCache cache) throws Exception
    {
        SelectStatement select = stmt.getContext().getQuery().getSelect();
        ExecutionNode node = model.executeNode(select, null, select.getTable(), CaseInfo.NONE);
        ExecResult rdr = node.execute(stmt, m);
        ColumnMeta2[] columns = rdr.getColumns();
        List<Object[]> rows = ExecutionNode.readRows(rdr);
        boolean combined = select instanceof SetOperationStatement
                || (select.getTable() != null && (select.getTable().getJoin() != null || select.getTable().getPivot() != null))
                || (select instanceof ScopeContext && ((ScopeContext) select).getTables().size() > 1);
        if (combined && select.getOrderBy() != null && !select.getOrderBy().isEmpty())
        {
            sort(rows, columns, select.getOrderBy());
        }
        int from = Math.min(rows.size(), count(select.getOffset(), 0));
        int to = select.getLimitCount() >= 0 ? Math.min(rows.size(), from + select.getLimitCount()) : rows.size();
        delegate = new SharedReader(columns, new ArrayList<Object[]>(rows.subList(from, to)));
    }

    /**
     * The value of a constant or bound count such as OFFSET 2; dflt when there is none.
     */
    static int count(Expression expression, int dflt) throws Exception
    {
        if (expression == null)
        {
            return dflt;
        }
        Object value = new ExpressionConverter().convert(expression).evaluate(null, null);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    /**
     * Sorts by the ORDER BY items, evaluated on the result's columns; a number is a column
     * position from 1. NULLs come first in ascending order and last in descending order unless
     * NULLS FIRST or LAST says otherwise.
     */
    private static void sort(List<Object[]> rows, ColumnMeta2[] columns, ItemList<OrderByItem> order) throws Exception
    {
        int n = order.size();
        ExpressionNode2[] keys = new ExpressionNode2[n];
        int[] positions = new int[n];
        for (int i = 0; i < n; i++)
        {
            Expression e = order.get(i).getExpression();
            Object constant = e instanceof LiteralExpression || e instanceof BoundValue ? e.getValue().getObject() : null;
            positions[i] = constant instanceof Number ? ((Number) constant).intValue() - 1 : -1;
            keys[i] = positions[i] >= 0 ? null : new ExpressionConverter().convert(e);
        }
        List<Object[]> keyed = new ArrayList<Object[]>();
        for (Object[] row : rows)
        {
            SharedReader current = new SharedReader(columns, Collections.singletonList(row));
            current.next();
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++)
            {
                values[i] = keys[i] == null ? row[positions[i]] : keys[i].evaluate(null, current);
            }
            keyed.add(new Object[] { values, row });
        }
        keyed.sort((a, b) -> {
            for (int i = 0; i < n; i++)
            {
                Object x = ((Object[]) a[0])[i];
                Object y = ((Object[]) b[0])[i];
                boolean desc = "DESC".equalsIgnoreCase(order.get(i).getDirection());
                String nulls = order.get(i).getNullOrdering();
                boolean nullsFirst = nulls == null ? !desc : "FIRST".equalsIgnoreCase(nulls);
                int c = x == null || y == null ? (x == y ? 0 : (x == null) == nullsFirst ? -1 : 1)
                        : (desc ? -1 : 1) * ExpressionConverter.Comparison.compare(x, y);
                if (c != 0)
                {
                    return c;
                }
            }
            return 0;
        });
        rows.clear();
        for (Object[] k : keyed)
        {
            rows.add((Object[]) k[1]);
        }
    }

    public Object getValue(int columnIndex, int sqlType) throws Exception
    {
        return delegate.getValue(columnIndex, sqlType);
    }

    public void setMaxRows(int maxRows) throws Exception
    {
        delegate.setMaxRows(maxRows);
    }
}
