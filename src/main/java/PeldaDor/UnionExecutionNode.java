/*
 * Runs the left part of a UNION and then the right part, reading every row of both into one list
 * in memory, and returns them through a SharedReader. The columns are those of the left part only.
 * Duplicates are removed for any operator except UNION_ALL.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * UNION run by the engine: the rows of the left part, then those of the right; distinct unless
 * UNION ALL.
 */
public class UnionExecutionNode extends ExecutionNode
{
    private final SetOperationStatement operation;

    public UnionExecutionNode(DataModelAdapter dataModel, ExecModel model, SetOperationStatement operation,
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
        // Rows are copied into a new list so that the right part's rows can be appended after the
        // left part's.
        List<Object[]> rows = new ArrayList<Object[]>(readRows(left));
        rows.addAll(readRows(executePart(stmt, operation.getRight(), flags)));
        if (operation.getOperator() != SetOperator.UNION_ALL)
        {
            // Distinct rows are converted back to a list, since SharedReader takes the rows as a
            // list.
            rows = toRows(distinct(rows));
        }
        return new SharedReader(columns, rows);
    }
}
