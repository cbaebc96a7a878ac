package PeldaDor;

import java.util.List;
import java.util.Vector;

/**
 * Executes INSERT statements, choosing between a simple insert, a bulk insert
 * through a temp table, row by row inserts and the batch manager.
 */
public class InsertStatement
        extends BaseStatement
{
    /**
     * Execute insert with simple plan (normally single insert)
     */
    private static final int InsertMode_Simple = 0;
    /**
     * Execute insert in bulk insert copy mode
     */
    private static final int InsertMode_BulkCopy = 1;
    /**
     * Execute insert with multiple insert statement (row by row)
     */
    private static final int InsertMode_Multiple = 2;
    /**
     * Execute insert with Batch manager
     */
    private static final int InsertMode_BatchManager = 3;

    /**
     * Set from the "PreBuildBatchParameters" optimization flag. When true, the
     * parameters of each row are cleared once the row has been queued in the
     * batch.
     */
    protected boolean preBuildBatchParameters = false;

    /**
     * Cached batch size; 0 until first computed.
     */
    protected int batchSize = 0;

    /**
     * Result of the last insert, kept when the last-insert flag is set and
     * closed in close().
     */
    protected ExecResult pendingResult;

    /**
     * When true, column metadata may be built from the insert column list if
     * the target table metadata can't be read.
     */
    protected boolean insertWithoutCreateTable = false;

    /**
     * Insert method used, initialized in prepare.
     */
    protected int insertMode;

    /**
     * Cached column metadata of the target table.
     */
    protected ColumnDescriptor[] tableColumns;

    /**
     * Option that may override the insert mode chosen for the statement.
     */
    protected ConfigOption optimizationBehavior;

    public InsertStatement()
    {
        this.insertMode = InsertMode_Simple;
        this.optimizationBehavior
                = ConfigOption.InsertOptimizationBehavior;
    }

    @Override
    public void initialize()
    {
        super.initialize();
        insertWithoutCreateTable = connection
                .getBooleanOption(ConfigOption.SupportInsertWithoutCreateTable, false);

        // Optimization flags are matched case-insensitively. A missing option leaves batch
        // parameters uncleared.
        String[] optStr = connection.getStringArray(ConfigOption.OptimizationEtc, null);
        if (StringUtil.containsIgnoreCase(optStr, "PreBuildBatchParameters"))
        {
            preBuildBatchParameters = true;
        }
    }

    @Override
    public void close() throws Exception
    {
        // The batch table is removed only when results are cached. Errors from closing
        // pendingResult are ignored so super.close() always runs.
        if ((isBatchInsert() || isBulkCopy()) && cacheResults)
        {
            // Remove the batch table from the result cache
            ResultCache cache = connection.getResultCache();

            TableReference table = getBatchTable();
            if (table != null)
            {
                if (cache.contains(table))
                    cache.remove(table);
            }
        }

        if (pendingResult != null)
        {
            try
            {
                pendingResult.close();
            } catch (Exception e)
            {
            }
            pendingResult = null;
        }

        super.close();
    }

    /**
     * Execute the statement using the selected insert mode.
     */
    @Override
    public ExecResult execute() throws Exception
    {
        // A user's own temp table (#name) takes the rows; an INSERT from one hands its rows on.
        if (targetTable != null && StatementClassifier.isTempTable(targetTable.getName()))
            return executeIntoTempTable();
        TempTable source = findTempSource(parseInfo.getStatement());
        if (source != null)
        {
            try
            {
                return executeWithCount(parseInfo, bindParams);
            } finally
            {
                ResultCache cache = connection.getResultCache();
                cache.remove(tempKey(source.getName().getName()));
                cache.cleanup();
            }
        }
        if (insertMode == InsertMode_Simple)
        {
            return executeSimpleInsert();
        } else if (insertMode == InsertMode_BulkCopy)
        {
            return executeViaTempTable();
        } else if (insertMode == InsertMode_BatchManager)
        {
            return executeBatchManagerInsert();
        } else
        {
            return executeRowByRow();
        }
    }

    /**
     * A batch of a one-row INSERT runs as one INSERT with a row for each set of values, the
     * parameters of the sets one after another, in the insert mode chosen for several rows.
     * Each row counts 1 when all rows were written.
     */
    @Override
    public int[] executeBatch(List<BindParams> sets) throws Exception
    {
        Statement stmt = parseInfo.getStatement();
        if (!(stmt instanceof ValuesStatement) || ((ValuesStatement) stmt).getRows() == null
                || ((ValuesStatement) stmt).getRows().size() != 1 || sets.size() < 2)
            return super.executeBatch(sets);

        ValuesStatement values = (ValuesStatement) stmt.clone();
        // The columns keep their names only: their values are in the rows.
        ItemList<ColumnReferenceItem> columns = new ItemList<ColumnReferenceItem>();
        for (ColumnReferenceItem c : values.getColumns())
            columns.add(new ColumnExpression(c.getName()));
        values.setColumns(columns);
        ItemList<Expression[]> rows = new ItemList<Expression[]>();
        BindParams all = new BindParams();
        for (BindParams set : sets)
        {
            rows.add(values.getRows().get(0).clone());
            for (BindParam p : set)
                all.add(p);
        }
        values.setRows(rows);
        StatementWrapper batch = new StatementWrapper(connection.getDialect(), values, parseInfo.getParseMode());
        ExecResult result = connection.createStatementFactory().createStatement(connection, batch).executeWith(all);
        int count = result.getUpdateCount();
        result.close();
        int[] counts = new int[sets.size()];
        java.util.Arrays.fill(counts, count == counts.length ? 1 : java.sql.Statement.SUCCESS_NO_INFO);
        return counts;
    }

    /**
     * Executes single insert
     */
    protected ExecResult executeSimpleInsert() throws Exception
    {
        Session session = getSession();
        ExecResult execResult = null;

        try
        {

            // Use the prepared plan?
            if (preparedStatement != null && cachedPlan != null)
            {
                // The prepared statement is reused only when a cached plan also exists. Otherwise
                // the target table is resolved again and the statement is re-prepared.
                execResult = session.execute(preparedStatement, bindParams, flags);
            } else
            {
                targetTable = resolveTargetTable();
                StatementContext data = new StatementContext(parseInfo,
                        bindOptions, null, getBuildOptions());

                // Prepare the statement
                preparedStatement = prepareStatement(session, data);

                execResult = session.execute(preparedStatement, bindParams, flags);
            }
        } catch (Exception ex)
        {
            // A failure row is recorded only when "UpdateLastResultInfo" is set and the insert is
            // neither batch nor bulk copy.
            if (connection.getBooleanProperty(
                    "UpdateLastResultInfo", false)
                    && isBatchInsert() == false && isBulkCopy() == false)
            {
                ResultCache cache = connection.getResultCache();
                resetResultColumns();

                int num = cache.getColumns().size();

                // create a ResultTable for results
                Vector vals = new Vector();
                vals.add("false");
                vals.add(null);
                vals.add(StringUtil.getMessage(ex));
                vals.add(null);
                vals.add("0");
                // The row is padded with nulls up to the cache's column count. If the cache has
                // fewer than five columns, the row stays longer than the column list.
                while (vals.size() < num)
                    vals.add(null);

                cache.addRow(ResultCache.DEFAULT_KEY, vals);
            }

            // The original exception is rethrown after the failure row has been recorded.
            throw ex;
        } finally
        {
            // Remove the batch table from the result cache
            if (cacheResults && (isBatchInsert() || isBulkCopy()))
            {
                ResultCache cache = connection.getResultCache();

                TableReference table = getBatchTable();
                if (table != null)
                {
                    if (cache.contains(table))
                        cache.remove(table);
                }
            }
        }

        // Fire and forget refreshes.
        try
        {
            this.refreshCache();

            return execResult;
        } catch (Exception ex)
        {
            if (execResult != null)
            {
                try
                {
                    execResult.close();
                } catch (Exception ignored)
                {
                }
            }
            throw ex;
        }
    }

    @Override
    protected void beforeExecute() throws Exception
    {
        // Reset result columns for batch inserts and bulk copies
        if (clearOnRetry && (isBatchInsert() || isBulkCopy()))
            resetResultColumns();
        super.beforeExecute();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Initializes the statement unless the context is in parse-only mode.
     */
    @Override
    protected void checkStatement() throws Exception
    {
        if (!connection.isParseOnly())
            initStatement();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Prepare
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Prepares the statement: normalizes it, checks the target table and the
     * insert columns and chooses the insert mode.
     */
    @Override
    public void prepare() throws Exception
    {
        // In parse-only mode nothing is prepared, and insertMode keeps the simple mode set in the
        // constructor.
        if (!connection.isParseOnly())
        {
            initStatement();

            // Invokes normalizeStatement and create targetTable
            if (normalizeStatement())
                targetTable = resolveTargetTable();

            // Check that the target table supports the operation
            if (!connection.getSettings().isValidationDisabled()
                    && checkTableCapabilities)
            {
                validateTargetTable();
            }

            // Validate insert columns
            String[] valColFlags = connection.getStringArray(
                    ConfigOption.ValidateInsertColumns, null);
            // Column validation runs only for schema-based providers and only when at least one
            // ValidateInsertColumns flag is set; a temp table's columns are those written to it.
            if (!connection.getSettings().isValidationDisabled() && valColFlags != null && valColFlags.length > 0
                    && (targetTable == null || !StatementClassifier.isTempTable(targetTable.getName())))
            {
                ValuesStatement spec = parseInfo.getInsertClause();
                ColumnDescriptor[] columns = getColumnMetas(getMetadata());
                validateColumnFlags(spec, columns, valColFlags);
            }

            // Choose the insert mode
            insertMode = determineInsertMode();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Validate
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Called when the statement is about to be executed. Binds the statement
     * and checks that batch operations are supported.
     */
    @Override
    public void validate() throws Exception
    {
        super.validate();

        if (checkAccess && parseInfo.getInsertClause() != null)
            checkOperation(2, "INSERT");

        if (!connection.isParseOnly())
        {
            bindStatement();

            // Verifies batch data
            if (isBatchInsert() && !this.isBulkOperation())
                throw ErrorFactory.create(ErrorCategory.STMT,
                        "Batch operations are not supported.");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Finish Execution
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected ExecResult finishExecution(ExecResult execResult)
            throws Exception
    {
        ExecResult basePlan = super.finishExecution(execResult);

        // Result info is updated before the cache rows below are built from it.
        ResultInfo ri = connection.getResultInfo();
        ri.update(targetTable, parseInfo, basePlan);

        // Update cache result
        if (connection.getBooleanProperty(
                "UpdateLastResultInfo", false)
                && isBatchInsert() == false && isBulkCopy() == false)
        {
            this.resetResultColumns();
            ResultCache cache = connection.getResultCache();

            // create a ResultTable for results
            List rows = ri.getRows();
            for (int i = 0; i < rows.size(); i++)
            {
                RowMap row = (RowMap) rows.get(i);
                Vector vals = new Vector();
                vals.add("true");
                vals.add(null);
                vals.add(null);
                vals.add(null);
                vals.add(ri.getAffectedRowCount() + "");

                List columns = cache.getColumns();
                // The first five values of each row are the fixed fields added above. Cache
                // columns from index 5 onward are filled from the row map by column name, and null
                // is stored when the map has no entry.
                for (int j = 5; j < columns.size(); j++)
                {
                    ColumnDescriptor column = (ColumnDescriptor) columns.get(j);
                    vals.add(row.get(column.getName()));
                }
                cache.addRow(ResultCache.DEFAULT_KEY, vals);
            }
        }

        // Read the affected count before basePlan may be closed a few lines below. It must stay
        // ahead of that close.
        int rowsAffected = basePlan.getUpdateCount();

        // Handle last insert. Save a reference to the output of this insert.
        if ((flags & 0x20) > 0)
        {
            pendingResult = ri.getLastInsertResult();
        } else
        {
            basePlan.close();
        }

        return new ResultBuilder(connection, null)
                .affectedRows(rowsAffected)
                .build();

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Normalization
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Normalizes the statement during prepare. For an INSERT without a column
     * list, the column list is filled in.
     *
     * @return True if the statement contents have been modified, false if
     * normalization changed nothing.
     */
    @Override
    public boolean normalizeStatement() throws Exception
    {
        // Normalize bit values
        if (!connection.isParseOnly())
        {
            BitNormalizer norm = new BitNormalizer(connection);
            if (connection.getBooleanProperty("AllowNormalizeBitAsBool", false))
            {
                ColumnDescriptor[] columns = getColumnMetas(getMetadata());
                norm.setColumns(columns);
            }
            // A change made by the bit normalizer is re-parsed before the remaining normalization
            // steps run.
            if (norm.normalize(parseInfo))
                reparse(parseInfo);
        }

        boolean wasModifiedByBase = rewriteSubqueryValues();
        NormalizationPlan normPlan = NormalizationPlan.create(
                this.hasNormalizationOptions()
                        ? connection.getStringArray(ConfigOption.NormalizationOptions, null)
                        : NormalizationPlan.DEFAULT_OPTIONS);
        applyNormalization(parseInfo, normPlan);
        // The non-short-circuit | is deliberate: super.normalizeStatement() must run even when an
        // earlier step already reported a change. With || its normalization would be skipped.
        boolean modified = wasModifiedByBase | normPlan.isModified() | super.normalizeStatement();

        // Fill in the column list of an INSERT or UPSERT without columns or subquery
        if (parseInfo.getParseMode() == ParseMode.INSERT || parseInfo.getParseMode() == ParseMode.UPSERT)
        {
            ValuesStatement values = parseInfo.getParseMode() == ParseMode.INSERT ? parseInfo.getInsertClause() : parseInfo.getUpsertClause();
            // The column list is filled only for schema-based providers, with an empty column list
            // and no subquery.
            if (!connection.getSettings().isValidationDisabled() && values.getColumns().size() == 0
                    && values.getSelect() == null)
            {
                modified |= populateInsertColumns(values, getMetadata(), targetTable, bindParams);
            }
        }
        return modified;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Insert Helpers
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Gets a boolean value that indicates if this query is a batch insert.
     */
    protected boolean isBatchInsert()
    {
        // Always false in this class, which keeps the batch and bulk-copy branches in close,
        // execution and finishExecution inactive.
        return false;
    }

    /**
     * Return base table for batch insert or copy.
     */
    protected TableReference getBatchTable()
    {
        return null;
    }

    /**
     * Gets a boolean value that indicates if this query is a bulk operation,
     * either by the "General" batch operation mode or by a BULK_INSERT hint.
     */
    protected boolean isBulkOperation()
    {
        return (StringUtil.equalsIgnoreCase("General",
                connection.getString(ConfigOption.BatchOperationMode)) || StringUtil.containsIgnoreCase(
                connection.getHints(parseInfo.getStatement()), "BULK_INSERT"));
    }

    /**
     * Gets a boolean value that indicates if this insert is bulk copy insert
     */
    protected boolean isBulkCopy()
    {
        // Always false in this class. Together with isBatchInsert(), this decides whether
        // batch-table cleanup runs.
        return false;
    }

    /**
     * Builds a executable SQL statement for inserting data from the temp table
     * into the target table.
     *
     * @param selectList The list of column names in the source table which are
     * inserted into the target table.
     * @param columns Contains the information about column from the source
     * table which are inserted into the target table.
     * @return The executable INSERT...SELECT SQL statement.
     */
    protected String buildInsertSelectSql(
            ItemList<ColumnReferenceItem> selectList,
            ColumnDescriptor[] columns) throws Exception
    {
        ExpressionFormatter ef = ExpressionFormatter.getInstance();
        String columnList = ef.formatColumns(selectList);
        StringBuilder sb = new StringBuilder();
        // The same column list is used on both sides, so the temp table must carry the target's
        // column names. Example: columns a and b give "INSERT INTO t (a, b) SELECT a, b FROM"
        // followed by the temp table name.
        sb.append("INSERT INTO ")
                .append(ef.formatTable(targetTable))
                .append(" (").append(columnList).append(") ")
                .append("SELECT ").append(columnList).append(" FROM " + ef.formatTable(
                StatementClassifier.getTempTableName(targetTable)));

        return sb.toString();
    }

    /**
     * Determines which of the various strategies for processing insert
     * statements should be used.
     *
     * @return The insert mode (simple, bulk copy, row-by-row or batch manager)
     */
    protected int determineInsertMode() throws Exception
    {
        // A batch insert returns simple mode before the optimization-behavior override is read.
        // The override never applies to it.
        if (isBatchInsert())
            return InsertMode_Simple;

        MetadataSource metadata = getMetadata();
        Statement stmt = parseInfo.getStatement();
        // The other modes bind each cell's value: rows with a cell that is not a literal or
        // parameter (an expression, a function, a subquery) go to the source whole, which
        // computes it, before the override is read as for a batch insert.
        if (stmt instanceof ValuesStatement && ((ValuesStatement) stmt).getRows() != null)
            for (Expression[] row : ((ValuesStatement) stmt).getRows())
                for (Expression cell : row)
                    if (!(cell instanceof BoundValue))
                        return InsertMode_Simple;
        int insertMode = selectInsertMode(metadata, stmt);

        // Use optimization behavior as needed.
        String obHint = null;
        obHint = connection.getString(optimizationBehavior);
        // Hint values are compared case-insensitively. An empty or unrecognized value keeps the
        // mode chosen by selectInsertMode.
        if (!StringUtil.isNullOrEmpty(obHint))
        {
            if (StringUtil.equalsIgnoreCase(obHint, "NONE"))
            {
                insertMode = InsertMode_Simple;
            } else if (StringUtil.equalsIgnoreCase(obHint, "BULK"))
            {
                insertMode = InsertMode_BulkCopy;
            } else if (StringUtil.equalsIgnoreCase(obHint, "MULTIPLE"))
            {
                insertMode = InsertMode_Multiple;
            } else if (StringUtil.equalsIgnoreCase(obHint, "BATCH_MANAGER"))
            {
                insertMode = InsertMode_BatchManager;
            }
        }

        return insertMode;
    }

    /**
     * Select insert mode from the statement shape and the batch settings.
     */
    protected int selectInsertMode(MetadataSource metadata, Statement stmt)
            throws Exception
    {
        // Return default values
        if (stmt instanceof ValuesStatement == false)
        {
            return InsertMode_Simple;
        } // Batch insert
        else if (((ValuesStatement) stmt).getRows() != null && ((ValuesStatement) stmt).getRows().size() > 1)
        {
            // The "General" check must stay ahead of isBulkOperation(). That method is also true
            // for "General", so swapping the order would send such statements to bulk copy instead
            // of the batch manager.
            if (StringUtil.equalsIgnoreCase("General",
                    connection.getString(ConfigOption.BatchOperationMode)))
            {
                return InsertMode_BatchManager;
            } else if (isBulkOperation())
            {
                return InsertMode_BulkCopy;
            } else
            {
                return InsertMode_Multiple;
            }
        }

        // Single insert
        return InsertMode_Simple;
    }

    /**
     * Checks that the target is not a view (unless updating views is allowed)
     * and that the target table supports the operation.
     */
    protected void validateTargetTable() throws Exception
    {
        if (targetTable != null)
        {
            String msg = null;
            ErrorCustomizer ec = (ErrorCustomizer) connection
                    .getOption(ConfigOption.TableCapabilityErrorCustomizer);
            if (ec != null)
                msg = ec.customize(connection, parseInfo, parseInfo.getParseMode());

            if (!this.connection.isEnabled(ConfigOption.AllowUpdateView))
            {
                // Get metadata for views
                TableInfo[] tables = findTableObjects(getMetadata(), "VIEW");
                // Any view matching the target name rejects the statement unless AllowUpdateView
                // is enabled.
                if (tables != null && tables.length > 0)
                    throw ErrorFactory.create(ErrorCategory.STMT,
                            combineErrorMessage(
                                    "Views cannot be inserted, updated or deleted.",
                                    msg));
            }

            String capability = null;
            String opName = null;
            TableInfo[] tables = findTableObjects(getMetadata(), "TABLE");
            // The capability check needs exactly one matching table. Zero or several matches skip
            // it without an error.
            if (tables == null || tables.length != 1)
                // If interrogation failed just go on
                return;

            if (parseInfo.getParseMode() == ParseMode.INSERT)
            {
                capability = "IsInsertable";
                opName = "INSERT";
            } else if (parseInfo.getParseMode() == ParseMode.UPDATE)
            {
                capability = "IsUpdateable";
                opName = "UPDATE";
            } else if (parseInfo.getParseMode() == ParseMode.DELETE)
            {
                capability = "IsDeletable";
                opName = "DELETE";
            } else if (parseInfo.getParseMode() == ParseMode.UPSERT)
            {
                capability = "IsUpsertable";
                opName = "UPSERT";
            }

            // A missing capability property parses as true, so the operation is allowed. Modes
            // other than the four listed are not checked.
            if (capability != null && !StringUtil
                    .parseBoolean(tables[0].getProperty(capability), true))
                throw ErrorFactory.create(ErrorCategory.STMT,
                        combineErrorMessage(StringUtil
                                .format("Unable to perform '{0}' operation on '{1}' table.",
                                        new String[]
                        {
                            opName, targetTable.getName()
                        }), msg));
        }
    }

    private String combineErrorMessage(String message, String customMessage)
    {
        // Both parts are trimmed and joined with one space. Example: "Failed. " and " Retry later"
        // give "Failed. Retry later". A missing first part becomes the generic message.
        if (StringUtil.isNullOrEmpty(message))
            message = "An unknown exception occurred.";
        message = message.trim();
        if (StringUtil.isNullOrEmpty(customMessage))
            return message;
        else
        {
            customMessage = customMessage.trim();
            return message + " " + customMessage;
        }

    }

    /**
     * Gets the batch size, computed once and cached.
     */
    protected int getBatchSize()
    {
        // 0 marks "not yet computed". If the computed size is 0, it is recomputed on every call.
        if (batchSize == 0)
        {
            batchSize = TypeConverter.getBatchSize(connection, 1);
        }

        return batchSize;
    }

    /**
     * Gets the table schema columns.
     *
     * @param metadata Metadata source used to read the columns.
     */
    @Override
    protected ColumnDescriptor[] getColumnMetas(MetadataSource metadata)
            throws Exception
    {
        // The first successful lookup is cached for the life of the statement. A null result is
        // not cached and is fetched again next time.
        if (tableColumns == null)
        {
            tableColumns = metadata.getColumns(targetTable.getCatalog(),
                    targetTable.getSchema(), targetTable.getName());
        }
        return tableColumns;
    }

    /**
     * Executes one query with parameters.
     *
     * @param query Statement to execute.
     * @param p parameters for the query.
     */
    protected ExecResult executeWithParams(StatementWrapper query, BindParams p)
            throws Exception
    {
        // Formatting and re-parsing produce a new wrapper. finishExecutionTarget and parameter
        // binding then act on that copy, not on the caller's query.
        StatementWrapper one = query;

        TempTable source = findTempSource(one.getStatement());
        if (source != null)
            return executeFromTempTable(one.getStatement(), source);

        // Reformat table columns
        Statement stmt = one.getStatement();
        ExpressionFormatter ef = ExpressionFormatter.getInstance();
        String sql = ef.formatStatement(stmt);
        one = StatementWrapper.parse(sql);

        // Finish target
        finishExecutionTarget(one);

        // Set parameter to statement
        if (p != null && p.size() > 0)
            StatementBinder.bindParameters(one, p, connection.getParameterOptions());

        // Execute statement
        Session session = getSession();

        // Execute
        StatementContext data = new StatementContext(one, getBindOptions(),
                null, null);
        // This overwrites the preparedStatement field on every call. A later simple insert with a
        // cached plan will execute this statement instead.
        this.preparedStatement
                = prepareStatement(session, data);

        return session.execute(preparedStatement, p,
                getFlags());
    }

    /**
     * Clears the columns of the default result table.
     */
    protected void resetResultColumns() throws Exception
    {
        this.setResultColumns(null);
    }

    /**
     * Re-sets the default result table with the given columns.
     *
     * @param columns The columns, or null for the default columns.
     */
    protected void setResultColumns(ColumnDescriptor[] columns)
            throws Exception
    {
        ResultCache cache = connection.getResultCache();
        if (cache.contains(
                ResultCache.DEFAULT_KEY))
        {
            cache.remove(
                    ResultCache.DEFAULT_KEY);
        }
        if (columns == null)
            cache.resetColumns();
        else
            cache.setColumns(columns);
    }

    /**
     * Executes one query with parameters and sums the affected rows from the
     * result table. Throws if any row reports a failure.
     *
     * @param query Statement to execute.
     * @param p parameters for the query.
     */
    protected ExecResult executeWithCount(StatementWrapper query, BindParams p)
            throws Exception
    {
        // The default result table is cleared first, so the rows read below come only from this
        // execution.
        resetResultColumns();

        // Execute one row
        this.executeWithParams(query, p).close();

        // Read the success flags and affected rows from the result table
        ResultCache cache = connection.getResultCache();
        ResultTable metadata = cache.getTable(ResultCache.DEFAULT_KEY);

        int ret = 0;
        int successOrdinal = metadata.getOrdinal("Success");
        int affectedRowsOrdinal = metadata.getOrdinal("AffectedRows");
        int messageOrdinal = metadata.getOrdinal("ErrorMessage");
        int errorStatusCodeOrdinal = metadata.getOrdinal("ErrorStatusCode");

        while (metadata.next())
        {
            // Success
            int affectedRows = StringUtil
                    .parseInt(metadata.getString(
                            affectedRowsOrdinal), 1);
            boolean success = StringUtil.parseBoolean(
                    metadata.getString(successOrdinal),
                    false);
            if (!success)
            {
                // When no status code is reported, the error carries "BatchException" as its code.
                String errStatus = StringUtil
                        .defaultIfEmpty(metadata.getString(
                                errorStatusCodeOrdinal), "BatchException");
                String msg = metadata.getString(
                        messageOrdinal);
                if (StringUtil.isNullOrEmpty(msg))
                    msg = "An unknown exception occurred.";
                throw ErrorFactory.fromError(new ErrorInfo.Builder()
                        .category(ErrorCategory.BULK)
                        .message(msg)
                        .property("exception.code", errStatus)
                        .build());
            }

            // Plus.
            ret += (affectedRows >= 0) ? affectedRows : 1;
        }

        return new ResultBuilder(connection, null)
                .affectedRows(ret)
                .build();
    }

    /**
     * Find table's metadata indicated by targetTable.
     *
     * @param metadata Metadata source to query.
     * @param type "TABLE" for tables, anything else for views.
     */
    protected TableInfo[] findTableObjects(MetadataSource metadata,
            String type) throws Exception
    {
        if (targetTable == null)
            return null;

        String catalog = null;
        if (!StringUtil.isNullOrEmpty(targetTable.getCatalog()))
            catalog = targetTable.getCatalog();
        else
        {
            catalog = connection.getCatalog();
            // The target's own catalog wins. An empty catalog from the connection is passed as
            // null. Schema follows the same rule below.
            if (catalog != null && catalog.length() == 0)
                catalog = null;
        }
        String schema = null;
        if (!StringUtil.isNullOrEmpty(targetTable.getSchema()))
            schema = targetTable.getSchema();
        else
        {
            schema = connection.getSchema();
            if (schema != null && schema.length() == 0)
                schema = null;
        }

        if (StringUtil.equalsIgnoreCase(type, "TABLE"))
            return metadata.getTables(
                    catalog, schema, targetTable.getName());
        else
            return metadata.getViews(
                    catalog, schema, targetTable.getName());
    }

    /**
     * Rewrites the subquery of a VALUES clause when it needs rewriting.
     *
     * @return True if the statement was changed.
     */
    protected boolean rewriteSubqueryValues() throws Exception
    {
        boolean wasRewritten = false;

        Statement stmt = parseInfo.getStatement();

        // Set the VALUES(Select Statement...) query. A temp table's columns are its own.
        if (stmt instanceof ValuesStatement && ((ValuesStatement) stmt).getSelect() != null
                && ((ValuesStatement) stmt).getSelect()
                        .hasWildcard() && tempSourceName(stmt) == null)
        {
            StatementWrapper one = MetaQueryRewriter.rewrite(
                    new StatementWrapper(((ValuesStatement) stmt).getSelect()), this);
            // The select is replaced only when the rewritten select no longer needs a rewrite.
            // Otherwise the statement is left untouched and false is returned.
            wasRewritten = !one.getSelect().hasWildcard();
            if (wasRewritten)
            {
                ((ValuesStatement) parseInfo.getStatement())
                        .setSelect(one.getSelect());
            }
        }

        return wasRewritten;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Temp tables
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * The key of a user's own temp table in the result cache.
     */
    private static TableReference tempKey(String name)
    {
        return TableReference.builder(StringUtil.normalizeName(name)).build();
    }

    /**
     * The select of an INSERT ... SELECT, or of an UPDATE t (columns) (SELECT ...); else null.
     */
    private static SelectStatement sourceSelect(Statement stmt)
    {
        if (stmt instanceof ValuesStatement)
            return ((ValuesStatement) stmt).getSelect();
        ItemList<TableReference> sources = stmt instanceof UpdateStatement ? ((UpdateStatement) stmt).getSources() : null;
        return sources != null && sources.size() == 1 ? sources.get(0).getSubquery() : null;
    }

    /**
     * The name of the temp table (#name) whose rows the statement writes to its target, or null.
     */
    private static String tempSourceName(Statement stmt)
    {
        SelectStatement select = sourceSelect(stmt);
        TableReference from = select == null || select.getWhere() != null ? null : select.getTable();
        return from == null || from.getSubquery() != null || !StatementClassifier.isTempTable(from.getName()) ? null : from.getName();
    }

    /**
     * The connection's temp table whose rows the statement writes to its target, or null when it
     * reads none; a temp table the connection does not hold is an error.
     */
    private TempTable findTempSource(Statement stmt) throws Exception
    {
        String name = tempSourceName(stmt);
        TempTable temp = name == null ? null : connection.getResultCache().getTempTableManager().find(name);
        if (name != null && temp == null)
            throw ErrorFactory.create(ErrorCategory.STMT, "The table [{0}] does not exist.", name);
        return temp;
    }

    /**
     * INSERT INTO #name: the rows go to the connection's temp table of that name, which the insert
     * column list defines when it is new.
     */
    private ExecResult executeIntoTempTable() throws Exception
    {
        ValuesStatement insert = (ValuesStatement) parseInfo.getStatement();
        ResultCache cache = connection.getResultCache();
        TempTable temp = cache.getTempTableManager().find(targetTable.getName());
        if (temp == null)
        {
            ColumnLookup lookup = new ColumnLookup();
            for (ColumnReferenceItem column : insert.getColumns())
                lookup.add(new ColumnDescriptor(column.getName(), java.sql.Types.VARCHAR));
            cache.defineTable(tempKey(targetTable.getName()), lookup.toArray());
            temp = cache.getTempTableManager().getTempTable(tempKey(targetTable.getName()), true);
        }
        ParameterBinder binder = new ParameterBinder(connection, temp);
        binder.initBinders(insert.getColumns(), temp.getColumns());
        int count = insert.getSelect() != null
                ? binder.insertTempRows(insert.getSelect(), bindParams)
                : binder.bindParameters(insert.getColumns(), insert.getRows(), bindParams);
        return new ResultBuilder(connection, null).affectedRows(count).build();
    }

    /**
     * Writes the rows of a temp table to the statement's target, one INSERT (or UPDATE by the
     * target's key columns) for each row in a batch; the outcome of each row goes to the default
     * result table, where executeWithCount reads it.
     */
    private ExecResult executeFromTempTable(Statement stmt, TempTable temp) throws Exception
    {
        SelectStatement select = sourceSelect(stmt);
        ItemList<ColumnReferenceItem> selected = new ItemList<ColumnReferenceItem>();
        for (ColumnReferenceItem column : select.getColumns())
        {
            if (column instanceof WildcardExpression)
                for (ColumnDescriptor c : temp.getColumns())
                    selected.add(new ColumnExpression(c.getName()));
            else if (temp.indexOf(column.getName()) < 0)
                throw ErrorFactory.create(ErrorCategory.STMT, "The column [{0}] does not exist.", column.getName());
            else
                selected.add(column);
        }
        ItemList<ColumnReferenceItem> columns = stmt.getColumns().isEmpty() ? selected : stmt.getColumns();
        if (columns.size() != selected.size())
            throw ErrorFactory.create(ErrorCategory.STMT,
                    "Column name or number of supplied values does not match table definition.");

        // The parameter of each marker, in the order of the markers: the values, then the keys.
        TableReference target = stmt.getTable();
        ColumnLookup meta = new ColumnLookup(connection.getColumns(target.getCatalog(), target.getSchema(), target.getName()));
        List<Integer> order = new java.util.ArrayList<Integer>();
        ItemList<ColumnReferenceItem> names = new ItemList<ColumnReferenceItem>();
        Statement one;
        if (stmt instanceof UpdateStatement)
        {
            UpdateStatement update = new UpdateStatement(null);
            ItemList<ColumnReferenceItem> set = new ItemList<ColumnReferenceItem>();
            List<Integer> keys = new java.util.ArrayList<Integer>();
            for (int i = 0; i < columns.size(); i++)
            {
                int index = meta.findColumn(columns.get(i).getName(), columns.get(i).getName());
                if (index >= 0 && meta.isKeyColumn(index))
                    keys.add(i);
                else
                {
                    order.add(i);
                    set.add(new ColumnExpression(columns.get(i).getName(), new BoundValue("?")));
                }
            }
            if (keys.isEmpty())
                throw ErrorFactory.create(ErrorCategory.STMT, "This update, delete or upsert operation requires a primary key.");
            Condition where = null;
            for (int i : keys)
            {
                Condition equal = new OperatorExpression(new ColumnExpression(columns.get(i).getName()), ComparisonOperator.EQUAL, new BoundValue("?"));
                where = where == null ? equal : new LogicalCondition(where, LogicalOperator.And, equal);
                order.add(i);
            }
            update.setColumns(set);
            update.setWhere(where);
            one = update;
        } else
        {
            Expression[] markers = new Expression[columns.size()];
            for (int i = 0; i < markers.length; i++)
            {
                markers[i] = new BoundValue("?");
                names.add(new ColumnExpression(columns.get(i).getName()));
                order.add(i);
            }
            ItemList<Expression[]> rows = new ItemList<Expression[]>();
            rows.add(markers);
            one = new ValuesStatement(rows, null, null);
            one.setName(stmt.getName());
            one.setColumns(names);
        }
        one.setTable(target);
        StatementWrapper query = new StatementWrapper(connection.getDialect(), one, stmt instanceof UpdateStatement ? ParseMode.UPDATE : parseInfo.getParseMode());
        PreparedStatementHandle handle = prepareStatement(getSession(), new StatementContext(query, getBindOptions()));

        BatchExecutor batchExecutor = connection.createBatchExecutor(one);
        ResultCache cache = connection.getResultCache();
        int total = 0;
        try
        {
            for (Vector row : temp.getRows())
            {
                BindParams p = new BindParams();
                for (int i : order)
                {
                    int index = meta.findColumn(columns.get(i).getName(), columns.get(i).getName());
                    int type = index < 0 ? java.sql.Types.VARCHAR : meta.getColumn(index).getType();
                    Object value = row.get(temp.indexOf(selected.get(i).getName()));
                    p.add(new BindParam(null, type, TypeConverter.convert(value, type)));
                }
                batchExecutor.addBatch(handle, query, p);
            }
            int[] counts = batchExecutor.executeBatch();
            for (int i = 0; i < counts.length; i++)
            {
                Exception ex = batchExecutor.getError(i);
                Vector outcome = new Vector();
                outcome.add(ex == null ? "true" : "false");
                outcome.add(null);
                outcome.add(ex == null ? null : StringUtil.getMessage(ex));
                outcome.add(null);
                outcome.add(String.valueOf(counts[i]));
                cache.addRow(ResultCache.DEFAULT_KEY, outcome);
                total += counts[i];
            }
        } finally
        {
            batchExecutor.close();
        }
        return new ResultBuilder(connection, null).affectedRows(total).build();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Insert Modes
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Executes batch manager insert statement
     */
    private ExecResult executeBatchManagerInsert() throws Exception
    {
        BatchExecutor batchExecutor = connection.createBatchExecutor(parseInfo.getStatement());

        // Upserts read the upsert clause. The statement keyword below is taken from the parse
        // mode.
        InsertSpec spec = parseInfo.getParseMode() == ParseMode.INSERT
                ? parseInfo.getInsertClause()
                : parseInfo.getUpsertClause();
        ItemList<ColumnReferenceItem> columnItems
                = spec.getColumns();

        // Gets target table columns
        ColumnDescriptor[] columns = null;
        try
        {
            columns = this.getColumnMetas(getMetadata());
        } catch (Exception ex)
        {
            // Fall back to columns built from the insert list when allowed
            if (insertWithoutCreateTable)
            {
                try
                {
                    // The fallback is tried only when insertWithoutCreateTable is set. If it fails
                    // too, the original metadata exception is rethrown, not the fallback's.
                    columns = this.buildColumnDefinitions(spec.getColumns());
                } catch (Exception e)
                {
                    // Use original exception;
                    throw ex;
                }
            } else
                throw ex;
        }

        columns = matchColumns(columnItems, columns);

        ItemList<Expression[]> values = spec.getRows();

        StatementWrapper query = null;
        StringBuilder queryTxt = new StringBuilder();
        ExpressionFormatter ef = ExpressionFormatter.getInstance();

        queryTxt.append(ParseModeKeywords
                .toKeyword(parseInfo.getParseMode()))
                .append(" INTO ").append(targetTable.getFullName())
                .append(" (").append(ef.formatColumns(columnItems))
                .append(") VALUES (");

        // One placeholder per insert column. Example: three columns give "@p0, @p1, @p2".
        for (int i = 0; i < columnItems.size(); i++)
        {
            if (i != 0)
                queryTxt.append(", ");

            queryTxt.append("@p" + i);
        }
        queryTxt.append(")");
        query = StatementWrapper.parse(queryTxt.toString());

        // General row values
        int totalCount = 0;
        int size = values.size();
        for (int i = 0; i < size; i++)
        {
            // Binds data to column
            BindParams p = new BindParams(size);

            Expression one[] = values.get(i);
            for (int j = 0; j < one.length; j++)
            {
                // Bind j uses columns[j]. This relies on matchColumns returning exactly one
                // metadata column per insert column, in insert-list order. An unmatched name or a
                // duplicate match shifts every following type.
                SqlValue val = one[j].getValue();
                if (val.getDataType() == DataType.NULL)
                    p.add(new BindParam("@p" + j, columns[j].getType(),
                            null));
                else
                    p.add(new BindParam("@p" + j, columns[j].getType(),
                            val.getObject()));
            }

            // Queue the INSERT statement with this row's data
            if (preparedStatement == null)
            {
                preparedStatement = prepareStatement(getSession(),
                        new StatementContext(query, getBindOptions()));
            }
            batchExecutor.addBatch(
                    preparedStatement, query, p);

            // Clear statement parameters
            values.set(i, null);

            if (preBuildBatchParameters)
                p.clear();
        }

        // Release the row values
        values.clear();

        // Executes BatchManager and gets result set
        try
        {
            int[] resultArray = batchExecutor.executeBatch();
            if (resultArray != null)
            {
                // The first entry carrying an error is thrown, and the counts summed so far are
                // discarded. The finally block still closes the executor. With a null result array
                // the count stays 0.
                for (int i = 0; i < resultArray.length; i++)
                {
                    Exception ex = batchExecutor.getError(i);
                    if (ex != null)
                        throw ex;
                    else
                        totalCount += resultArray[i];
                }
            }
        } finally
        {
            batchExecutor.close();
        }

        return new ResultBuilder(connection, null)
                .affectedRows(totalCount)
                .build();
    }

    /**
     * Executes the insert by loading the values into a temp table and
     * inserting them from there into the target table.
     */
    private ExecResult executeViaTempTable() throws Exception
    {
        // Declares variants
        InsertSpec insert = (parseInfo.getParseMode() == ParseMode.INSERT)
                ? parseInfo.getInsertClause()
                : parseInfo.getUpsertClause();

        // Insert value rows
        TableReference targetTable = this.targetTable;
        ItemList<ColumnReferenceItem> insertColumns = insert.getColumns();

        // Gets target table columns
        ColumnDescriptor[] columns = null;
        ResultCache cache = connection.getResultCache();
        try
        {
            columns = this.getColumnMetas(getMetadata());
        } catch (Exception ex)
        {
            // Fall back to columns built from the insert list when allowed
            if (insertWithoutCreateTable)
            {
                try
                {
                    // Same fallback rule as in the batch manager mode: the original metadata
                    // exception wins over a failed fallback.
                    columns = this.buildColumnDefinitions(insertColumns);
                } catch (Exception e)
                {
                    // Use original exception;
                    throw ex;
                }
            } else
                throw ex;
        }

        try
        {
            // Register the matched columns for the target table in the cache, then
            // load the values into a temp table and insert them from there into the target table
            cache.defineTable(targetTable, matchColumns(insertColumns, columns));
            TempTableManager tempTableManager = connection
                    .getResultCache().getTempTableManager();
            TempTable tempTable = tempTableManager.getTempTable(targetTable,
                    false);

            // Bind values to the temp table for bulk operation
            ParameterBinder binder = new ParameterBinder(connection, tempTable);
            binder.initBinders(insertColumns, columns);
            binder.bindParameters(insertColumns, insert.getRows(), bindParams);

            // Build the insert statement from the temp table to the target table
            String insertSelectSql = buildInsertSelectSql(insertColumns, null);
            return executeWithCount(
                    StatementWrapper.parse(insertSelectSql),
                    null);
        } finally
        {
            cache.remove(targetTable);
            cache.cleanup();
        }
    }

    /**
     * Executes the insert row by row.
     */
    private ExecResult executeRowByRow() throws Exception
    {
        // Declares variants
        InsertSpec insert = parseInfo.getParseMode() == ParseMode.INSERT
                ? parseInfo.getInsertClause()
                : parseInfo.getUpsertClause();

        // Insert value rows
        ItemList<ColumnReferenceItem> insertColumns = insert.getColumns();

        // Gets target table columns
        ColumnDescriptor[] columns = null;
        try
        {
            columns = getColumnMetas(getMetadata());
            // Unlike the other modes, a failure in matchColumns is also inside the try here, so it
            // too falls back to columns built from the insert list.
            columns = matchColumns(insertColumns, columns);
        } catch (Exception ex)
        {
            // Fall back to columns built from the insert list when allowed
            if (insertWithoutCreateTable)
            {
                try
                {
                    columns = this.buildColumnDefinitions(insertColumns);
                } catch (Exception e)
                {
                    // Use original exception;
                    throw ex;
                }
            } else
                throw ex;
        }

        // Single row values (row by row) - Get statement
        ItemList<Expression[]> values = insert.getRows();

        StringBuilder queryTxt = new StringBuilder();
        ExpressionFormatter ef = ExpressionFormatter.getInstance();
        queryTxt.append(ParseModeKeywords
                .toKeyword(parseInfo.getParseMode()))
                .append(" INTO ").append(ef.formatTable(targetTable))
                .append(" (").append(ef.formatColumns(insertColumns))
                .append(") VALUES (");

        for (int i = 0; i < insertColumns.size(); i++)
        {
            if (i != 0)
                queryTxt.append(", ");

            queryTxt.append("@p" + i);
        }
        queryTxt.append(")");

        int ra = 0;
        for (int col = 0; col < values.size(); col++)
        {
            Expression[] r = values.get(col);
            BindParams p = new BindParams();

            // Binds value to column
            for (int i = 0; i < r.length; i++)
            {
                SqlValue val = r[i].getValue();
                if (val.getDataType() == DataType.NULL)
                    p.add(new BindParam("@p" + i, columns[i].getType(),
                            null));
                else
                    p.add(new BindParam("@p" + i, columns[i].getType(),
                            val.getObject()));
            }

            // Executes the INSERT statement
            ExecResult one = null;
            try
            {
                // The query text is parsed and prepared again for every row. Rows executed before
                // a failing row are not undone here.
                one = executeWithParams(StatementWrapper.parse(queryTxt.toString()), p);
                ra += one.getUpdateCount();
            } finally
            {
                // Each per-row result is closed as soon as its count is taken, including when
                // execution throws.
                if (one != null)
                    one.close();
            }
        }

        return new ResultBuilder(connection, null)
                .affectedRows(ra)
                .build();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get the matched columns for an insert column list using the target table
     * metadata information.
     *
     * @param source The source insert column list.
     * @param metadata The target table metadata.
     * @return The matched columns.
     */
    private ColumnDescriptor[] matchColumns(
            ItemList<ColumnReferenceItem> source,
            ColumnDescriptor[] metadata)
    {
        // Resolve column
        boolean flexibleSchema = connection.getBooleanOption(
                ConfigOption.FlexibleSchema, false);
        ColumnLookup lookup = new ColumnLookup();
        for (ColumnReferenceItem one : source)
        {
            // With a flexible schema, names and types come only from the insert list and the
            // metadata array is not read.
            if (flexibleSchema)
            {
                lookup.add(
                        new ColumnDescriptor(one.getName(), one.getValue().getType()));
                continue;
            }

            // Matching is case-insensitive, and every metadata column with the name is added.
            // Result order follows the insert column list. Names with no match are dropped, so the
            // result can be shorter than the list.
            for (ColumnDescriptor two : metadata)
            {
                if (StringUtil.equalsIgnoreCase(one.getName(), two.getName()))
                    lookup.add(two);
            }
        }

        return lookup.toArray();
    }

    /**
     * Builds metadata information for an insert column list.
     *
     * @param columns The insert column list.
     * @return The matching metadata based on the insert column list.
     */
    private ColumnDescriptor[] buildColumnDefinitions(
            ItemList<ColumnReferenceItem> columns) throws Exception
    {
        ColumnLookup lookup = new ColumnLookup();
        JdbcTypeNames typeNames = connection.getTypeNames();
        for (int i = 0; i < columns.size(); i++)
        {
            ColumnReferenceItem one = columns.get(i);
            // Column type comes from the SQL type of each column's value, and the label is used as
            // both column names.
            SqlValue val = one.getExpression().getValue();
            String colName = one.getDisplayName();
            lookup.add(
                    new ColumnDescriptor(colName, colName,
                            one.getName(), one.getName(),
                            val.getType(),
                            typeNames.getTypeName(val.getType())));
        }

        return lookup.toArray();
    }

    /**
     * Clears the query cache for the target table after a successful insert.
     */
    private void refreshCache() throws FunctionException
    {
        // Cache refresh failures are logged as warnings and never thrown, so a completed insert is
        // not reported as failed.
        try
        {
            QueryCache cache = connection.getResultCache()
                    .getQueryCache(false);
            if (cache != null)
            {
                // Clear the query cache
                String tableName = StringUtil
                        .normalizeName(targetTable.getName());
                // Entries are invalidated by the normalized table name only, without catalog or
                // schema.
                cache.invalidate(tableName);
            }
        } catch (Exception ex)
        {
            // Not a big deal, log a notice
            connection.log(4,
                    ErrorMessage.GENERAL_WARNING,
                    MessageFormatter.format("Cache failed: {0}",
                            new Object[]
                            {
                                StringUtil.getMessage(ex)
                            }));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Validate the written columns against columns constrains provided by
     * "ValidateInsertColumns" option
     *
     * @param values The VALUES clause whose columns are checked.
     * @param tableColumns The target table columns.
     * @param allConstrains The checks to apply.
     */
    protected static void validateColumnFlags(ValuesStatement values,
            ColumnDescriptor[] tableColumns, String[] allConstrains)
            throws Exception
    {
        // A missing VALUES clause or missing table columns skips all validation.
        if (values == null || tableColumns == null)
            return;

        // Constraint names are matched case-insensitively, and unknown names are ignored.
        boolean readonly = StringUtil.indexOfIgnoreCase(allConstrains,
                "ReadOnly") > -1;
        boolean nullable = StringUtil.indexOfIgnoreCase(allConstrains,
                "Nullable") > -1;
        boolean exist = StringUtil.indexOfIgnoreCase(allConstrains,
                "NotExists") > -1;

        ItemList<ColumnReferenceItem> target = values.getColumns();
        for (ColumnReferenceItem one : target)
        {
            boolean found = false;
            for (ColumnDescriptor iter : tableColumns)
            {
                if (StringUtil.equalsIgnoreCase(one.getName(), iter.getName()))
                {
                    found = true;

                    // Validate read-only
                    if (readonly && iter.isReadOnly())
                        throw ErrorFactory.createFormatted(ErrorCategory.STMT,
                                "Column [{0}] could not be inserted. This column is read-only.",
                                new Object[]
                                {
                                    one.getName()
                                });

                    // Validate nullable
                    if ((nullable && !iter.isNullable()) 
                            && (one.getExpression() != null && one.getExpression().isLiteral()
                                    && one.getExpression().getValue() == SqlValue.getNull()))
                        throw ErrorFactory.createFormatted(ErrorCategory.STMT,
                                "Column [{0}] could not be inserted. This column can`t be null.",
                                new Object[]
                                {
                                    one.getName()
                                });
                }
            }

            // Validate not exist
            if (exist && !found)
                throw ErrorFactory.createFormatted(ErrorCategory.STMT,
                        "Column [{0}] could not be inserted. This column doesn't exist.",
                        new Object[]
                        {
                            one.getName()
                        });

        }
    }

    /**
     * Returns true when the column need to be populated during inserting
     */
    protected static boolean isWritableColumn(ColumnDescriptor column)
    {
        return !column.isAutoGenerated() && !column.isReadOnly();
    }

    /**
     * Fills the insert column list of the given VALUES clause.
     *
     * @param values The VALUES clause to fill.
     * @return False when the first row has no values.
     */
    protected boolean populateImplicitColumns(ValuesStatement values)
            throws Exception
    {
        return populateInsertColumns(values, getMetadata(), targetTable, null);
    }

    /**
     * Fills the insert column list from the names of the bound parameters or,
     * without named parameters, from the writable columns of the target table.
     *
     * @param values The VALUES clause to fill.
     * @param metadata Metadata source for the target table columns.
     * @param targetTable The target table.
     * @param queryParams The bound parameters, may be null.
     * @return False when the first row has no values.
     */
    public static boolean populateInsertColumns(ValuesStatement values,
            MetadataSource metadata, TableReference targetTable,
            BindParams queryParams) throws Exception
    {
        boolean ret = true;

        ItemList<Expression[]> all = values.getRows();
        boolean singleValue = true;
        // Every row must have the same length as the first. Only the first row's length drives the
        // column filling below.
        if (all.size() > 1)
        {
            singleValue = false;

            // check the row size
            int size = all.get(0).length;

            // check the same row
            for (int row = 0; row < all.size(); row++)
            {
                Expression[] rowData = all.get(row);
                if (rowData.length != size)
                    throw ErrorFactory.create(ErrorCategory.STMT,
                            "The number of columns for each row in a table value constructor must be the same.");
            }
        }

        Expression[] row = all.get(0);

        // build insert columns if there are any values from subquery or parameter
        if (row.length > 0)
        {
            ItemList<ColumnReferenceItem> columns = values.getColumns();
            Expression[] rowExprs = values.getRows().get(0);
            int colIndex = 0;
            ColumnDescriptor[] columnMetas = null;
            // for insert for table directly without column list i.e. insert into table values(1,'first')
            boolean hasParameter = false;
            int paramIndex = 0;
            // Whether columns come from parameter names is decided by the first parameter alone.
            // If it has a name, every column name is taken from the parameters.
            if (queryParams != null && queryParams.size() > 0)
            {
                BindParam bp = queryParams.get(0);
                hasParameter = bp.getName() != null;
            }

            for (int i = 0; i < rowExprs.length; i++)
            {
                String colname = null;
                if (hasParameter)
                {
                    // resolve from binding parameters
                    while (paramIndex < queryParams.size())
                    {
                        BindParam bp  = queryParams.get(paramIndex++);
                        int direction = bp.getDirection();
                        // Only parameters with direction 0 or 2 supply a column name. Others are
                        // skipped and still consume their position.
                        if (direction == 0
                                || direction == 2)
                        {
                            colname = bp.getName();
                            break;
                        }
                    }
                } else
                {
                    if (columnMetas == null)
                        columnMetas = metadata
                                .getColumns(targetTable.getCatalog(),
                                        targetTable.getSchema(), targetTable.getName());
                    while (colIndex < columnMetas.length)
                    {
                        ColumnDescriptor one = columnMetas[colIndex++];
                        if (isWritableColumn(one))
                        {
                            colname = one.getName();
                            break;
                        }
                    }
                }

                // Running out of names stops the loop early. The count check below then reports
                // the mismatch. Example: three values and two writable columns give an error.
                if (colname == null)
                {
                    break;
                }

                // A single-row insert stores each value expression with its column. A multi-row
                // insert stores only the name, because the values stay in the rows.
                if (singleValue)
                {
                    columns.add(new ColumnExpression(colname, rowExprs[i]));
                } else
                {
                    columns.add(new ColumnExpression(colname));
                }
            }

            // The check counts every entry in the column list, including any that were already
            // present before this call.
            if (rowExprs.length != columns.size())
                throw ErrorFactory.create(ErrorCategory.STMT,
                        "Column name or number of supplied values does not match table definition.");
        } else
        {
            ret = false;
        }

        return ret;
    }
}
