package PeldaDor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * EXCEPT run by the engine: the distinct rows of the left part that the right part does not
 * have.
 */
public class ExceptExecutionNode extends ExecutionNode
{
    private final SetOperationStatement operation;

    public ExceptExecutionNode(DataModelAdapter dataModel, ExecModel model, SetOperationStatement operation,
            CaseInfo caseInfo, ExecutionState state, boolean included, ExecutionSource source)
    {
        super(dataModel, model, caseInfo, state, included, source);
        this.operation = operation;
    }

    @Override
    public ExecResult execute(NestedStatement stmt, int flags) throws Exception
    {
        ExecResult left = executePart(stmt, operation.getLeft(), flags);
        ColumnDescriptor[] columns = left.getColumns();
        LinkedHashMap<List<Object>, Object[]> rows = distinct(readRows(left));
        combine(rows.keySet(), distinct(readRows(executePart(stmt, operation.getRight(), flags))).keySet());
        return new SharedReader(columns, toRows(rows));
    }

    /**
     * Keeps the left rows that the right part does not have.
     */
    protected void combine(Set<List<Object>> left, Set<List<Object>> right)
    {
        left.removeAll(right);
    }
}
