/*
 * Runs SQL statements for a driver connection, either by handing a whole statement to the
 * underlying source or by splitting it up and running the parts in execution nodes and decomposed
 * readers. execute is the entry point. Pass-through and non-SELECT statements are pushed down
 * through executeWithMetaPhase, joined UPDATEs are emulated row by row in executeUpdate, and
 * SELECTs run through executeQueryInternal, executeWithRetries and executeDecomposed, which
 * evaluates how much the source can run and then pushes down, runs from the evaluation cache, or
 * recurses. The instance shares its paging options and execution state with the statements, caches
 * and nodes it creates. Tracers are looked up through a key stored in each root statement's
 * properties. Metadata and transaction calls go to the adapter through protected hooks that a
 * subclass without a source must override.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Construction registers functions on the connection and computes the page size, so a constructor
 * throws when the configured page size is mandatory and missing or invalid.
 */
public class ExecModel implements QueryExecutionModel
{
    /**
     * Wraps the connection and the session given to the main constructor. Evaluation, execution,
     * metadata and transaction calls all go through it.
     */
    private DataModelAdapter dataModel;
    private DriverConnectionBase connection;
    /**
     * Set only by the constructor that takes two sessions. When it is non-null, resolveDataSource
     * returns it in place of the connection's own data source, so meta executors run against it.
     */
    private Session dataSource;
    /**
     * Passed to every execution node that createExecutionNode builds. executeDecomposed calls
     * beginStatement on it, and applyTransactionFlag calls endStatement when the work is not
     * handed to a transactional source.
     */
    private ExecutionState executionState = new ExecutionState();
    /**
     * initPageSize writes the page size into these options. They are also handed to derived
     * statements, evaluation caches and execution nodes, so all of them see that size.
     */
    private PagingOptions pagingOptions;
    /**
     * Counts constructions of this class. Each instance takes the value before the increment, so
     * the first instance gets id 0.
     */
    private static int instanceCounter = 0;
    /**
     * Used only in trace messages, through describeInstance.
     */
    private int instanceId;

    public static boolean traceEnabled = false;
    public static boolean passthroughEnabled = false;
    public static boolean mergeDisabled = false;
    public static int sharedCounter = 0;

    /**
     * Maps a tracer key to a tracer. getTracer looks the key up here and falls back to the default
     * tracer when the key is absent.
     */
    private static Hashtable<String, Tracer> tracerRegistry = new Hashtable<String, Tracer>();
    /**
     * For a root statement, execute stores this thread name under TracerIdStatementStateStoreKey,
     * and getTracer later uses it as the registry key.
     */
    public static String currentThreadName()
    {
        return Thread.currentThread().getName();
    }
    public ExecModel(
        DriverConnection conn,
        Session currentModel)
    {
        // Each model gets paging options of its own, since the page size read from the
        // connection is written into them.
        this(conn, currentModel, new PagingOptions());
    }
 /**
  * The internal session becomes the data model and goes through the null and self checks. The
  * current session is stored afterwards in dataSource, and it is not checked for null; a null
  * value makes resolveDataSource fall back to the connection's data source.
  */
 public ExecModel(
        DriverConnection conn,
        Session internalModel,
        Session currentModel)
    {
        this(conn, internalModel, new PagingOptions());

        // This assignment runs after the delegated constructor, so initPageSize and
        // registerFunctions have already run without dataSource.
        dataSource = currentModel;
    }

