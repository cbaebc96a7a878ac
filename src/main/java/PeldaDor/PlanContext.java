package PeldaDor;

/**
 * What a SELECT is planned with: the connection, the parameter values, the query state, the
 * planning options and the plan of the query that holds it, if any.
 */
public class PlanContext
{
    /**
     * Planning switches: drop duplicate columns of a "*", always plan DISTINCT, track column
     * usage, allow native queries in table functions, and whether merge joins are off.
     */
    public static class Options
    {
        private final boolean deduplicateColumns;
        private final boolean alwaysDistinct;
        private final boolean columnTrackingEnabled;
        private final boolean nativeQueryEnabled;
        private final boolean mergeJoinDisabled;

        public Options(boolean deduplicateColumns, boolean alwaysDistinct, boolean columnTrackingEnabled,
                boolean nativeQueryEnabled, boolean mergeJoinDisabled)
        {
            this.deduplicateColumns = deduplicateColumns;
            this.alwaysDistinct = alwaysDistinct;
            this.columnTrackingEnabled = columnTrackingEnabled;
            this.nativeQueryEnabled = nativeQueryEnabled;
            this.mergeJoinDisabled = mergeJoinDisabled;
        }

        public boolean isDeduplicateColumns()
        {
            return deduplicateColumns;
        }

        public boolean isAlwaysDistinct()
        {
            return alwaysDistinct;
        }

        public boolean isColumnTrackingEnabled()
        {
            return columnTrackingEnabled;
        }

        public boolean isNativeQueryEnabled()
        {
            return nativeQueryEnabled;
        }

        public boolean isMergeJoinDisabled()
        {
            return mergeJoinDisabled;
        }
    }

    private final DriverConnectionBase config;
    private final BindParams bindParams;
    private final QueryState queryState;
    private final Options options;
    private final SubPlan subPlan;

    public PlanContext(DriverConnectionBase config, BindParams bindParams, QueryState queryState, Options options, SubPlan subPlan)
    {
        this.config = config;
        this.bindParams = bindParams;
        this.queryState = queryState;
        this.options = options;
        this.subPlan = subPlan;
    }

    public Options getOptions()
    {
        return options;
    }

    public SubPlan getSubPlan()
    {
        return subPlan;
    }

    public BindParams getBindParams()
    {
        return bindParams;
    }

    public DriverConnectionBase getConfig()
    {
        return config;
    }

    public QueryState getQueryState()
    {
        return queryState;
    }
}
