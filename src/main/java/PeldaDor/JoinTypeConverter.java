package PeldaDor;

/**
 * Runs outer joins as inner joins: all of them, or the one the conversion data names.
 */
public class JoinTypeConverter extends TreeRewriter
{
    private final JoinConversionInfo info;

    public JoinTypeConverter()
    {
        this(null);
    }

    public JoinTypeConverter(JoinConversionInfo info)
    {
        this.info = info;
    }

    @Override
    protected JoinClause rewriteJoin(JoinClause hint) throws Exception
    {
        JoinClause join = super.rewriteJoin(hint);
        JoinType type = join.getJoinType();
        boolean outer = type == JoinType.LEFT || type == JoinType.RIGHT || type == JoinType.FULL;
        if (outer && (info == null || info.matches(join.getTable())))
        {
            return new JoinClause(JoinType.INNER, join.getTable(), join.getCondition(), false, false);
        }
        return join;
    }
}