    /**
     * The main constructor. The other two constructors end up here.
     */
    public ExecModel(
        DriverConnection conn,
        Session currentModel,
        PagingOptions pagingOptions)
    {
        instanceId = instanceCounter++;

        // The cast requires an implementation of DriverConnectionBase; any other DriverConnection
        // makes it throw ClassCastException.
        connection = (DriverConnectionBase) conn;
        // The session must be non-null and must not be this instance. A subclass that needs its
        // own behaviour overrides methods instead of passing itself as the source.
        Requirements.check(currentModel != null, "You should pass data source instance to ExecModel c-tor");
        Requirements.check(currentModel != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
        dataModel = new DataModelAdapter(connection, currentModel);
        // registerFunctions reads only the connection, so it can run before pagingOptions is
        // assigned.
        registerFunctions();
        // The options must be assigned before initPageSize, which writes the computed size into
        // them.
        this.pagingOptions = pagingOptions;
        initPageSize();
    }

    @Override
    public DriverConnectionBase getConnection()
    {
        return connection;
    }

    @Override
    public EvaluationResult evaluateQuery(PreparedStatementHandle stmt) throws Exception
    {
        // A source that is itself a QueryEvaluator evaluates the statement. Otherwise the
        // connection's evaluator does.
        QueryEvaluator evaluator = dataModel.getDataSource() instanceof QueryEvaluator ?
            (QueryEvaluator)dataModel.getDataSource() :
            getConnection().getEvaluator();
        long start = System.currentTimeMillis();
        // An UPDATE is evaluated through its whole context, and any other statement through the
        // statement handle.
        EvaluationResult res = stmt.getContext().getQuery().getUpdate() != null ?
                evaluator.evaluateContext(stmt.getContext()) :
                evaluator.evaluateStatement(stmt);
        // The elapsed time is wall-clock milliseconds around the evaluation only, traced at INFO
        // level.
        getTracer(stmt).trace(String.format("Query has been evaluated in %d msec", (System.currentTimeMillis() - start)), TraceLevel.INFO);

        return res;
    }

    @Override
    public PagingOptions getPagingOptions()
    {
        return pagingOptions;
    }

    @Override
    public MetaExecutor createMetaExecutor()
    {
        return new MetaExecutor(getConnection(), resolveDataSource());
    }
    private Session resolveDataSource()
    {
        if (dataSource != null)
        {
            return dataSource;
        }
        return getConnection().getDataSource();
    }
   @Override
   public NestedStatement wrapQuery(
        PreparedStatementHandle stmt,
        StatementWrapper query,
        BindParams qparams,
        CompileOptions copts)
    {
        DerivedStatement derivedStmt = new DerivedStatement(
                stmt,
                new StatementContext(query, stmt.getContext().getFlags()),
                qparams,
                copts,
                pagingOptions);

        // Merge optimization is set up only when the parent is a root statement and neither the
        // paging options nor the connection property DisableMergeOptimization (default false)
        // turns it off. The derived statement gets this model so it can call back into it.
        if(!(stmt instanceof NestedStatement)
                && !pagingOptions.isMergeOptimizationDisabled()
                && !connection.getBooleanProperty("DisableMergeOptimization", false))
        {
            derivedStmt.setupMergeOptimization(query.getSelect(), this);
        }

        return derivedStmt;
    }
    @Override
    public ExecutionNode executeNode(
        Statement queryNode,
        ExecutionSource source,
        TableReference table,
        CaseInfo qCaseInfo)
        throws Exception
    {
        return shouldDelegate(queryNode) ?
                ((QueryExecutionModel)dataModel.getDataSource()).executeNode(queryNode, source, table, qCaseInfo) :
                createExecutionNode(queryNode, source, table, qCaseInfo);
    }
   public boolean isRootStatement(
        PreparedStatementHandle stmt)
    {
        return !(stmt instanceof NestedStatement);
    }
    public static Tracer getTracer(
        PreparedStatementHandle stmt)
    {
        if (stmt == null)
        {
            return DefaultTracer.getInstance();
        }

        String key = (String)stmt.getProperties().getStore().get("TracerIdStatementStateStoreKey");
        if(key != null && tracerRegistry.containsKey(key))
        {
            return tracerRegistry.get(key);
        }

        return DefaultTracer.getInstance();
    }
    public String describeInstance(int instance)
    {
        return "instance #" + String.valueOf(instance);
    }

    @Override
    public void logExecutingQuery(PreparedStatementHandle stmt) throws Exception
    {
        DriverConnectionBase con = getConnection();
        DriverLogger logger = con.getLogger();
        if (logger != null)
        {
            // The SQL text is used when it is present. Otherwise the parsed statement's toString
            // stands in for it.
            String qText = stmt.getContext().getQuery().getSql();
            if (qText == null)
            {
                qText = stmt.getContext().getQuery().getStatement().toString();
            }
            String connectionParam = con.getProperty("_userconnection");
            // log the query before it is executed
            String message = MessageFormatter.format("Executing query: [{0}]", new Object[]{qText});

            // The message is logged at level 3 and tied to the connection's _userconnection
            // property and to the statement id.
            logger.log(3, ErrorMessage.QUERY_EXECUTION.forConnection(connectionParam).forStatement(stmt.getId()), message);
        }
    }

/**
 * Finds the shared result set for a statement whose SELECT reads a table marked shared. The search
 * walks from stmt up through its nested parents and stops at the first one that knows a shared
 * source under the table's name. Null is returned when the context, query, SELECT or table is
 * missing, when the table is not shared, or when the chain reaches a non-nested statement with no
 * match.
 */
static SharedResultSet findSharedResultSet(PreparedStatementHandle stmt, Tracer tracer) throws Exception
    {
        String sourceName = null;
        String alias = null;

        if (stmt.getContext() == null
                || stmt.getContext().getQuery() == null
                || stmt.getContext().getQuery().getSelect() == null
                || stmt.getContext().getQuery().getSelect().getTable() == null)
        {
            return null;
        }

        TableReference table = stmt.getContext().getQuery().getSelect().getTable();
        if (!table.isShared())
        {
            return null;
        }

        sourceName = table.getName();
        alias = table.getAlias();
        SharedSource sharedSource = null;

        while (stmt instanceof NestedStatement)
        {
            sharedSource = ((NestedStatement) stmt).findSharedSource(sourceName);
            if (sharedSource != null)
            {
                // The result set is tied to the statement where the source was found, not to the
                // original stmt. Its isConsumer decides whether executeDecomposed reuses a reader
                // or produces one.
                SharedResultSet sharedResult = new SharedResultSet((NestedStatement)stmt, sourceName, alias, sharedSource);
                tracer.trace("Shared result set for data source name: " + sourceName + "; " +
                        (sharedResult.isConsumer() ? "consumed by alias: " : "instantiated for alias: ") + alias, TraceLevel.COMMENTS);
                return sharedResult;
            }

            stmt = ((NestedStatement)stmt).getParent();
        }

        return null;
    }
private ExecResult executeRecursive(
            NestedStatement nestedStmt,
            int flags,
            ExecutionCache cache,
            String message) throws Exception
    {
        DecomposedReader reader = new DecomposedReader(this);

        Tracer tracer = getTracer(nestedStmt);
        return TraceScope.runWithResource(tracer, reader, () -> {
                // For a SELECT DISTINCT, the stage message gets the prefix " ++ distinct
                // projection ++ ". The null checks let statements with no context, query or SELECT
                // use the plain message.
                tracer.enterStage(nestedStmt, nestedStmt.getContext() != null
                        && nestedStmt.getContext().getQuery() != null
                        && nestedStmt.getContext().getQuery().getSelect() != null && nestedStmt.getContext().getQuery().getSelect().isDistinct() ? " ++ distinct projection ++ " + message : message);
                reader.open(nestedStmt, flags, cache);
                return reader;
            }
        );
    }
	private void initPageSize() throws RuntimeException
    {
        int sz = -1;
        boolean isMandatory = true;

        String source = connection.getString(ConfigOption.PageSizeValueSource, "Other");
        if (StringUtil.areEqual(source, "Fixed"))
        {
            // With FixedPageSize missing, the default -1 becomes -5 and the check below throws. A
            // setting of 100 gives 500.
            sz = connection.getIntOption(ConfigOption.FixedPageSize, sz) * 5;
        }
        else if(StringUtil.areEqual(source, "ConnectionString"))
        {
            sz = -1;
            String sizeText = connection.getProperty("PageSize");
            if(sizeText != null)
            {
                try
                {
                    // A value that is not an integer, such as "abc", throws NumberFormatException.
                    // The catch logs it at level 2 and leaves sz at -1.
                    sz = (new Integer(sizeText)).intValue();
                }
                catch (Exception ex)
                {
                    DriverLogger logger = connection.getLogger();
                    if (logger != null)
                    {
                        LogUtil.log(2, "Wrong connection property 'PageSize' value: " +  sizeText + "[" + ex.getMessage() + "]", logger);
                    }
                }
            }
            else
            {
                DriverLogger logger = connection.getLogger();
                if (logger != null)
                {
                    LogUtil.log(2, "Connection property 'PageSize' is not initialized", logger);
                }
            }
            // The multiplication also applies to the -1 left by a missing or invalid value. That
            // gives -5, so the mandatory check below throws after the warning has been logged.
            // "200" gives 1000.
            sz = sz * 5;
        }
        else
        {
            // Only this branch may end without a positive size. A missing or invalid
            // SQLEngineCacheSize leaves -1, which is written into the paging options.
            isMandatory = false;
            sz = -1;
            String sizeText = connection.getProperty("SQLEngineCacheSize");
            if (sizeText != null)
            {
                try
                {
                    sz = (new Integer(sizeText)).intValue();
                }
                catch (Exception ex)
                {
                    DriverLogger logger = connection.getLogger();
                    if (logger != null)
                    {
                        LogUtil.log(2, "Wrong connection property 'SQLEngineCacheSize"
                                + "' (default value will be used): " + sizeText +
                                "[" + ex.getMessage() + "]", logger);
                    }
                }
            }
        }
        // Zero counts as invalid as well: a PageSize of "0" gives 0 after multiplying, and the
        // check throws.
        if(sz <= 0 && isMandatory)
        {
            throw new RuntimeException("Page size is either wrong or not assigned.");
        }

        pagingOptions.setPageSize(sz);
    }
    private ExecResult pushUpdateDown(
            PreparedStatementHandle stmt,
            BindParams qparams,
            int flags)
        throws Exception
    {
        Tracer tracer = getTracer(stmt);
        return TraceScope.run(tracer, () -> {
            logExecutingQuery(stmt);
            tracer.enterStage(stmt, "UPDATE pushed to the top data access.");

            return createMetaExecutor().execute(
                stmt,
                qparams,
                flags);
        });
    }
    private ExecResult executeUpdate(PreparedStatementHandle stmt,
                              UpdateStatement updateStmt,
                              BindParams qparams,
                              int flags) throws Exception
    {
        TableReference updateTable = updateStmt.getTable();
        ItemList sources = updateStmt.getSources();
        ItemList asgs = updateStmt.getColumns();

        ItemList fvals = new ItemList();
        // subqueries is indexed like asgs, and a null entry means that value needs no subquery.
        // For a subquery run here, fvals gets a null placeholder so resolveSetValues can store the
        // result at the same index.
        ScopeContext[] subqueries = new ScopeContext[asgs.size()];

        // Each SET value must be a column, a literal, a bound value or a plain subquery. Any other
        // expression throws error 393220.
        for (int i = 0; i < asgs.size(); i++)
        {
            ColumnExpression col = (ColumnExpression) asgs.get(i);
            Expression fv = col.getExpression();

            if (fv instanceof ColumnExpression)
            {
                subqueries[i] = null;
                // A column reference is kept as the value itself. With sources it becomes a column
                // of the extraction SELECT, and without sources it replaces the assignment's
                // expression.
                fvals.add((ColumnExpression) col.getExpression());
            }
            else if (fv instanceof LiteralExpression || fv instanceof BoundValue)
            {
                // A SET value that the parser gives as a bare value is the literal of that value.
                fvals.add(new LiteralColumn(fv instanceof BoundValue ? new LiteralExpression(null, (BoundValue) fv) : (LiteralExpression) fv));
            }
            else if(fv instanceof SubqueryExpression)
            {
                SelectStatement sub = ((SubqueryExpression) fv).getExpression();
                // Only a ScopeContext that is not a NestedSelect is accepted as a SET subquery.
                if(sub instanceof ScopeContext && !(sub instanceof NestedSelect))
                {
                    subqueries[i] = (ScopeContext) sub;
                    // A subquery that reads the row being updated stays in the UPDATE that the
                    // source runs.
                    fvals.add(isCorrelated(sub) ? col : null);
                }
                else
                {
                    throw ErrorFactory.create(new ErrorInfo(393220,
                            "Expression cannot be assigned in UPDATE statement"));
                }
            }
            else
            {
                throw ErrorFactory.create(new ErrorInfo(393220,
                        "Expression cannot be assigned in UPDATE statement"));
            }
        }

        // All uncorrelated subqueries run here, once, before anything is extracted or updated.
        fvals = resolveSetValues(fvals, subqueries, qparams);

        if (sources == null || sources.size() == 0)
        {
            // The UPDATE is rebuilt on a clone, so the statement attached to stmt keeps its
            // original SET list.
            UpdateStatement newUpdateStmt = (UpdateStatement) updateStmt.clone();
            ItemList fixedVals = newUpdateStmt.getColumns();

            for (int i = 0; i < asgs.size(); i++)
            {
                ColumnExpression col = (ColumnExpression) asgs.get(i);
                // An assignment is rebuilt only when its resolved value is a different node from
                // the assignment itself. This always holds for a subquery run here, whose result
                // was replaced by a new literal.
                if (asgs.get(i) != fvals.get(i))
                {
                    // The rebuilt assignment keeps the target column's table, name and alias, and
                    // takes the inner expression of the resolved value.
                    fixedVals.set(i, new ColumnExpression(col.getTable(), col.getName(), col.getAlias(),
                            ((ColumnExpression) fvals.get(i)).getInnerExpression()));
                }
            }

            newUpdateStmt.setColumns(fixedVals);

            // The rewritten UPDATE becomes a child of stmt through wrapQuery and goes down with
            // the caller's parameters and flags.
            return pushUpdateDown(wrapQuery(
                        stmt,
                        new StatementWrapper(newUpdateStmt),
                        qparams,
                        null),
                    qparams,
                    flags);
        }

        // The target's wildcard comes after the SET values. Each extracted row therefore holds the
        // new values at positions 0 to n-1 and the target's current columns after them.
        fvals.add(new WildcardExpression(updateTable));
        ScopeContext selectStmt = new ScopeContext(updateStmt.getContext());
        selectStmt.setColumns(fvals);
        // The extraction SELECT reuses the UPDATE's WHERE, so only rows that the UPDATE would
        // touch are extracted.
        selectStmt.setWhere(updateStmt.getWhere());
        selectStmt.setTables(sources);
        // The target may be a source by its alias there (UPDATE e ... FROM emp e JOIN ...): the
        // UPDATE names that source's table. A target that is no source is joined to the sources
        // (UPDATE emp ... FROM dept d WHERE emp.dept = d.id).
        TableReference target = selectStmt.findTable(updateTable.getAlias());
        if (target == null)
        {
            ItemList tables = (ItemList) sources.clone();
            tables.add(updateTable);
            selectStmt.setTables(tables);
        }
        selectStmt.setOptions(updateStmt.getOptions());
        StatementWrapper augmentedQuery = new StatementWrapper(selectStmt);
        // The SELECT is prepared with the connection's query options before it is wrapped and
        // executed.
        StatementWrapper.prepare(augmentedQuery, connection, connection.getQueryOptions());
        NestedStatement extractStmt = wrapQuery(stmt, augmentedQuery, qparams, null);
        // Extraction runs with flags 0. The caller's flags are used only for the per-row UPDATE pushes.
        ExecResult rdr = createMetaExecutor().execute(extractStmt, qparams, 0);
        StringBuilder updCommand = new StringBuilder("UPDATE ");
        // When the target was found among the sources, the per-row UPDATE names that source's
        // table reference. Otherwise it names the UPDATE's own table.
        updCommand.append(ExpressionFormatter.getInstance().formatTable(target == null ? updateTable : target)).append(" SET ");
        BindParams rowParams = new BindParams();
        ColumnDescriptor[] cols = rdr.getColumns();
        for (int i = 0; i < cols.length; i++)
        {
            String cn = Integer.valueOf(i + 1).toString();
            // Parameters are named by 1-based column position. Column 0 binds as "1", and every
            // extracted column gets a parameter whether it goes to SET or to WHERE.
            rowParams.add(new BindParam(cn, cols[i].getType(), null));
            // Only the first asgs.size() columns become SET items. For two assignments a and b the
            // template is UPDATE t SET [a]=@1, [b]=@2.
            if (i < asgs.size())
            {
                if(i > 0)
                {
                    updCommand.append(", ");
                }
                updCommand.append("[").append(((ColumnExpression)asgs.get(i)).getName()).append("]");
                updCommand.append("=@").append(cn);
            }
        }

        int updCount = 0;
        try
        {
            while (rdr.next())
            {
                // The WHERE clause is rebuilt for every row because a null value turns into IS
                // NULL instead of a parameter.
                StringBuilder rowCommand = new StringBuilder().append(updCommand).append(" WHERE ");
                for (int i = 0; i < cols.length; i++)
                {
                    BindParam fv = rowParams.get(i);
                    Object v = rdr.getObject(i);
                    fv.setValue(v);
                    // The columns after the SET values identify the row. Continuing the example
                    // with target columns id, name and dept, a row gives WHERE [id]=@3 AND
                    // [name]=@4 AND [dept]=@5, and a null name gives [name] IS NULL in its place.
                    if (i >= asgs.size())
                    {
                        // No AND goes before the first WHERE column, the one at index asgs.size().
                        if(i > asgs.size())
                        {
                            rowCommand.append(" AND ");
                        }

                        rowCommand.append("[").append(cols[i].getName()).append("]");
                        if (v == null)
                        {
                            rowCommand.append(" IS NULL");
                        }
                        else
                        {
                            rowCommand.append("=@").append(fv.getName());
                        }
                    }
                }

                // The row command is parsed again as text for every row and wrapped as a child of
                // stmt.
                NestedStatement rowUpdate = wrapQuery(
                        stmt,
                        StatementWrapper.parse(rowCommand.toString()),
                        qparams,
                        null);

                // Each row's UPDATE is bound with rowParams, which holds this row's values, not
                // the caller's parameters.
                ExecResult updated = pushUpdateDown(rowUpdate, rowParams, flags);
                updCount += updated.getUpdateCount();
                // Each row reader is closed right after its count is added, so only the extraction
                // reader stays open across the loop.
                updated.close();
            }
        }
        finally
        {
            // The extraction reader is closed even when a row UPDATE throws. In that case no count
            // is returned, even though earlier rows were already updated.
            rdr.close();
        }

        return new UpdateCountReader(updCount);
    }

    /**
     * True when the subquery's WHERE names a table that is not in its own FROM, the outer row.
     */
    static boolean isCorrelated(SelectStatement subq) throws Exception
    {
        for (ColumnExpression c : StatementClassifier.collectColumns(subq.getWhere()))
        {
            // Unqualified columns are never counted as outer references. A WHERE with d.id =
            // emp.dept is correlated when the subquery's FROM has d but not emp.
            if (c.getTable() != null && subq.findTable(c.getTable().getName()) == null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each placeholder with the single value its subquery returns, as a literal. Each
     * subquery must yield exactly one column and exactly one row: no rows, a second row, or
     * several columns is an error. All these subqueries run once, before any row is extracted or
     * updated; a correlated one keeps its assignment in place of the placeholder.
     */
    private ItemList<ColumnExpression> resolveSetValues(ItemList<ColumnExpression> subvals,
                                      ScopeContext[] subqueries,
                                      BindParams qparams) throws Exception
    {
        for (int i = 0; i < subqueries.length; i++)
        {
            ScopeContext subq = subqueries[i];
            if (subq == null)
            {
                continue;
            }

            // The column count is checked before the correlated-case skip, so a correlated
            // subquery with several columns is rejected as well.
            if (subq.getColumns().size() != 1)
            {
                throw ErrorFactory.create(new ErrorInfo(393217,
                        "Multiple values cannot be assigned in the SET clause"));
            }
            // A correlated subquery is left to the source.
            if (subvals.get(i) != null)
            {
                continue;
            }

            // The subquery is prepared through this model's prepare, so a source statement is used
            // when the adapter has a source, and an engine statement otherwise.
            PreparedStatementHandle subqueryStmt = prepare(new StatementContext(new StatementWrapper(subq), 1));
            ExecResult rdr = createMetaExecutor().execute(subqueryStmt, qparams, 0);
            try
            {
                rdr.setMaxRows(-1);
                if (!rdr.next())
                {
                    throw ErrorFactory.create(new ErrorInfo("Result of the SELECT query in the SET clause is empty."));
                }
                // The literal takes the type that the reader reports for its first column,
                // together with that column's value in the single row.
                LiteralColumn subqueryValue = new LiteralColumn(new LiteralExpression(new SqlValue(rdr.getColumns()[0].getType(), rdr.getObject(0), null)));
                // A second next() is read only to prove that there was exactly one row. A subquery
                // giving two rows fails here after the first value has been read.
                if (rdr.next())
                {
                    throw ErrorFactory.create(new ErrorInfo("Result of the SELECT query is not scalar value in the SET clause."));
                }

                subvals.set(i, subqueryValue);
            }
            finally
            {
                rdr.close();
            }
        }

        return subvals;

    }
    private ExecutionNode createExecutionNode(
        Statement queryNode,
        ExecutionSource source,
        TableReference table,
        CaseInfo qCaseInfo
    )throws Exception
    {
        // The included flag is set only for a DISTINCT SELECT that has no case info. Set
        // operations and plain table nodes both receive it.
        boolean included = qCaseInfo == CaseInfo.NONE &&
                queryNode instanceof SelectStatement
                && ((SelectStatement)queryNode).isDistinct();
        if (queryNode instanceof SetOperationStatement)
        {
            SetOperationStatement sop = (SetOperationStatement) queryNode;
            switch (sop.getOperator())
            {
                case EXCEPT:
                    return new ExceptExecutionNode(
                                dataModel,
                                this,
                                sop,
                                qCaseInfo,
                                executionState,
                                included,
                                source);
                case INTERSECT:
                    return new IntersectExecutionNode(
                                dataModel,
                                this,
                                sop,
                                qCaseInfo,
                                executionState,
                                included,
                                source);
                // UNION and any other operator without a case of its own fall through to a union
                // node.
                default:
                    return new UnionExecutionNode(
                            dataModel,
                            this,
                            sop,
                            qCaseInfo,
                            executionState,
                            included,
                            source);
            }
        }
        // A statement that is not a set operation is run as a node over the given table reference.
        return new TableExecutionNode(
                dataModel,
                this,
                table,
                qCaseInfo,
                executionState,
                included,
                source);
    }
  @Override
  public ExecResult executeChild(
        NestedStatement nestedStmt,
        int flags,
        boolean sqFlatten)
            throws Exception
    {
    	
        Tracer tracer = getTracer(nestedStmt);
        if (sqFlatten)
        {
            StatementContext context = nestedStmt.getContext();
            ExecutionCache cache = new ExecutionCache(context.getQuery(),
                    getConnection(),
                    pagingOptions,
                    tracer);

            boolean needEvaluate = true;
            // A cached select node may report that its evaluation is still valid. The evaluation
            // step is then skipped, and the trace message says so.
            if (context.getQuery().getSelect() instanceof CachedSelectNode)
            {
                needEvaluate = ((CachedSelectNode) context.getQuery().getSelect()).requiresEvaluation();
            }

            if (needEvaluate)
            {
                EvaluationResult qEval = evaluateQuery(nestedStmt);
                // The evaluation is applied with true here, as it is in executeDecomposed for
                // states other than Complete and Partial.
                cache.applyEvaluation(qEval, true);
                tracer.traceEvaluation(qEval, cache.getSummary());
            }

            return executeRecursive(
                    nestedStmt,
                    flags,
                    cache, "Direct recursion" + (needEvaluate ? "" : " (re-evaluation bypassed)"));
        }
        else
        {
            // Only a SELECT can be pushed down from here. Anything else throws error 393220 with
            // the formatted statement.
            if (!SelectChecker.isSelect(nestedStmt.getContext()))
            {
                throw ErrorFactory.create(new ErrorInfo(393220,
                        "Provider doesn't support query: " +
                                ExpressionFormatter.getInstance().formatStatement(nestedStmt.getContext().getQuery().getStatement())));
            }

            tracer.trace("Pushing query to the top IDataAccess recursively", TraceLevel.ACTION);
            logExecutingQuery(nestedStmt);

            Session metaExecutor = createMetaExecutor();
            tracer.tracePushDown(nestedStmt);
            // The nested statement's own parameters are used here, not parameters passed down by
            // the caller.
            return metaExecutor.execute(
                    nestedStmt,
                    nestedStmt.getParameters(),
                    flags);
        }
    }

    @Override
    public void closeDataModel() throws Exception
    {
        dataModel.closeDataModel();
    }

    @Override
    public void flushDataModel() throws Exception
    {
        dataModel.flushDataModel();
    }

    @Override
    public Session getDataModel() throws Exception
    {
        return dataModel.getDataSource();
    }

    private ExecResult executeMetaQuery(
            PreparedStatementHandle stmt,
            BindParams qparams,
            int flags,
            MetaQueryExecutor metaExecutor) throws Exception
    {
        ExecResult rdr = null;
        StatementWrapper query = stmt.getContext().getQuery();
        TableReference tn = query.getStatement().getTable();
        if(tn != null)
        {
            if(MetaTables.isMetaTable(
                    tn.getCatalog(),
                    tn.getSchema(),
                    tn.getName()))
            {
                // The query is rewritten against the connection's meta connection and wrapped as a
                // child of stmt before the meta executor runs it.
                PreparedStatementHandle metaStmt = wrapQuery(
                    stmt,
                    MetaQueryRewriter.rewrite(query, connection.getMetaConnection()),
                    qparams,
                    null);
                rdr = metaExecutor.execute(metaStmt, qparams, flags);
            }
        }
        return rdr;
    }

    @Override
    public ExecResult executeMetaPhase(
            PreparedStatementHandle stmt,
            BindParams qparams,
            int flags) throws Exception
    {
        if (dataModel.getDataSource() instanceof MetaDataSource)
        {
            return null;
        }
        if (stmt.isPassThrough())
        {
            return null;
        }

        Tracer tracer = getTracer(stmt);
        return TraceScope.run(tracer, () -> {
            tracer.enterStage(stmt, "Ensure meta query context.");

            DriverConnection conn = stmt.getConnection();
            // The executor uses the connection's meta connection when it can get one, and the
            // plain connection otherwise.
            MetaQueryExecutor metaExecutor = new MetaQueryExecutor(conn instanceof DriverConnectionBase ?
                    ((DriverConnectionBase) conn).getMetaConnection() :
                    conn);
            EvaluationResult qEval = metaExecutor.evaluate(stmt);
            EvaluationState estate = qEval.getState();
            tracer.trace("Look for meta-query context with meta-query evaluation", TraceLevel.INFO);
            switch (estate)
            {
            case Complete:
                // A complete meta evaluation can still return null when the table is not a meta
                // table, and the caller then falls back to the data model.
                return executeMetaQuery(stmt, qparams, flags, metaExecutor);
            case Partial:
                {
                    ExecutionCache cache = new ExecutionCache(
                            stmt.getContext().getQuery(),
                            getConnection(),
                            pagingOptions,
                            tracer);
                    cache.applyEvaluation(qEval, false);
                    tracer.traceEvaluation(qEval, cache.getSummary());
                    // A partial meta evaluation is run by decomposition. The statement is wrapped
                    // first so that the recursive reader gets a nested statement.
                    return executeRecursive(
                            wrapQuery(stmt, stmt.getContext().getQuery(), qparams, null),
                            flags,
                            cache, "Execution of complex meta-data or mixed meta-data/data query.");
                }
            default:
                return null;
            }
        });
    }


    private ExecResult executeWithMetaPhase(PreparedStatementHandle stmt,
                                     BindParams qparams,
                                     int flags,
                                     String message,
                                     boolean useMetaPhase)
                                     throws Exception
    {
        Tracer tracer = getTracer(stmt);
        return TraceScope.run(tracer, () -> {
            tracer.enterStage(stmt, message);

            ExecResult rdr = null;
            if (useMetaPhase)
            {
                rdr = executeMetaPhase(stmt, qparams, flags);
                if (rdr != null)
                {
                    return rdr;
                }
            }

            rdr = dataModel.execute(
                    stmt,
                    qparams,
                    flags);

            if (useMetaPhase)
            {
                rdr = wrapWithLimit(stmt, rdr);
            }

            return rdr;
        });
    }

    private ExecResult executeQueryInternal(
            PreparedStatementHandle stmt,
            BindParams qparams,
            int flags,
            String message) throws Exception
    {
        StatementWrapper queryStmt = stmt.getContext().getQuery();
        StatementWrapper processStmt = null;
        // A statement without a SELECT is rejected with the error stored on the query, or with a
        // generic one when none is stored.
        if (queryStmt.getSelect() == null)
        {
            Exception ex = queryStmt.error;
            if (ex == null)
            {
                ex = new Exception("Wrong query object");
            }

            throw ex;
        }

        // The clone is taken before execution. executeDecomposed may set a different query on the
        // context through normalizeAliases or planQuery, and the post-processing below works from
        // the query as it stood here.
        processStmt = (StatementWrapper) queryStmt.clone();

        boolean isRootStatement = false;
        StatementProperties properties = stmt.getProperties();
        // The ExecutedFromTopOfChain property overrides the instanceof test, so a nested statement
        // can be treated as a root and the reverse.
        if (properties.containsKey("ExecutedFromTopOfChain"))
        {
            isRootStatement = ((Boolean) properties.get("ExecutedFromTopOfChain")).booleanValue();
        }
        else
        {
            isRootStatement = isRootStatement(stmt);
        }

        boolean sourceResolvesAliases = connection.getBooleanOption(
                ConfigOption.SourceResolvesAliases,
                false);
        // Aliases are rewritten only for a root statement in the outermost ExecModel, and only
        // when the source does not resolve aliases itself.
        boolean rewriteAliases =
                !sourceResolvesAliases && isRootStatement && isOutermostModel();
        Hashtable<String, String> aliasMap = new Hashtable<String, String>();
        // aliasMap is filled during execution by normalizeAliases and read below when the result
        // is rebuilt.
        ExecResult result = executeWithRetries(stmt, qparams, flags, message, rewriteAliases, aliasMap);

        if (!isRootStatement)
        {
            return result;
        }

        boolean isUpdateOrDelete = StatementClassifier.isModification(processStmt);
        if(isUpdateOrDelete)
        {
            return result;
        }

        if (getPagingOptions().isPostProcessingEnabled())
        {
            SelectStatement qnode = processStmt.getSelect();
            boolean columnsNamedBySource = sourceResolvesAliases;
            if (qnode != null)
            {
                Statement root = null;
                Hashtable<String, String> aliasCorr = null;
                // For a set operation, the reader's own columns become a synthetic SELECT list,
                // qualified by table when a column reports one. Its FROM name is the set
                // operation's table, or DUMMY when there is none.
                // columnsNamedBySource is forced on in this case.
                if (qnode instanceof SetOperationStatement)
                {
                    // A set operation has no single SELECT list to map names from, so the reader's
                    // column names are taken as they are.
                    columnsNamedBySource = true;
                    ItemList inCols = new ItemList();
                    for (ColumnDescriptor col: result.getColumns())
                    {
                        ColumnExpression inCol = null;
                        if (StringUtil.isBlank(col.getTableName()))
                        {
                            inCol = new ColumnExpression(null, col.getName(), col.getLabel());
                        }
                        else
                        {
                            inCol = new ColumnExpression(
                                    TableReference.builder(col.getCatalogName(), col.getSchemaName(), col.getTableName()).build(),
                                    col.getName(), col.getLabel());
                        }
                        inCol.setSourceColumn(new ColumnSource(col));
                        inCols.add(inCol);
                    }

                    root = new ScopeContext(null);
                    root.setColumns(inCols);
                    TableReference f = qnode.getTable();
                    TableReference name = null;
                    if (f == null)
                    {
                        name = TableReference.builder("DUMMY").build();
                    }
                    else
                    {
                        name = (TableReference) f.clone();
                    }

                    root.setTable(name);
                }
                else
                {
                    if (qnode.hasWildcard())
                    {
                        // A wildcard SELECT is expanded against the result's actual columns before
                        // the result is rebuilt.
                        processStmt = MetaQueryRewriter.rewrite(processStmt, result);
                    }
                    else if (rewriteAliases)
                    {
                        // An empty map is passed as null, so ResultBuilder gets a correction map
                        // only when normalization really renamed an alias.
                        aliasCorr = aliasMap.size() > 0 ? aliasMap : null;
                    }
                    root = processStmt.getStatement();
                }

                return new ResultBuilder(
                           connection, result).build(
                                new ExpressionConverter(connection),
                                root,
                                columnsNamedBySource,
                                aliasCorr).getResult();
            }
        }

        return result;
    }

    private ExecResult executeWithRetries(PreparedStatementHandle stmt, BindParams qparams,
            int flags, String message, boolean rewriteAliases, Hashtable<String, String> aliasMap)
            throws Exception
    {
        ExecResult result = null;
        // The loop runs at most twice. retriesLeft starts at 1: the first attempt runs the query as
        // given, and after a PlanException one more attempt runs with the query rewritten for that
        // plan. A PlanException on the second attempt ends the loop with result still null.
        int retriesLeft = 1;
        Tracer tracer = getTracer(stmt);
        PlanException provedPlan = null;
        // on a plan exception the query is modified and executed once more
        do
        {
            String nmessage = null;
            TreeRewriter rewriter = null;
            try
            {
                if (provedPlan != null)
                {
                    // The rewriters work on the context's current query. It may already be the
                    // alias-normalized query that the first attempt set.
                    StatementWrapper innerStmt = stmt.getContext().getQuery();
                    switch (provedPlan.getPlanKind())
                    {
                    case JOIN_INVERSION:
                        rewriter = new JoinInverter(innerStmt.getStatement(),
                                provedPlan, tracer);
                        nmessage = "Re-execution with inverted join";
                        break;
                    case JOIN_SUBQUERY_FILTER_EXECUTION:
                        InSubqueryPlan inQuery = (InSubqueryPlan)provedPlan.getPlanData();
                        InSubQueryExpression inSubquery = inQuery.getPredicate();
                        // The IN subquery is run now and its values become a literal list, which
                        // replaces the subquery predicate in the retried query.
                        InListPredicate inList = resolveInSubquery(stmt, inSubquery, qparams, inQuery.getFormatter());
                        rewriter = new SubqueryFilterInliner(inSubquery, inList);
                        nmessage = "Re-execution with sub-query node converted to expression list";
                        break;
                    case SEMI_JOIN_CONVERSION:
                        // SubQueryUnnester makes [NOT] EXISTS a semi or anti join.
                        rewriter = new TreeRewriter()
                        {
                            @Override
                            public boolean rewriteRequest(StatementWrapper request) throws Exception
                            {
                                return request.normalize(java.util.EnumSet.of(SubQueryType.SemiAntiJoinEXISTS), connection);
                            }
                        };
                        nmessage = "Re-execution with EXISTS sub-query converted to semi join";
                        break;
                    case MERGE_JOIN_IMPOSSIBLE:
                        rewriter = new MergeJoinDisabler();
                        // No message is set for this plan kind, so the retry traces the original
                        // message. The property it sets is stored on the statement for the rerun.
                        stmt.getProperties().put("disable_merge_join", "Yes");
                        break;
                    case JOIN_TYPE_CONVERSION:
                        Object planData = provedPlan.getPlanData();
                        if (planData instanceof JoinConversionInfo)
                        {
                            rewriter = new JoinTypeConverter((JoinConversionInfo)planData);
                        }
                        else
                        {
                            rewriter = new JoinTypeConverter();
                        }
                        nmessage =  "Re-execution with outer joins promoted to inner joins";
                        break;
                    }
                    // Two cases abort instead of re-running the same query: a plan kind with no
                    // case above leaves rewriter null, and the rewriter can report that it changed
                    // nothing.
                    if (rewriter == null || !rewriter.rewriteRequest(innerStmt))
                    {
                        throw ErrorFactory.create(new ErrorInfo("Internal query modification error."));
                    }
                }

                result = executeDecomposed(
                            stmt,
                            qparams,
                            flags,
                            nmessage != null ? nmessage : message,
                            rewriteAliases,
                            aliasMap);

                // A successful attempt leaves the loop at once, so retriesLeft is decremented only
                // after a PlanException.
                break;
            }
            catch (PlanException jpe)
            {
                provedPlan = jpe;
                // Alias rewriting is turned off for the retry, so the second attempt does not
                // normalize the query again.
                rewriteAliases = false;
            }
        }
        while (retriesLeft-- > 0);

        // result is null here only when both attempts ended in a PlanException.
        if (result == null)
        {
            throw ErrorFactory.create(new ErrorInfo("Internal query modification error."));
        }

        return result;
    }
    private ExecResult executeDecomposed(
            PreparedStatementHandle stmt,
            BindParams qparams,
            int flags,
            String message,
            boolean rewriteAliases,
            Hashtable<String, String> aliasMap)
            throws Exception
    {
        Tracer tracer = getTracer(stmt);
        return  TraceScope.run(tracer, () -> {
            tracer.enterStage(stmt, message);

            if (rewriteAliases)
            {
                // Set operations are left out of alias normalization. This matches
                // executeQueryInternal, which builds their result from the reader's own column
                // names.
                if(!(stmt.getContext().getQuery().getSelect() instanceof SetOperationStatement))
                {
                    normalizeAliases(stmt, tracer, aliasMap);
                }
            }
            planQuery(stmt, tracer);

            NestedStatement nestedStmt = null;
            ExecResult rdr = null;
            StatementWrapper dataStmt = stmt.getContext().getQuery();
            // Each attempt begins a statement in the shared execution state. applyTransactionFlag
            // ends it when no transactional source takes over.
            getExecutionState().beginStatement();
            ExecutionCache cache = new ExecutionCache(
                    dataStmt,
                    getConnection(),
                    pagingOptions,
                    tracer);
            // A simple nested statement skips both evaluation and the cache shortcut and goes
            // straight to recursive execution.
            boolean simpleMode = stmt
                    instanceof NestedStatement
                    && ((NestedStatement) stmt).isSimple();
            if (!simpleMode && dataModel.hasSource())
            {
                EvaluationResult qEval = evaluateQuery(stmt);
                EvaluationState estate = qEval.getState();
                switch (estate)
                {
                case Complete:
                    {
                        SharedResultSet nested = findSharedResultSet(stmt, tracer);
                        // A consumer of a shared source reuses the reader that its producer shared
                        // and does not run the query again.
                        if (nested != null && nested.isConsumer())
                        {
                            rdr = nested.getReader();
                        }
                        else
                        {
                            rdr = executeWithMetaPhase(
                                    stmt,
                                    qparams,
                                    flags,
                                    "ExecModel is bypassed because the source is able to process the query entirely.",
                                    true);

                            // A producer offers its reader for sharing. When share returns a
                            // reader, that reader is returned instead of the original.
                            if (nested != null)
                            {
                                SharedReader reuseResult = nested.share(rdr);
                                if (reuseResult != null)
                                {
                                    rdr = reuseResult;
                                }
                            }
                        }
                        return rdr;
                    }
                case Partial:
                    cache.applyEvaluation(qEval, false);
                    break;
                default:
                    cache.applyEvaluation(qEval, true);
                    break;
                }

                tracer.traceEvaluation(qEval, cache.getSummary());
            }

            // A root statement is wrapped so that the cache and the recursive reader always get a
            // nested statement.
            nestedStmt = stmt instanceof NestedStatement ?
                    (NestedStatement) stmt :
                    wrapQuery(stmt, dataStmt, qparams, null);

            if (!simpleMode && dataModel.hasSource())
            {
                // tryExecute returns null when the cache cannot run the statement, and execution
                // falls back to recursion.
                rdr = cache.tryExecute(
                        nestedStmt,
                        flags,
                        this,
                        connection);
                if (rdr != null)
                {
                    return rdr;
                }
            }

            return executeRecursive(
                    nestedStmt,
                    flags,
                    cache, "Decompose and execute evaluated query");
        });
    }
    /**
     * The rewrites the engine plans a SELECT with: a CROSS APPLY becomes a join with its table
     * function (CrossApplyRewriter), and MIN or MAX of a negated value the negated MAX or MIN of the
     * value (MinMaxNegationRewriter).
     */
    private void planQuery(PreparedStatementHandle stmt, Tracer tracer) throws Exception
    {
        StatementContext context = stmt.getContext();
        SelectStatement select = context.getQuery().getSelect();
        if (select == null)
        {
            return;
        }
        RewriteContext rc = new RewriteContext(null, select, new RewriteOptions());
        // A null result means there was no CROSS APPLY to rewrite, and the query stays as it is.
        SelectStatement applied = new CrossApplyRewriter(rc).execute(new RewriteState(tracer), rc, false);
        if (applied != null)
        {
            StatementWrapper query = new StatementWrapper(applied);
            // The replacement wrapper keeps the previous query's context, so settings attached to
            // that context survive the rewrite.
            query.setContext(context.getQuery().getContext());
            context.setQuery(query);
            tracer.trace("CROSS APPLY is run as a join with its table function.", TraceLevel.COMMENTS);
        }
        // This rewrite runs on whichever query the context holds, rewritten or not.
        new MinMaxNegationRewriter().rewriteRequest(context.getQuery());
    }

    private void normalizeAliases(
            PreparedStatementHandle stmt,
            Tracer tracer,
            Hashtable<String, String> aliasMap) throws Exception
    {
        StatementContext context = stmt.getContext();
        StatementWrapper originalStmt = context.getQuery();
        StatementWrapper auxStmt = (StatementWrapper) originalStmt.clone();
        AliasRemover aliasRemover = new AliasRemover(auxStmt, false);

        if (aliasRemover.removeAliases(auxStmt))
        {
            tracer.trace("Aliases were removed from the original query.", TraceLevel.COMMENTS);
            NormalizationOptions options = new NormalizationOptions();
            options.set(SubQueryType.FixUniqueAlias, true);
            auxStmt.normalize(options.getOptions(), connection);
            tracer.trace("FixUniqueAlias normalization was applied to the query.", TraceLevel.COMMENTS);

            collectAliasMap(originalStmt, auxStmt, aliasMap);

            context.setQuery(auxStmt);
        }
    }
    private void collectAliasMap(StatementWrapper source, StatementWrapper normalization,
            Hashtable<String, String> aliasMap)
    {
        ItemList columnsSource = source.getStatement().getColumns();
        ItemList columnsNormalized = normalization.getStatement().getColumns();
        // A missing list or a change in column count leaves the map untouched, because positions
        // would no longer match.
        if (columnsSource == null || columnsNormalized == null || columnsSource.size() != columnsNormalized.size())
        {
            return;
        }

        for (int i = 0; i < columnsSource.size(); i++)
        {
            String alias = ((ColumnReferenceItem)columnsSource.get(i)).getAlias();
            String normalizedAlias = ((ColumnReferenceItem)columnsNormalized.get(i)).getAlias();

            if (StringUtil.isEmpty(alias) || StringUtil.isEmpty(normalizedAlias) || StringUtil.areEqual(alias, normalizedAlias))
            {
                continue;
            }

            aliasMap.put(alias, normalizedAlias);
        }
    }

    @Override
    public ExecResult execute(
            PreparedStatementHandle stmt,
            BindParams qparams,
            int flags
    ) throws Exception
    {
        boolean isRootStatement = isRootStatement(stmt);
        if (isRootStatement)
        {
            // The current thread name becomes the tracer key for this root. Child statements are
            // looked up by the same key.
            stmt.getProperties().put("TracerIdStatementStateStoreKey", currentThreadName());
        }
        Tracer tracer = getTracer(stmt);
        if (isRootStatement)
        {
            tracer.reset();
        }

        StatementContext context = stmt.getContext();


        // A passthrough-capable connection decides for itself. Any other connection reads the
        // QueryPassthrough property, which defaults to false. The statement's own flag can turn
        // pass-through on in either case.
        boolean passThrough;
        if (connection instanceof PassthroughConnection)
        {
            passThrough = ((PassthroughConnection) connection).isQueryPassthrough();
        }
        else
        {
            passThrough = StringUtil.toBoolean(connection.getProperty("QueryPassthrough"), false);
        }

        passThrough = passThrough || stmt.isPassThrough();
        if (passThrough)
        {
            return executeWithMetaPhase(stmt, qparams, flags,
                    "Pass through statement. Bypassing ExecModel.",
                    false);
        }

        final StatementWrapper query = context.getQuery();
        if (SelectChecker.isSelect(context)
                && !shouldDelegate(query.getStatement()))
        {
            return TraceScope.run(tracer, () -> {
                if(isRootStatement)
                {
                    tracer.enterModel(stmt, "Entering ExecModel (" + describeInstance(instanceId) + "). New Query.", true, instanceId);
                    tracer.trace("ExecModel is going to execute new query", TraceLevel.COMMENTS);
                }
                else
                {
                    tracer.enterModel(stmt, "Entering ExecModel (" + describeInstance(instanceId) + ").", false, instanceId);
                }

                // Parameters are not resolved for schema-only execution.
                if(!ExecutionFlags.isSchemaOnly(flags)
                        && ParameterResolver.resolve(
                                query,
                                qparams,
                                connection.getParameterOptions()))
                {
                    tracer.trace("ExecModel resolved query parameters.", TraceLevel.COMMENTS);
                }

                return executeQueryInternal(stmt, qparams, flags, "Executing input query");
            });
        }
        else if (dataModel.isSelectOnly())
        {
            throw ErrorFactory.create(new ErrorInfo(393220,
                    "Provider doesn't support query: " + query.getSql()));
        }
        else if (isUpdateWithSelect(stmt))
        {
            return TraceScope.run(tracer, () -> {
                UpdateStatement updateStmt = query.getUpdate();
                tracer.enterNode(updateStmt, "Joined UPDATE or UPDATE with SELECT queries in the SET is being executed.");
                return executeUpdate(stmt, updateStmt, qparams, flags);
            });
        }
        return executeWithMetaPhase(stmt, qparams, flags,
                "Query is not executed by ExecModel; pushing it down.",
                false);
    }

    private ExecResult wrapWithLimit(PreparedStatementHandle stmt, ExecResult rdr)
    {
        ExecResult result = rdr;
        SelectStatement query = stmt.getContext().getQuery().getSelect();
        if (query != null)
        {
            int limit = query.getLimitCount();
            if (limit >= 0)
            {
                if (rdr instanceof ScrollableReader)
                {
                    result = new LimitedScrollableReader((ScrollableReader) rdr, limit);
                }
                else
                {
                    result = new LimitedReader(rdr, limit);
                }
            }
        }

        return result;
    }

    private boolean isUpdateWithSelect(PreparedStatementHandle stmt) throws Exception
    {
        boolean isUpdate = stmt.getContext().getQuery().getStatement() instanceof UpdateStatement;
        if (!isUpdate)
        {
            return isUpdate;
        }

        EvaluationResult qEval = evaluateQuery(stmt);
        EvaluationState estate = qEval.getState();
        switch (estate)
        {
        case Complete:
            return false;
        case None:
            return false;
        }

        return true;
    }

    private boolean shouldDelegate(Statement queryNode)
    {
        return dataModel.getDataSource() instanceof QueryExecutionModel
                && !(queryNode instanceof SetOperationStatement);
    }

    static class SelectChecker
    {
        public static boolean isSelect(StatementContext stmt) throws Exception
        {
            // Compares the parse mode recorded on the query, not the type of the parsed statement.
            return stmt.getQuery().getParseMode().compareTo(ParseMode.SELECT) == 0;
        }
    }

    private void registerFunctions()
    {
        if (connection == null)
        {
            return;
        }

        connection.registerFunction(new RadiansToDegreesFunction());
        connection.registerFunction(new SubstringFunction());
        connection.registerFunction(new RegexpReplaceFunction());
        connection.registerFunction(new TextEncodeFunction());
    }

    private InListPredicate resolveInSubquery(
            PreparedStatementHandle stmt,
            InSubQueryExpression inSubquery,
            BindParams qparams,
            ValueFormatter formatter) throws Exception
    {
        NestedStatement subqueryStmt = wrapQuery(stmt, new StatementWrapper(inSubquery.getSubQuery()), qparams, null);
        List<Expression> literals = new ArrayList<Expression>();

        ExecResult rdr = null;
        try
        {
            // The subquery is a wrapped child, so executeQueryInternal treats it as non-root and
            // returns the raw reader without post-processing.
            rdr = executeQueryInternal(
                    subqueryStmt,
                    qparams,
                    0,
                    "Executing sub-query IN (SELECT ...) filter");
            while(rdr.next())
            {
                String text = formatter.format(rdr.getObject(0));
                LiteralExpression literal = new LiteralExpression(new SqlValue(
                        DataType.STRING, text));
                literals.add(literal);
            }
        }
        finally
        {
            if (rdr != null)
            {
                rdr.close();
            }
        }
        Expression[] vals = literals.toArray(new Expression[literals.size()]);
        ItemList valueList = new ItemList(vals);

        return new InListPredicate(inSubquery.getOperand(), ComparisonOperator.IN, valueList);
    }

    @Override
    public PreparedStatementHandle prepare(StatementContext stmt) throws Exception
    {
        PreparedStatementHandle rq = dataModel.hasSource()
                ? dataModel.createStatement(stmt)
                : null;
        if (rq != null)
        {
            return rq;
        }

        return new EngineStatement (getConnection(), stmt);
    }

    @Override
    public StatementMetaInfo getMetaInfo(PreparedStatementHandle stmt) throws Exception
    {
        // Without a source there is no meta info, and null is returned.
        return dataModel.hasSource()
                ? dataModel.getMetaInfo(stmt)
                : null;
    }

    @Override
    public SchemaInfo[] getSchemas() throws Exception
    {
        return listSchemas();
    }

    @Override
    public TypeInfo[] getTypeInfo(String nullableType) throws Exception
    {
        return fetchTypeInfo(nullableType);
    }

    @Override
    public void resetMetaData() throws Exception
    {
        refreshMetaData();
    }

    @Override
    public boolean getAutoCommit() throws Exception
    {
        return readAutoCommit();
    }
        @Override
    public void setAutoCommit(boolean enabled) throws Exception
    {
        writeAutoCommit(enabled);
    }

    @Override
    public void beginTransaction() throws Exception
    {
        startTransaction();
    }

    @Override
    public void commitTransaction() throws Exception
    {
        finishTransaction();
    }

    @Override
    public void rollbackTransaction() throws Exception
    {
        abortTransaction();
    }

    @Override
    public void setIsolationLevel(int level) throws Exception
    {
        applyIsolation(level);
    }

    @Override
    public void release() throws Exception
    {
        // Empty so far
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema, String table, String[] tabletypes) throws Exception
    {
        if (VirtualTable.matches(table))
        {
            return new TableInfo[] { VirtualTable.getTableInfo() };
        }
        return loadTables(catalog, schema, table, tabletypes);
    }

    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception
    {
        if(VirtualTable.matches(table))
        {
            return VirtualTable.getSchemaReader().getColumns();
        }
        return loadColumns(catalog, schema, table, column);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception
    {
        return loadPrimaryKeys(catalog, schema, table);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String parentCatalog, String parentSchema, String parentTable, int foreignType) throws Exception
    {
        return loadForeignKeys(parentCatalog, parentSchema, parentTable, foreignType);
    }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception
    {
        return loadIndexes(catalog, schema, table);
    }

    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedurenamepattern) throws Exception
    {
        return loadProcedures(catalog, schema, procedurenamepattern);
    }


    @Override
    public ProcedureParameter[] getProcedureColumns(String catalog, String schema,
            String procedurenamepattern) throws Exception
    {
        return loadProcedureColumns(catalog, schema, procedurenamepattern);
    }

    @Override
    public ProcedureInfo[] getFunctions(String catalog, String schema, String functionnamepattern) throws Exception
    {
        return loadFunctions(catalog, schema, functionnamepattern);
    }

    @Override
    public ProcedureParameter[] getFunctionColumns(String catalog, String schema, String parameternamepattern) throws Exception
    {
        return loadFunctionColumns(catalog, schema, parameternamepattern);
    }

    @Override
    public void applyTransactionFlag(PreparedStatementHandle stmt) throws Exception
    {
        if (dataModel.hasSource()
                && pagingOptions.isTransactional())
        {
            dataModel.applyTransactionFlag(stmt);
        }
        else
        {
            getExecutionState().endStatement();
        }
    }

    protected ExecutionState getExecutionState()
    {
        return executionState;
    }
    /**
     * Each hook below calls Requirements.check with false when the adapter has no source. The
     * message names the method a subclass is expected to override.
     */
    protected boolean readAutoCommit() throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: onGetAutoCommit");

        return dataModel.getAutoCommit();
    }

    protected void writeAutoCommit(boolean enabled) throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: onSetAutoCommit");

        dataModel.setAutoCommit(enabled);
    }

    protected void startTransaction() throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: onBeginTransaction");

        dataModel.beginTransaction();
    }

    protected void finishTransaction() throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: onCommitTransaction");

        dataModel.commitTransaction();
    }

