package PeldaDor;

/**
 * Drives an inner join from the joined table the plan change names: FROM a JOIN b ON c becomes
 * FROM b JOIN a ON c, which gives the same rows. Other joins are not inverted, and the rewrite
 * then reports that it changed nothing.
 */
public class JoinInverter extends TreeRewriter
{
    private final Statement root;
    private final JoinInversion inversion;
    private final Tracer tracer;

    public JoinInverter(Statement root, PlanException plan, Tracer tracer)
    {
        this.root = root;
        this.inversion = (JoinInversion) plan.getPlanData();
        this.tracer = tracer;
    }

    @Override
    public boolean rewriteRequest(StatementWrapper request) throws Exception
    {
        TableReference first = root instanceof SelectStatement ? root.getTable() : null;
        JoinClause join = first == null ? null : first.getJoin();
        if (join == null || join.getJoinType() != JoinType.INNER || join.getTable().getJoin() != null
                || !inversion.matches(join.getTable()))
        {
            return false;
        }
        TableReference second = join.getTable();
        TableReference alone = TableReference.builder(first.getCatalog(), first.getSchema(), first.getName()).withAlias(first.getAlias()).build();
        root.setTable(TableReference.builder(second.getCatalog(), second.getSchema(), second.getName()).withAlias(second.getAlias())
                .withJoin(new JoinClause(JoinType.INNER, alone, join.getCondition())).build());
        tracer.trace("Join of " + first.getFullName() + " with " + second.getFullName() + " is inverted", TraceLevel.COMMENTS);
        return true;
    }
}
