package PeldaDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>
 * Query Slicer that joins the slices of a select on the primary key columns of its sources.
 * </p>
 */
abstract class QuerySlicer extends RewriterBase {

    /** session */
    private DriverConnectionBase session;

    /**
     * Create a new <code>QuerySlicer</code> instance.
     *
     * @param query source query
     * @param session the connection for catalog access
     */
    public QuerySlicer(RewriteContext query, DriverConnectionBase session) {
        super(query);

        this.session = session;
    }

    /**
     * Creates a new alias for use in dynamically generated slicing queries...
     *
     * @param index index increment
     * @return 'safe' alias
     */
    protected String aliasFor(int index) {
        // A unique name followed by the slice index. For example, index 3 gives the generated name
        // with "3" appended.
        return generateName("VST_") + index;
    }

    /**
     * Add primary key columns to the set of expressions that will detect overlapping slices.
     *
     * @param source source query
     * @param columns current columns
     */
    private void addPrimaryKeyColumns(TableReference source, ItemList<ColumnReferenceItem> columns) throws Exception {
        // Only table sources add keys, and then every primary key column is added. Joined and
        // chained sources are walked recursively, so a subquery adds nothing itself but its joins
        // still do.
        if (source.isSimple()) {
            ColumnDescriptor[] catColumns = session.getColumns(source.getCatalog(), source.getSchema(), source.getName());
            boolean found = false;

            for (ColumnDescriptor c : catColumns) {
                if (c.isKey()) {
                    columns.add(new ColumnExpression(source, c.getName()));

                    found = true;
                }
            }

            // Slices are matched row to row on these keys, so a table without a primary key stops
            // slicing with an error.
            if (!found) {
                throw ErrorFactory.wrap(
                        new ErrorInfo("Primary key not found in "
                                + "'" + source.getName() + "' in order to calculate a self-join query."));
            }
        }

        if (source.isJoin()) {
            addPrimaryKeyColumns(source.getJoin().getTable(), columns);
        }

        if (source.getNestedJoin() != null) {
            addPrimaryKeyColumns(source.getNestedJoin(), columns);
        }
    }

    /**
     * Collects all the columns that uniquely identify all rows of all the sources
     * of the select.
     *
     * @param sources list of source specifications
     * @param columns empty list of columns
     * @return list of expressions that can uniquely identify all rows
     */
    private ItemList<ColumnReferenceItem> collectColumns(ItemList<TableReference> sources, ItemList<ColumnReferenceItem> columns) throws Exception {

        // Key order follows source order, and the join conditions pair keys by this position.
        for (TableReference source : sources) {
            addPrimaryKeyColumns(source, columns);
        }

        return columns;
    }

    /**
     * Generates a version of source id columns (based on remapped names) for use in generating
     * the overlap query.
     *
     * @param originalColumns Columns to rename
     * @param newPrefix new prefix to use
     * @param columns Existing columns that are in use
     * @param newColumns an updateable collection for storing new column expressions
     * @param alwaysUseOriginal use the same name wherever possible (for cloning slicer)
     * @return Remapped columns
     */
    private ItemList<ColumnReferenceItem> remapColumns(ItemList<ColumnReferenceItem> originalColumns, String newPrefix, ItemList<ColumnReferenceItem> columns, ItemList<ColumnReferenceItem> newColumns, boolean alwaysUseOriginal) {
        // Each distinct old source maps to one new qualifier named newPrefix, created once and
        // reused.
        Hashtable sources = new Hashtable();
        ItemList remapped = new ItemList();

        for (ColumnReferenceItem newExpr : originalColumns) {
            TableReference oldSource = newExpr.getTable();
            TableReference source = (TableReference) sources.get(oldSource);

            if (source == null) {
                source = TableReference.builder(newPrefix).build();

                sources.put(oldSource, source);
            }

            ColumnReferenceItem found = null;

            // search for a column with the same name from the same source table
            for (ColumnReferenceItem c : columns) {
                if (!(c instanceof ColumnExpression) || !StringUtil.namesEqual(c.getName(), newExpr.getName())) {
                    continue;
                }

                TableReference name = c.getTable();
                TableReference eName = newExpr.getTable();

                // A match needs the same column name and either the same full source name or no
                // source on either side.
                if (name != null && eName != null && StringUtil.namesEqual(name.getFullName(), eName.getFullName())) {
                    found = c;

                    break;
                }

                if (name == null && eName == null) {
                    found = c;

                    break;
                }
            }

            // A key missing from the slice is added to it. It keeps its original name when
            // alwaysUseOriginal is set and no column of the slice goes by that name yet (the key of
            // another table may); otherwise it gets a unique VSPK alias, added to newColumns unless
            // alwaysUseOriginal is set.
            if (found == null) {
                boolean taken = false;

                for (ColumnReferenceItem c : columns) {
                    taken = taken || StringUtil.namesEqual(c.getDisplayName(), newExpr.getName());
                }

                found = new ColumnExpression(
                        oldSource,
                        newExpr.getName(),
                        alwaysUseOriginal && !taken ? newExpr.getName() : generateName("VSPK"));

                columns.add(found);

                if (!alwaysUseOriginal) {
                    newColumns.add(found);
                }
            }

            remapped.add(new ColumnExpression(source, found.getAlias()));
        }

        return remapped;
    }