    protected void abortTransaction() throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: onRollbackTransaction");

        dataModel.rollbackTransaction();
    }

    protected void applyIsolation(int level) throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: onSetIsolationLevel");

        dataModel.setIsolationLevel(level);
    }

    protected TableInfo[] loadTables(String catalog, String schema, String table, String[] tabletypes) throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: onGetTables");

        return dataModel.getTables(catalog, schema, table, tabletypes);
    }

    protected ColumnDescriptor[] loadColumns(String catalog, String schema, String table, String column) throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: onGetColumns");

        return dataModel.getColumns(catalog, schema, table, column);
    }

    protected PrimaryKeyInfo[] loadPrimaryKeys(String catalog, String schema,
            String table) throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: getPrimaryKeys");

        return dataModel.getPrimaryKeys(catalog, schema, table);
    }

    protected ForeignKeyInfo[] loadForeignKeys(String parentCatalog,
            String parentSchema, String parentTable, int foreignType)
            throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: getForeignKeys");

        return dataModel.getForeignKeys(parentCatalog, parentSchema, parentTable, foreignType);
    }

    protected IndexInfo[] loadIndexes(String catalog, String schema,
            String table) throws Exception
    {
        Requirements.check(
                dataModel.hasSource(),
                "You should override the method: onGetIndexes");

        return dataModel.getIndexes(catalog, schema, table);
    }

    protected ProcedureInfo[] loadProcedures(String catalog, String schema,
            String procedurenamepattern) throws Exception
    {
        Requirements.check(dataModel.hasSource(),
                "You should override the method: onGetProcedures");

        return dataModel.getProcedures(catalog, schema, procedurenamepattern);
    }


    protected ProcedureParameter[] loadProcedureColumns(String catalog, String schema,
            String procedurenamepattern) throws Exception
    {
        Requirements.check(dataModel.hasSource(),
                "You should override the method: onGetProcedureParameters");

        return dataModel.getProcedureColumns(catalog, schema, procedurenamepattern);
    }

    protected ProcedureInfo[] loadFunctions(String catalog, String schema,
            String functionnamepattern) throws Exception
    {
        Requirements.check(dataModel.hasSource(),
                "You should override the method: onGetFunctions");

        return dataModel.getFunctions(catalog, schema, functionnamepattern);
    }

    protected ProcedureParameter[] loadFunctionColumns(String catalog, String schema,
            String parameternamepattern) throws Exception
    {
        Requirements.check(dataModel.hasSource(),
                "You should override the method: onGetFunctionParameters");

        return dataModel.getFunctionColumns(catalog, schema, parameternamepattern);
    }

    public SchemaInfo[] listSchemas() throws Exception
    {
        return dataModel.getSchemas();
    }

    public TypeInfo[] fetchTypeInfo(String nullableType) throws Exception
    {
        return dataModel.getTypeInfo(nullableType);
    }

    public void refreshMetaData() throws Exception
    {
        dataModel.resetMetaData();
    }

    private boolean isOutermostModel() throws Exception
    {
        Session current = createMetaExecutor();
        while (current != null)
        {
            if (current instanceof ExecModel)
            {
                return current == this;
            }
            current = current.getDataModel();
        }

        return true;
    }

}
