package PeldaDor;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A part of a query the engine runs itself. Its inputs are run as nested statements through the
 * execution model, which pushes to the source what the source can run. A node marked included
 * returns distinct rows.
 */
public abstract class ExecutionNode
{
    protected final DataModelAdapter dataModel;
    protected final ExecModel model;
    protected final CaseInfo caseInfo;
    protected final ExecutionState state;
    protected final boolean included;
    protected final ExecutionSource source;

    protected ExecutionNode(DataModelAdapter dataModel, ExecModel model, CaseInfo caseInfo,
            ExecutionState state, boolean included, ExecutionSource source)
    {
        this.dataModel = dataModel;
        this.model = model;
        this.caseInfo = caseInfo;
        this.state = state;
        this.included = included;
        this.source = source;
    }

    /**
     * Runs the node for the statement's query and gives its rows.
     */
    public abstract ExecResult execute(NestedStatement stmt, int flags) throws Exception;

    /**
     * Runs a part of the query as a nested statement: pushed down when the source can run all of
     * it, otherwise decomposed by the execution model.
     */
    protected ExecResult executePart(NestedStatement stmt, Statement part, int flags) throws Exception
    {
        return executePart(stmt, new StatementWrapper(part), flags);
    }

    /**
     * The part is given the values of its own parameters, as the query's parameters were put
     * into it, in the order it holds them.
     */
    protected ExecResult executePart(NestedStatement stmt, StatementWrapper part, int flags) throws Exception
    {
        BindParams values = new BindParams();
        for (Expression e : part.getStatement().getParameters())
        {
            BoundValue b = (BoundValue) e;
            values.add(new BindParam("?".equals(b.getParameterName()) ? null : b.getParameterName(), b.getValue().getType(), b.getValue().getObject()));
        }
        NestedStatement child = model.wrapQuery(stmt, part, values, null);
        boolean complete = model.evaluateQuery(child).getState() == EvaluationState.Complete;
        return model.executeChild(child, flags, !complete);
    }

    protected static List<Object[]> readRows(ExecResult rdr) throws Exception
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            int count = rdr.getColumnCount();
            while (rdr.next())
            {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++)
                {
                    row[i] = rdr.getObject(i);
                }
                rows.add(row);
            }
        }
        finally
        {
            rdr.close();
        }
        return rows;
    }

    /**
     * Rows compare by value, column by column; the first of equal rows is kept, in order, under its
     * key.
     */
    protected static LinkedHashMap<List<Object>, Object[]> distinct(List<Object[]> rows)
    {
        LinkedHashMap<List<Object>, Object[]> set = new LinkedHashMap<List<Object>, Object[]>();
        for (Object[] row : rows)
        {
            List<Object> values = new ArrayList<Object>();
            for (Object value : row)
            {
                values.add(key(value));
            }
            set.putIfAbsent(values, row);
        }
        return set;
    }

    /**
     * A value as a part of a key: a binary value compares by its bytes, a number by its value
     * whatever its type and scale (NaN and the infinities by their own).
     */
    protected static Object key(Object value)
    {
        if (value instanceof Number)
        {
            try
            {
                return new BigDecimal(value.toString()).stripTrailingZeros();
            }
            catch (NumberFormatException e)
            {
                return value;
            }
        }
        return value instanceof byte[] ? ByteBuffer.wrap((byte[]) value) : value;
    }

    protected static List<Object[]> toRows(LinkedHashMap<List<Object>, Object[]> set)
    {
        return new ArrayList<Object[]>(set.values());
    }
}
