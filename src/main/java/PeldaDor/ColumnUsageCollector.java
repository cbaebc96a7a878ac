package PeldaDor;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Records what a planned query uses, in the query state's "UsedColumns" attribute: the columns of
 * its expressions, and its first leading and trailing items.
 */
public class ColumnUsageCollector
{
    private final LinkedHashSet<PlanNode> used;

    @SuppressWarnings("unchecked")
    public ColumnUsageCollector(PlanContext context)
    {
        Map<String, Object> attributes = context.getQueryState().getAttributes();
        if (!(attributes.get("UsedColumns") instanceof LinkedHashSet))
        {
            attributes.put("UsedColumns", new LinkedHashSet<PlanNode>());
        }
        used = (LinkedHashSet<PlanNode>) attributes.get("UsedColumns");
    }

    public void addColumns(List<ColumnNode> columns)
    {
        used.addAll(columns);
    }

    public void addNodeColumns(PlanNode node, List<ColumnNode> columns)
    {
        used.addAll(columns);
    }

    public void addBoundaryNodes(List<PlanNode> leading, List<PlanNode> trailing)
    {
        for (List<PlanNode> items : List.of(leading, trailing))
        {
            if (items != null && !items.isEmpty())
            {
                used.add(items.get(0));
            }
        }
    }
}
