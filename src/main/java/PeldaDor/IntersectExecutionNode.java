package PeldaDor;

import java.util.List;
import java.util.Set;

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
    protected void combine(Set<List<Object>> left, Set<List<Object>> right)
    {
        left.retainAll(right);
    }
}
