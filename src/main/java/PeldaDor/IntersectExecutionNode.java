package PeldaDor;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * INTERSECT run by the engine: the distinct rows that both parts have, in the left part's order.
 */
public class IntersectExecutionNode extends ExecutionNode
{
    private final SetOperationStatement operation;

    public IntersectExecutionNode(DataModelAdapter dataModel, ExecModel model, SetOperationStatement operation,
            CaseInfo caseInfo, ExecutionState state, boolean included, ExecutionSource source)
    {
        super(dataModel, model, caseInfo, state, included, source);
        this.operation = operation;
    }

    @Override
    public ExecResult execute(NestedStatement stmt, int m) throws Exception
    {
        ExecResult left = executePart(stmt, operation.getLeft(), m);
        ColumnMeta2[] columns = left.getColumns();
        LinkedHashSet<List<Object>> rows = distinct(readRows(left));
        rows.retainAll(distinct(readRows(executePart(stmt, operation.getRight(), m))));
        return new SharedReader(columns, toRows(rows));
    }
}
