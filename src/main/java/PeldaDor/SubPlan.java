package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan nodes of a subquery, attached to the planner of the query that holds it.
 */
public class SubPlan
{
    private final List<PlanElement> nodes = new ArrayList<PlanElement>();

    /**
     * Keeps the elements among the nodes.
     */
    public void attach(List<PlanNode> roots)
    {
        for (PlanNode node : roots)
        {
            if (node instanceof PlanElement)
            {
                nodes.add((PlanElement) node);
            }
        }
    }

    public Iterable<PlanElement> getNodes()
    {
        return nodes;
    }
}
