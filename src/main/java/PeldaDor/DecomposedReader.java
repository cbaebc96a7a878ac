package PeldaDor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of a query the engine runs in parts: it runs the execution node of the query's root
 * and gives its rows after OFFSET, at most LIMIT of them. Rows of a set operation are also put in
 * the ORDER BY order, which its parts cannot have given them.
 */
public class DecomposedReader extends ForwardingCursor implements AutoCloseable
{
    private final ExecModel model;

    public DecomposedReader(ExecModel model)
    {
        this.model = model;
    }

    public void open(NestedStatement stmt, int flags, ExecutionCache cache) throws Exception
    {
        SelectStatement select = stmt.getContext().getQuery().getSelect();
        ExecutionNode node = model.executeNode(select, null, select.getTable(), CaseInfo.NONE);
        ExecResult rdr = node.execute(stmt, flags);
        ColumnDescriptor[] columns = rdr.getColumns();
        List<Object[]> rows = ExecutionNode.readRows(rdr);
        if (select instanceof SetOperationStatement && !select.getOrderBy().isEmpty())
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
     * Sorts by the ORDER BY items: a column of the result by its position from 1 or its name, else
     * evaluated on the result's columns.
     */
    private static void sort(List<Object[]> rows, ColumnDescriptor[] columns, ItemList<OrderByItem> order) throws Exception
    {
        int n = order.size();
        EvaluationNode[] keys = new EvaluationNode[n];
        int[] positions = new int[n];
        List<String> labels = new ArrayList<String>();
        for (ColumnDescriptor c : columns)
        {
            labels.add(c.getLabel());
        }
        for (int i = 0; i < n; i++)
        {
            Expression e = order.get(i).getExpression();
            positions[i] = TableExecutionNode.outputIndex(e, labels);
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
        List<Object> sorted = sortKeyed(keyed, order);
        rows.clear();
        for (Object row : sorted)
        {
            rows.add((Object[]) row);
        }
    }

    /**
     * Each entry is the ORDER BY values of a row, and the row; gives the rows in the order of
     * their values. NULLs come first in ascending order and last in descending order unless NULLS
     * FIRST or LAST says otherwise.
     */
    static List<Object> sortKeyed(List<Object[]> keyed, ItemList<OrderByItem> order)
    {
        int n = order.size();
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
        List<Object> rows = new ArrayList<Object>();
        for (Object[] k : keyed)
        {
            rows.add(k[1]);
        }
        return rows;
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