    /**
     * Prepares the select before it is sliced.
     *
     * @param source query
     */
    protected abstract void prepareQuery(SelectStatement source) throws Exception;

    /**
     * Split our slices.
     *
     * @param source query we are working on
     * @param result returned slices
     * @param aliases generated aliases for each slice
     */
    protected abstract void splitSlices(ScopeContext source, List<ItemList<ColumnReferenceItem>> result, List<String> aliases) throws Exception;

    @Override
    protected SelectStatement rewrite(RewriteContext query, RewriteState state) throws Exception {
        // Returns null whenever slicing does not apply: the statement is not a select, the set
        // holds other than exactly one ScopeContext query, or there is only one slice.
        Statement source = query.getStatement();

        if (!(source instanceof SelectStatement)) {
            // this is not a select
            return null;
        }

        SelectStatement select = (SelectStatement) source;
        List queries = select.getQueries();

        // cannot slice a select which has more than one query
        if (queries == null
                || queries.size() != 1
                || !(queries.get(0) instanceof ScopeContext)) {
            return null;
        }

        prepareQuery(select);

        ScopeContext original = (ScopeContext) queries.get(0);
        // With filterOuter set, slices drop their WHERE and the outer query applies the original
        // WHERE. Otherwise the query's filter is applied inside each slice and again on the outer
        // query.
        boolean filterOuter = session.getBooleanProperty("FilterOnOuterQuery", false);
        Expression filter = filterOuter ? null : original.getFilter();

        Expression originalWhere = original.getWhere();

        // split the query into slices
        List<ItemList<ColumnReferenceItem>> slices = new ArrayList<ItemList<ColumnReferenceItem>>();
        List<String> aliases = new ArrayList<String>();

        splitSlices(original, slices, aliases);

        if (slices.size() == 1) {
            state.getTracer().trace("Slicing is not required", TraceLevel.COMMENTS);

            return null;
        }

        // find rowid columns...
        ItemList primaryKeys = collectColumns(original.getTables(), new ItemList<ColumnReferenceItem>());

        TableReference inner = null;
        ItemList previousNewKey = null;

        // we insert a dummy query First to wrap the last sub-query so additional information
        // (like a "WHERE" clause) can be applied.
        ScopeContext dummy = new ScopeContext(original.getContext());

        ItemList selectAll = new ItemList();

        selectAll.add(new WildcardExpression());

        dummy.setColumns(selectAll);

        RewrittenSelect dummyWrapper = new RewrittenSelect(dummy, false, RewrittenSelect.Mode.None);

        boolean first = true;

        // Slices run last to first. The first one that needs a query becomes the base source, and
        // each later one is inner-joined onto the sources built so far.
        for (int ii = slices.size() - 1; ii >= 0; ii--) {
            // does this slice differ from the primary key columns?  If it does, then we
            // need to make some new sub-queries...
            ItemList slice = (ItemList) slices.get(ii);
            boolean needsNewQuery = false;

            // This turns true as soon as any slice column differs in qualifier or name from any
            // key. A slice is skipped only when all its columns match every key.
            for (int jj = 0; jj < primaryKeys.size() && !needsNewQuery; jj++) {
                ColumnReferenceItem key = (ColumnReferenceItem) primaryKeys.get(jj);

                for (ColumnReferenceItem sliceKey : (ItemList<ColumnReferenceItem>) slice) {
                    if (!StringUtil.namesEqual(sliceKey.getQualifier(), key.getQualifier()) || !StringUtil.namesEqual(sliceKey.getName(), key.getName())) {
                        needsNewQuery = true;

                        break;
                    }
                }
            }

            if (needsNewQuery) {
                String alias = aliases.get(ii);
                ScopeContext newQuery = (ScopeContext) original.clone();

                if (filterOuter) {
                    newQuery.setWhere(null);
                }

                ScopeContext wrapper = new RewrittenSelect(newQuery, false, RewrittenSelect.Mode.None);

                wrapper.setColumns(slice);

                if (filter != null) {
                    wrapper = wrapInOuterQuery(wrapper, "NESTED_QUERY", (Condition) filter, selectAll);
                }

                if (!first) {
                    // so that we can re-map the original filters, we need a remapped list of the primary keys...
                    ItemList newKey = remapColumns(primaryKeys, alias, slice, dummyWrapper.getOutputColumns(), false);

                    // join this slice to the previous ones on the remapped primary keys
                    Condition on = null;
                    Condition lastRange;

                    // Builds the ON from paired keys, newest pair outermost. For keys A and B this
                    // gives (new.B = prev.B OR ...) AND (new.A = prev.A OR ...), each pair also
                    // matched when both keys are null (the table an outer join found no row of).
                    for (int jj = 0; jj < previousNewKey.size(); jj++) {
                        ColumnReferenceItem lhs = (ColumnReferenceItem) previousNewKey.get(jj);
                        ColumnReferenceItem rhs = (ColumnReferenceItem) newKey.get(jj);

                        Condition range = new LogicalCondition(new OperatorExpression(rhs, ComparisonOperator.EQUAL, lhs), LogicalOperator.Or,
                                new LogicalCondition(new OperatorExpression((Expression) rhs.clone(), ComparisonOperator.IS, new BoundValue(SqlValue.getNull())),
                                        LogicalOperator.And, new OperatorExpression((Expression) lhs.clone(), ComparisonOperator.IS, new BoundValue(SqlValue.getNull()))));

                        if (jj == 0) {
                            on = range;

                            if (previousNewKey.size() == 1) {
                                break;
                            } else {
                                continue;
                            }
                        }

                        lastRange = range;

                        on = new LogicalCondition(lastRange, LogicalOperator.And, on);
                    }

                    JoinClause hint = new JoinClause(JoinType.INNER, inner, on);

                    inner = TableReference.builder(null, null, "NESTED_QUERY")
                            .withAlias(alias)
                            .withJoin(hint)
                            .withNestedJoin(null)
                            .withSubquery(wrapper)
                            .withOptions(null)
                            .withCrossApply(null)
                            .withPivot(null)
                            .build();

                    previousNewKey = newKey;
                } else {
                    // The base slice keeps original key names and adds nothing to the outer select
                    // list; later slices add their VSPK aliases there.
                    previousNewKey = remapColumns(primaryKeys, alias, slice, dummyWrapper.getOutputColumns(), true);

                    inner = TableReference.builder(null).withSubquery(wrapper).withAlias(alias).build();

                    first = false;
                }
            }
        }

        dummyWrapper.setTable(inner);

        if (filter != null) {
            // Cloned so the outer query does not share an expression tree with the slices.
            dummyWrapper.setWhere((Condition) filter.clone());
        } else if (originalWhere != null) {
            dummyWrapper.setWhere((Condition) originalWhere.clone());
        }

        return dummyWrapper;
    }

    @Override
    protected SelectStatement execute(RewriteState session, RewriteContext query, boolean cleanup) throws Exception {
        // the flag is always passed on as false
        return super.execute(session, query, false);
    }
}
