package PeldaDor;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * INTERSECT run by the engine: the distinct rows that both parts have, in the left part's order.
 */
public class IntersectExecutionNode extends ExceptExecutionNode
{
    public IntersectExecutionNode(DataModelAdapter dataModel, ExecModel model, SetOperationStatement operation,
            CaseInfo caseInfo, ExecutionState state, boolean included, ExecutionSource source)
    {
        super(dataModel, model, operation, caseInfo, state, included, source);
    }

    @Override
    protected void combine(LinkedHashSet<List<Object>> left, LinkedHashSet<List<Object>> right)
    {
        left.retainAll(right);
    }
}
