package PeldaDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides how the tables of one SELECT level are read: the join order, the aliases tables were
 * renamed to, and the text that follows SELECT ... FROM in each statement sent to the source,
 * with the row limit and offset when the source can take them.
 */
public class JoinPlanner
{
    /**
     * The texts that follow SELECT ... FROM, one statement each.
     */
    public static class Clauses
    {
        private final String[] suffixes;
        private final boolean distinct;
        private final int index;

        public Clauses(String[] suffixes, boolean distinct, int index)
        {
            this.suffixes = suffixes;
            this.distinct = distinct;
            this.index = index;
        }

        public String[] getSuffixes()
        {
            return suffixes;
        }

        public boolean isDistinct()
        {
            return distinct;
        }

        public int getIndex()
        {
            return index;
        }
    }

    private final int limit;
    private final int offset;
    private final PlanContext context;
    private List<PlanNode> nodes = new ArrayList<PlanNode>();
    private final List<TableReference> tables = new ArrayList<TableReference>();
    private final Map<TableReference, String> renamedAliases = new HashMap<TableReference, String>();

    public JoinPlanner(int limit, int offset, PlanContext context)
    {
        this.limit = limit;
        this.offset = offset;
        this.context = context;
    }

    public void initialize(List<PlanNode> nodes, List<TableReference> tables, Object options)
    {
        this.nodes = nodes;
        if (tables != null)
        {
            this.tables.addAll(tables);
        }
    }

    /**
     * Adds the joined tables of each table to the join order.
     */
    public void analyzeJoins(List<TableReference> tables, List<PlanNode> expressions)
    {
        if (tables == null)
        {
            return;
        }
        for (TableReference table : tables)
        {
            for (TableReference joined : SqlHelper.getJoinedTables(table))
            {
                if (!this.tables.contains(joined))
                {
                    this.tables.add(joined);
                }
            }
        }
    }

    /**
     * No join needs inverting: the tables are read in the order written.
     */
    public JoinInversion findJoinInversion(List<TableReference> tables, List<PlanNode> expressions)
    {
        return null;
    }

    public void prepareTable(List<PlanNode> expressions, List<PlanNode> trailing, List<TableReference> tables,
            TableReference table, List<PlanNode> expanded, boolean pushDown)
    {
        if (!this.tables.contains(table))
        {
            this.tables.add(table);
        }
    }

    /**
     * One statement: the join clause, and the LIMIT and OFFSET when the whole SELECT is pushed
     * down.
     */
    public Clauses buildClauses(List<PlanNode> expressions, List<PlanNode> trailing, List<TableReference> tables,
            TableReference table, List<PlanNode> expanded, String joinClause, boolean pushDown)
    {
        StringBuilder suffix = new StringBuilder(joinClause == null ? "" : joinClause);
        if (pushDown && limit > 0)
        {
            suffix.append(" LIMIT ").append(limit);
        }
        if (pushDown && offset > 0)
        {
            suffix.append(" OFFSET ").append(offset);
        }
        return new Clauses(new String[] { suffix.toString().trim() }, false, 0);
    }

    public boolean canPushDown(TableReference table)
    {
        return tables.contains(table);
    }

    public void setRenamedAlias(TableReference table, String alias)
    {
        renamedAliases.put(table, alias);
    }

    public boolean isAliased(TableReference table)
    {
        return renamedAliases.containsKey(table);
    }

    public JoinStep planFor(TableReference table, int index, Object options)
    {
        return new JoinStep(table, index);
    }

    /**
     * The joins are written in the FROM clause itself, so nothing follows it.
     */
    public String getJoinClause(TableReference table)
    {
        return "";
    }

    /**
     * Rows to read for a join of this type: the limit, or 0 for all.
     */
    public int getRowCount(JoinType type)
    {
        return limit;
    }

    /**
     * The columns of the ordering (leading) items that belong to the given tables; null when
     * there are none.
     */
    public List<ColumnNode> getOrderingColumns(List<TableReference> visited)
    {
        List<ColumnNode> result = new ArrayList<ColumnNode>();
        for (PlanNode node : nodes)
        {
            if (node.isLeading())
            {
                addColumns(node, visited, result);
            }
        }
        return result.isEmpty() ? null : result;
    }

    private static void addColumns(PlanNode node, List<TableReference> visited, List<ColumnNode> result)
    {
        if (node.getChildren() != null)
        {
            for (PlanElement child : node.getChildren())
            {
                addColumns(child, visited, result);
            }
        }
        if (node instanceof ColumnNode && visited.contains(((ColumnNode) node).getTableRef()))
        {
            result.add((ColumnNode) node);
        }
    }
}
