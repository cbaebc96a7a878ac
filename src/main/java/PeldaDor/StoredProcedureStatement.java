package PeldaDor;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class StoredProcedureStatement extends BaseStatement
{
    /**
     * Calls to a procedure whose unqualified name equals one of these entries are run through
     * executeLicenseProcedure instead of the statement runner.
     */
    private static final String[] licenseProcedureNames = new String[] {
            "sys_installtriallicense",
            "sys_activatelicense"
    };
    
    /**
     * All of the parameters to the stored procedure.
     */
    protected ParameterList allColumns;

    /**
     * All input parameters, a subset of 'allColumns'.
     */
    protected ParameterList inputColumns;

    /**
     * Input parameters that have a matching value in the call.
     */
    protected ParameterList paramColumns;
    protected List<BoundValue> boundParams;
    
    
    /**
     * Normalized name of the stored procedure.
     */
    private TableReference procedureName;
    
    /**
     * Filled in lazily by licenseProcedureFlag and never recomputed afterwards.
     */
    private int licenseStatus = -1;         // -1 unknown;  0 yes;  1 no;

    /**
     * Set by ensureMetadataChecked inside a finally block, so it becomes true even if the option
     * lookup throws.
     */
    private boolean metadataChecked;

        /**
     * Set to true if a wildcard column (i.e. *)
     * is present in the SP's schema.
     */
    protected boolean hasWildcard;

    /**
     * When true, loadProcedureMetadata skips the catalog lookup of procedure columns.
     */
    private boolean ignoreMetadata = false;

    public StoredProcedureStatement()
    {
        this.metadataChecked = false;
    }

    public void setIgnoreMetadata(boolean ignore)
    {
        ignoreMetadata = ignore;
    }

    public boolean getIgnoreMetadata()
    {
        return ignoreMetadata;
    }
    
    /**
     * Returns a list of all parameters that the stored procedure accepts,
     * not including any wildcard column.
     */
    public ParameterList getAllColumns() throws Exception
    {
        // One call to loadProcedureMetadata fills all four parameter lists in each branch that
        // reaches the end.
        if (this.allColumns == null) loadProcedureMetadata();
        return this.allColumns;
    }

    /**
     * Returns a list of the input parameters of the stored procedure.
     * Excludes any wildcard column.
     */
    public ParameterList getInputColumns() throws Exception
    {
        if (this.inputColumns == null) loadProcedureMetadata();
        return this.inputColumns;
    }

    public ParameterList getParamColumns() throws Exception
    {
        if (this.paramColumns == null) loadProcedureMetadata();
        return this.paramColumns;
    }

    public List<BoundValue> getBoundParams() throws Exception
    {
        if (this.boundParams == null) loadProcedureMetadata();
        return this.boundParams;
    }

    /**
     * Indicates whether a wildcard is present in the stored procedure's parameters schema.
     */
    public boolean hasWildcardColumn()
    {
        return this.hasWildcard;
    }

    /**
     * Executes this stored procedure.
     */
    @Override
    public ExecResult execute() throws Exception
    {
        ExecResult result;
        ProcedureDef script;
        
        // Binding runs before the license check so that executeLicenseProcedure keys its values by
        // the resolved parameter names.
        bindParameterValues();

        // Special handling to intercept license procedure calls.
        if (0 == licenseProcedureFlag()) result = executeLicenseProcedure();
        else if ((script = findUserScript()) != null)
            result = executeScript(script);
        else
        {
            Session runner = getSession();
            // An existing context is reused only when a prepared state also exists; otherwise a
            // new one is created, and a StatementState gets a back reference to this statement.
            if (preparedStatement == null || this.cachedPlan == null)
            {
                preparedStatement = prepareStatement(runner, new StatementContext(parseInfo, getFlags(), null, null));

                if (preparedStatement instanceof StatementState)
                {
                    ((StatementState)preparedStatement).setOwner(this);
                }
            }
            Hashtable opts = preparedStatement.getContext().getOptions();
            // Ensures the options table is non-null before the procedure name and metadata are put
            // into it.
            preparedStatement.getContext().setOptions(opts == null ? new Hashtable() : opts);
            preparedStatement.getContext().getOptions().put("SpName", getProcedureName());
            preparedStatement.getContext().getOptions().put("DataMetadata", getMetadata());
            result = runner.execute(preparedStatement, bindParams, getFlags());
            // The runner returning null is reported as the procedure not being found.
            if (result == null)
            {
                throw ErrorFactory.create(ErrorCategory.STMT,
                        "The \"{0}\" Stored Procedure is not found.",
                        new Object[] {parseInfo.getName()});
            }
        }

        // Reset the cache after a CREATE SCHEMA procedure has been called.
        if (isCreateSchemaProcedure())
        {
            // A cache reset failure is only logged, so the procedure result is still returned.
            try
            {
                resetCache();
            }
            catch (Exception ex)
            {
                connection.log(3, ErrorMessage.CACHE,
                        "Resetting cache in CREATE SCHEMA procedure is failed. Error: "
                        + StringUtil.getErrorMessage(ex));
            }
        }
        
        return result;
    }

    
    /**
     * Prepares this statement for execution.
     */
    @Override
    public void validate() throws Exception
    {
        super.validate();
        if (checkAccess) checkOperation(32, "EXECUTE");
    }

    /** 
     * Rebuilds an SP or EXEC request into a CALL statement when the RebuildSPIntoCall or
     * RebuildExecIntoCall option is set.
     */
    @Override
    public void rebuildToCall() throws Exception
    {
        // In pass-through mode the statement is left exactly as received, and parameter names are
        // not rewritten.
        // A user's script takes the call's values as they are written.
        if (isQueryPassThrough() || findUserScript() != null) return;

        CallStatement callStatement = null;
        // Both options default to false, and at most one rebuild applies: SP requests use the
        // bound parameters, EXEC requests use the EXEC parameter list.
        if (connection.getBooleanOption(ConfigOption.RebuildSPIntoCall, false) && parseInfo.getParseMode() == ParseMode.SP)
        {
            callStatement = buildCallFromParams(connection.getDialect(), getProcedureName(), getAllColumns(), bindParams);
        }
        else if (connection.getBooleanOption(ConfigOption.RebuildExecIntoCall, false) && parseInfo.getParseMode() == ParseMode.EXEC)
        {
            callStatement = buildCallFromExecParams(connection.getDialect(), getProcedureName(), getAllColumns(), parseInfo.getExecParams());
        }

        if (callStatement != null)
        {
            parseInfo = new StatementWrapper(parseInfo.getName(), callStatement, ParseMode.CALL);
            // The live request must point at the new CALL wrapper, or execution would still run
            // the old statement.
            if (preparedStatement != null) preparedStatement.getContext().setQuery(parseInfo);
        }
        
        // Update the parameter names for any bound values, in case their name didn't match.
        ensureMetadataChecked();
        // Position p in boundParams is also the position of the matching entry in paramColumns,
        // because loadProcedureMetadata appends to both lists together.
        if (parseInfo.getStatement() instanceof CallStatement && parseInfo.getParseMode() != ParseMode.EXEC)
        {
            ParameterList params = getParamColumns();
            List boundParams = getBoundParams();
            ItemList exprs = parseInfo.getStatement().getParameters();
            for (int i = 0; i < exprs.size(); ++i)
            {
                BoundValue paramVal = (BoundValue)exprs.get(i);
                int p = boundParams.indexOf(paramVal);
                if (p > -1)
                {
                    String name = params.getName(p);
                    // Names are normalized to a single leading "@", so "id" becomes "@id" and
                    // "@id" stays as it is.
                    if (name.startsWith("@")) exprs.set(i, paramVal.withName(name));
                    else exprs.set(i, paramVal.withName("@" + name));
                }
            }
        }
    }

    @Override
    public int getResultKind()
    {
        // License procedures always report kind 0 instead of the base result kind.
        if (0 == licenseProcedureFlag()) return 0;
        return super.getResultKind();
    }

    /**
     * Marks the metadata as checked; does nothing after the first call.
     */
    protected void ensureMetadataChecked() throws Exception
    {
        if (this.metadataChecked) return;
        try
        {
            if (!isQueryPassThrough()) return;
        }
        finally
        {
            this.metadataChecked = true;
        }
    }
    
    protected TableReference getProcedureName()
    {
        // Cached after the first call, so later changes to parseInfo, such as rebuildToCall,
        // do not change the name.
        if (this.procedureName != null) return this.procedureName;

        TableReference name;
        // With call info, the name comes from the parsed statement; otherwise it is parsed from
        // the raw name string.
        if (parseInfo.getCallInfo() != null)
            name = parseInfo.getStatement().getQualifiedTable();
        else
        {
            String spName = parseInfo.getName();
            try
            {
                if (connection.isEnabled(ConfigOption.UseStoredProcedureIdentifiers))
                    name = SqlParser.parseQualifiedName(new TokenReader(spName), null);
                else
                {
                    TableReference parsed = SqlParser.parseQualifiedName(new TokenReader(spName), null);
                    name = TableReference.builder(parsed.getCatalog(), parsed.getSchema(), parsed.getName()).build();
                }
            }
            catch (Exception x)
            {
                // Fall back to the unparsed procedure name.
                name = TableReference.builder(spName).build();
            }
        }
        this.procedureName = name;
        return this.procedureName;
    }

    /**
     * Looks up the target ProcedureParameter for each of the bound {@link BindParam} values,
     * then stores the found names in the BindParam value.
     * <p>Throws an exception if a bound value is missing.</p>
     */
    protected void bindParameterValues() throws Exception
    {
        // Pass-through mode neither resolves names nor calls bindParameters.
        if (isQueryPassThrough()) return;
        Statement call = parseInfo.getStatement();
        if (this.bindParams != null)
        {
            for (int i = 0; i < bindParams.size(); i++)
            {
                BindParam parm = bindParams.get(i);
                // A null entry fails the whole call, and the error reports its index.
                if (parm == null) throw ErrorFactory.create(ErrorCategory.STMT, "Unable to bind the parameter: {0}.", i);

                final String parmName = parm.getName();
                ProcedureParameter param;
                // Names starting with "?" are matched against paramColumns with offset 1; other
                // names are matched against the bound values, and only when a statement exists.
                if (parmName != null && parmName.startsWith("?"))
                    param = findOutputParameter(parmName, 1);
                else if (call != null)
                    param = findBoundParameter(parmName, 0);
                else
                    param = null;

                // A parameter with no match keeps the name it was given.
                if (param != null)
                {
                    parm.setName(param.getName());
                }
            }

            if (parseInfo.getStatement() != null) {
                StatementBinder.bindParameters(parseInfo, bindParams, connection.getParameterOptions());
            }
        }
    }

    /**
     * Returns the first entry of allColumns whose name matches, or null when none does.
     */
    protected ProcedureParameter findParameterByName(String parmName, int nameOffset)
    throws Exception
    {
        ParameterList pl = getAllColumns();
        for (int i = 0; i < pl.getCount(); ++i)
        {
            ProcedureParameter param = pl.getParameter(i);
            if (StringUtil.regionMatches(param.getName(), 0, parmName, nameOffset)) return param;
        }
        return null;
    }

    /**
     * Returns the paramColumns entry at the same index as the matching bound value. The index
     * check covers a paramColumns list that is shorter than the bound values.
     */
    protected ProcedureParameter findBoundParameter(String parmName, int nameOffset)
    throws Exception
    {
        List boundParams = getBoundParams();
        for (int i = 0; i < boundParams.size(); ++i)
        {
            if (StringUtil.regionMatches(((BoundValue)boundParams.get(i)).getParameterName(), 1, parmName, nameOffset))
            {
                ParameterList paramCols = getParamColumns();
                if (i < paramCols.getCount())
                    return paramCols.getParameter(i);
            }
        }
        return null;
    }

    protected ProcedureParameter findOutputParameter(String parmName, int nameOffset)
    throws Exception
    {
        ParameterList pl = getParamColumns();
        for (int i = 0; i < pl.getCount(); ++i)
        {
            ProcedureParameter param = pl.getParameter(i);
            if (StringUtil.regionMatches(param.getName(), 0, parmName, nameOffset)) return param;
        }
        return null;
    }
    
    private boolean isCreateSchemaProcedure() throws Exception
    {
        // Returns false when the setting is absent. Configured names may end in ".rsb", which is
        // stripped before the comparison.
        String[] schemaProcedures = (String[])GlobalSettings.get(ConfigOption.CreateSchemaProcedures);
        if (schemaProcedures != null)
        {
            TableReference procName = getProcedureName();
            if (procName != null && procName.getName() != null)
            {
                for (int i = 0; i < schemaProcedures.length; i++)
                {
                    if (StringUtil.areEqual(procName.getName(),
                            stripRsbSuffix(schemaProcedures[i])))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Returns 0 when the procedure is one of the license procedures, otherwise 1.
    private int licenseProcedureFlag()
    {
        if (-1 == licenseStatus)
        {
            // Set to "no" before the search, so a null name leaves the status at 1.
            licenseStatus = 1;
            TableReference name = getProcedureName();
            if (name != null)
            {
                for (String proc :  licenseProcedureNames)
                {
                    if (StringUtil.areEqual(proc, name.getName())) licenseStatus = 0;
                }
            }
        }
        return licenseStatus;
    }
    
    private ExecResult executeLicenseProcedure() throws Exception
    {
        TableReference name = getProcedureName();
        CatalogReader reader = new CatalogReader(connection, null);
        // The lookup uses the unqualified name with ".rsb" appended.
        ProcedureDef procedureDef = reader.findProcedure(name.getName()+".rsb", 2);
        if (procedureDef == null)
        {
            throw ErrorFactory.create(ErrorCategory.STMT,
                    "The procedure '{0}' does not exist.",
                    new Object[] {name.getName()});
        }
        Hashtable boundParams = new Hashtable();
        if (this.bindParams != null)
        {
            for (int i = 0, cnt = bindParams.size(); i < cnt; i++)
            {
                BindParam parm = bindParams.get(i);
                // Keys are lowercased parameter names.
                boundParams.put(parm.getName().toLowerCase(), parm.getValue());
            }
        }
        ExecutionContext execContext = new ExecutionContext();
        reader.run(reader.createContext(ProcedureCallFactory.create(name.getName(), boundParams), execContext), procedureDef);
        ResultBuilder resultBuilder = new ResultBuilder(connection, null);
        // The caller always gets an empty result with no columns and no rows, whatever the
        // procedure produced.
        return resultBuilder.build(new ColumnDescriptor[0], new Vector<Vector>()).getResult();
    }

    /**
     * The user's procedure script of this name (name.rsb in the Location folder), or null.
     */
    private ProcedureDef findUserScript()
    {
        return new CatalogReader(connection, null).findProcedure(getProcedureName().getName() + ".rsb", 1);
    }

    /**
     * Runs a user's procedure script with the call's values as its input, named ones by their
     * name and the others by their position from 1; the rows it pushes are the result.
     */
    private ExecResult executeScript(ProcedureDef script) throws Exception
    {
        Hashtable<String, Object> values = new Hashtable<String, Object>();
        ItemList params = parseInfo.getStatement().getParameters();
        for (int i = 0, next = 0; params != null && i < params.size(); i++)
        {
            Object param = params.get(i);
            String name = param instanceof ColumnExpression ? ((ColumnExpression)param).getName() : null;
            if (param instanceof ColumnExpression) param = ((ColumnExpression)param).getExpression();
            String value = param instanceof BoundValue ? ((BoundValue)param).getValue().toText(null) : null;
            // A parameter marker takes the next bound value.
            if (param instanceof BoundValue && ((BoundValue)param).isParameter() && bindParams != null && next < bindParams.size())
            {
                BindParam bound = bindParams.get(next++);
                value = bound.getValue() == null ? null : String.valueOf(bound.getValue());
                // A value bound by name is the script's input of that name.
                if (StringUtil.isNullOrEmpty(name)) name = bound.getName();
            }
            if (StringUtil.isNullOrEmpty(name)) name = String.valueOf(i + 1);
            if (value != null) values.put((name.startsWith("@") ? name.substring(1) : name).toLowerCase(), value);
        }
        CatalogReader reader = new CatalogReader(connection, null);
        Vector<EventData> rows = reader.run(reader.createContext(ProcedureCallFactory.create(getProcedureName().getName(), values), new ExecutionContext()), script);
        Vector<String> names = new Vector<String>();
        for (EventData row : rows)
            for (String column : row.getColumns(null, false))
                if (!names.contains(column)) names.add(column);
        ColumnDescriptor[] columns = new ColumnDescriptor[names.size()];
        for (int i = 0; i < columns.length; i++) columns[i] = new ColumnDescriptor(names.get(i), java.sql.Types.VARCHAR);
        Vector<Vector> data = new Vector<Vector>();
        for (EventData row : rows)
        {
            Vector<String> line = new Vector<String>();
            for (String column : names) line.add(row.get(column));
            data.add(line);
        }
        return new ResultBuilder(connection, null).build(columns, data).getResult();
    }

    /**
     * Fills allColumns, inputColumns, paramColumns and boundParams, and returns at once when
     * allColumns is already set.
     */
    protected void loadProcedureMetadata() throws Exception
    {
        // if the metadata have already been loaded, just return
        ensureMetadataChecked(); 
        if (this.allColumns  != null)
            return;

        // Only paramColumns carries data here, built from the parameter descriptors. The other
        // three lists are set empty but non-null, so the getters do not trigger another load.
        if (isQueryPassThrough())
        {
            this.paramColumns = new ParameterList();
            int ordinal = 1;
            if (getParameterInfo() != null)
            {
    	        for (ParamDescriptor pd : getParameterInfo().getDescriptors()) {
    	            // Ordinals start at 1, so three descriptors get ordinals 1, 2 and 3.
    	            final ProcedureParameter procedureParam = new ProcedureParameter(
    	            		ordinal++,
    	            		pd.name,
    	            		"",
    	            		"",
    	            		"",
    	            		pd.name,
    	                    pd.nodeTag,
    	                    pd.jdbcType,
    	                    pd.configuredType,
    	                    pd.columnSize,
    	                    pd.scale,
    	                    pd.nullable,
    	                    false,
    	                    null, null, null);
    	            this.paramColumns.add(procedureParam);
    	        }
            }
            
            // Pass-through mode does not look up metadata; initialize to empty objects so they're not null.
            this.allColumns = new ParameterList();
            this.inputColumns = new ParameterList();
            this.boundParams = new ArrayList<BoundValue>();
            
        } else {
	        try
	        {
	            // Get the schema for the specified SP.
	            final TableReference qualProcName = getProcedureName();
	            final String catalog = qualProcName.getCatalog();
	            final String schema = qualProcName.getSchema();
	            final String procName = qualProcName.getName();
	            if (!ignoreMetadata)
	            {
    	            this.allColumns = new ParameterList(getMetadata().getProcedureColumns(catalog, schema, procName));
    	            // Keep only the parameter set that matches the call.
    	            this.allColumns = filterParamColumns(this.allColumns);
    	            this.inputColumns = new ParameterList();
    	            if (this.allColumns != null)
    	            {
        	            for (ProcedureParameter param : this.allColumns.getParameters())
        	            {
        	                // A "*" IN parameter only sets hasWildcard and is removed from
        	                // allColumns. IN, OUT and INOUT are the same set that isInputParameter
        	                // accepts.
        	                if ("*".equals(param.getName()) && param.getType() == DatabaseMetaData.procedureColumnIn)
        	                {
        	                    this.hasWildcard = true;
        	                    this.allColumns.remove(param);
        	                }
        	                else if (param.getType() == DatabaseMetaData.procedureColumnIn ||
        	                		param.getType() == DatabaseMetaData.procedureColumnOut ||
        	                		param.getType() == DatabaseMetaData.procedureColumnInOut)
        	                    this.inputColumns.add(param);
        	            }
    	            }
	            }
	            else
	            {
	                // Without the lookup the procedure has no known parameters.
	                this.allColumns = new ParameterList();
	                this.inputColumns = new ParameterList();
	            }
	        }
	        catch (Exception x)
	        {
	            // Every failure during the lookup is rethrown in the STMT category.
	            throw ErrorFactory.wrap(x, ErrorCategory.STMT);
	        }
	        
	        // Call values are paired by position with input columns. Only values that are
	        // parameter markers are recorded, and each is added to both lists so they stay
	        // index-aligned. For example, inputs (a, b, c) with a call of (5, ?) give paramColumns
	        // [b] and boundParams [?]. c may be omitted only if it is not required or has a
	        // "default" attribute. Call values beyond the input count are ignored.
	        if (parseInfo != null && parseInfo.getStatement() != null && parseInfo.getParseMode() != ParseMode.EXEC)
	        {
	            int i;
	            int inputCount = this.inputColumns.getCount();
	            ItemList callParams = parseInfo.getStatement().getParameters();
	            this.paramColumns = new ParameterList();
	            this.boundParams = new ArrayList<BoundValue>(inputCount);
	            boolean valuesBound = true;
	
	            if (valuesBound)
	            {
	                for (i = 0; i < inputCount; ++i)
	                {
	                    if (i < callParams.size())
	                    {
	                        BoundValue parmVal = (BoundValue)callParams.get(i);
	                        if (parmVal != null && parmVal.isParameter())
	                        {
	                            ProcedureParameter param = this.inputColumns.getParameter(i);
	                            this.paramColumns.add(param);
	                            this.boundParams.add(parmVal);
	                        }
	                    }
	                    else
	                    {
	                        ProcedureParameter param = this.inputColumns.getParameter(i);
	                        if (param.isRequired() && param.getAttribute("default") == null)
	                        {
	                            throw ErrorFactory.create(ErrorCategory.STMT,
	                                    "The number of parameters specified does not match the number of required parameters to execute this procedure.");
	                        }
	                    }
	                }
	            }
	        }
	        else
	        {
	            // paramColumns shares the inputColumns object, and boundParams is empty, so
	            // findBoundParameter never matches in this case.
	            this.paramColumns = this.inputColumns;
	            this.boundParams = new ArrayList<BoundValue>();
	        }
        }
    }

    /**
     * Indicates whether the query pass through is in effect.
     * Two configurable options are checked:
     * 1) AllowQueryPassthroughForSP, which determines whether the particular feature is in effect
     * 2) QueryPassthrough, which determines whether query pass through is requested
     *
     * @return Whether the query pass through feature is in effect.
     */
    private boolean isQueryPassThrough()
    {
        // Both options default to false, and both must be true.
        return (connection.getBooleanOption(ConfigOption.AllowQueryPassThroughForSP, false) && connection.getBooleanProperty("QueryPassthrough", false));
    }
    
    /**
     * Splits the parameters into groups of consecutive entries with the same procedure name.
     * When more than one group is found, the group whose size matches the number of
     * parameters in the call is used.
     *
     * @param allParams All parameters returned for the procedure.
     * @return Adjusted schema, or the same schema if no remapping was needed.
     */
    private ParameterList filterParamColumns(ParameterList allParams) throws Exception
    {
        // Each change in procedure name starts a new group, and return-value entries (types 0, 5
        // and 3) are left out of the group. For example, rows p:[ret, a, b] and q:[ret, a] give
        // groups of size 2 and 1, so a call with one parameter selects q. With a single group, the
        // list is returned unchanged, return values included.
        List allParmDescrs = allParams.toList();
        List<List<ProcedureParameter>> groups =
                new ArrayList<List<ProcedureParameter>>();
        List<ProcedureParameter> group = null;
        String prevProcedureName = null;
        int i;
        for (i = 0; i < allParmDescrs.size(); ++i)
        {
            ProcedureParameter parm = (ProcedureParameter)allParmDescrs.get(i);
            boolean isReturnValue = parm.getType() == DatabaseMetaData.procedureColumnUnknown ||
                    parm.getType() == DatabaseMetaData.procedureColumnReturn ||
                    parm.getType() == DatabaseMetaData.procedureColumnResult;
            if (i > 0 && StringUtil.areEqual(prevProcedureName, parm.getProcedureName()))
            {
                if (!isReturnValue) group.add(parm);
            }
            else
            {
                prevProcedureName = parm.getProcedureName();
                group = new ArrayList<ProcedureParameter>(allParmDescrs.size());
                if (!isReturnValue) group.add(parm);
                groups.add(group);
            }
        }
        if (groups.size() <= 1) return allParams;

        // The first group whose size equals the call's parameter count wins, and no match is an
        // error.
        ItemList execParams = parseInfo.getStatement().getParameters();
        for (i = 0; i < groups.size(); ++i)
        {
            List theList = groups.get(i);
            if (execParams.size() == theList.size())
                return new ParameterList((ProcedureParameter[])theList.toArray(new ProcedureParameter[theList.size()]));
        }
        throw ErrorFactory.create(ErrorCategory.STMT,
                "The number of parameters specified does not match the number of required parameters to execute this procedure.");
    }

    private static String stripRsbSuffix(String procName)
    {
        // "x.rsb" becomes "x"; 4 is the length of ".rsb".
        if (StringUtil.endsWith(procName, ".rsb", true))
            return procName.substring(0, procName.length() - 4);
        return procName;
    }


    /**
     * Construct an equivalent CallStatement using the name and the bound parameters
     * of a stored procedure request.
     *
     * @param context Parsing context.
     * @param procName  Named parsed from the SP statement.
     * @param sproc     Stored procedure parameter metadata.
     * @param params    Bound parameters of the request.
     *
     * @return CallStatement
     * @throws Exception
     */
    public static CallStatement buildCallFromParams(ConnectionContext context, TableReference procName, ParameterList sproc, BindParams params)
        throws Exception
    {
        // The map holds a parameter reference carrying the original name, not the bound value.
        // Null entries are skipped. Names that differ only in case collapse into one key, and the
        // last one wins.
        HashMap<String, BoundValue> bindValues = new HashMap<String, BoundValue>();
        for (BindParam param: params)
        {
            if (param == null) continue;
            final String name = param.getName();
            bindValues.put(name.toLowerCase(), new BoundValue(name));
        }
        return buildCallFromMap(context, procName, sproc, bindValues);
    }

    /**
     * Construct an equivalent CallStatement using the name and parameter set that was used in an
     * EXECUTE or EXEC statement.
     *
     * @param context Parsing context.
     * @param procName  Name of the SP statement.
     * @param sproc     Stored procedure parameter metadata.
     * @param execParams Parameters from the EXEC query.
     *
     * @return CallStatement
     * @throws Exception
     */
    public static CallStatement buildCallFromExecParams(ConnectionContext context, TableReference procName, ParameterList sproc,
                                                        ExecParams execParams)
        throws Exception
    {
        ItemList parms = execParams.getParameters();

        // Are we using named parameters, or positional parameters?
        final boolean usingPositionalParams =
                parms.size() == 0 ||
                StringUtil.isNullOrEmpty(((ColumnExpression)parms.get(0)).getName());
        if (usingPositionalParams)
        {
            return buildCallFromPositional(context, procName, sproc, parms);
        }

        HashMap<String, BoundValue> paramMap = new HashMap<String, BoundValue>();
        for (ColumnReferenceItem parm: (ItemList<ColumnReferenceItem>)parms)
        {
            if (StringUtil.isNullOrEmpty(parm.getName())) // not named?
            {
                throw ErrorFactory.create(ErrorCategory.STMT, "Error converting EXEC query to CALL syntax: {0}",
                        new Object[] {"Cannot mix named and positional EXEC parameters"});
            }
            String parmName = parm.getName().toLowerCase();
            // Keys are lowercased with one leading "@" removed, so "@Id" becomes "id".
            if (parmName.startsWith("@")) parmName = parmName.substring(1);
            paramMap.put(parmName, (BoundValue)parm.getExpression());
        }
        return buildCallFromMap(context, procName, sproc, paramMap);
    }

    /**
     * Produces one value per input parameter, in metadata order. A name missing from the map
     * becomes NULL, and map entries that match no input parameter are dropped.
     */
    private static CallStatement buildCallFromMap(ConnectionContext context, TableReference procName,
                                                  ParameterList sproc, HashMap<String, BoundValue> paramMap)
        throws Exception
    {
        CallStatement call = new CallStatement(context);
        call.setQualifiedName(procName);
        call.setProcedureName(procName.getName());
        ItemList params = new ItemList<>();

        // Convert the Input parameters to positional.
        ProcedureParameter sprocParam;
        for (int i = 0; i < sproc.getCount(); ++i)
        {
            sprocParam = sproc.getParameter(i);
            if (!isInputParameter(sprocParam)) continue;
            final String parmName = sproc.getName(i).toLowerCase();

            if (paramMap.containsKey(parmName)) params.add(paramMap.get(parmName));
            else params.add(new BoundValue(SqlValue.getNull()));
        }
        call.setParameters(params);
        return call;
    }

    /**
     * Values are truncated or padded to the number of input parameters. With 3 inputs, EXEC (v1)
     * gives [v1, NULL, NULL] and EXEC (v1..v5) gives [v1, v2, v3]. A named value is rejected only
     * within that range.
     */
    private static CallStatement buildCallFromPositional(ConnectionContext context, TableReference procName, ParameterList sproc, ItemList<ColumnReferenceItem> parms)
        throws Exception
    {
        CallStatement call = new CallStatement(context);
        call.setQualifiedName(procName);
        call.setProcedureName(procName.getName());
        int inputParms = 0;

        // Count the number of input parms
        for (int i = 0; i < sproc.getCount(); ++i)
        {
            if (isInputParameter(sproc.getParameter(i))) ++inputParms;
        }
        ItemList values = new ItemList<>();
        for (ColumnReferenceItem parm: parms)
        {
            if (inputParms == 0) break;
            --inputParms;
            if (StringUtil.isNullOrEmpty(parm.getName())) // not named?
            {
                values.add((BoundValue)parm.getExpression());
            }
            else
            {
                throw ErrorFactory.create(ErrorCategory.STMT, "Error converting EXEC query to CALL syntax: {0}",
                        new Object[] {"Cannot mix named and positional EXEC parameters"});
            }
        }
        while (inputParms > 0)
        {
            values.add(new BoundValue(SqlValue.getNull()));
            --inputParms;
        }

        call.setParameters(values);
        return call;
    }

    private static boolean isInputParameter(ProcedureParameter sprocParam)
    {
        return (sprocParam.getType() == DatabaseMetaData.procedureColumnIn
               || sprocParam.getType() == DatabaseMetaData.procedureColumnOut
               || sprocParam.getType() == DatabaseMetaData.procedureColumnInOut);
    }
}
