package PeldaDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>
 * Query Slicer that joins the slices of a select on the primary key columns of its sources.
 * </p>
 */
abstract class QuerySlicer extends ParallelProcessor {

    /** session */
    private DatabaseSession session;

    /**
     * Create a new <code>QuerySlicer</code> instance.
     *
     * @param query source query
     * @param hint the appropriate parallel hint for this slicer
     * @param session the database session for catalog access
     */
    public QuerySlicer(ParallelQuery query, ParallelHint hint, DatabaseSession session) {
        super(query, hint);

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
        return SliceHelper.uniqueName("VST_") + index;
    }

    /**
     * Add primary key columns to the set of expressions that will detect overlapping slices.
     *
     * @param source source query
     * @param columns current columns
     */
    private void addPrimaryKeyColumns(QualifiedName2 source, ItemList<SelectColumn> columns) throws Exception {
        // Only table sources add keys, and then every primary key column is added. Joined and
        // chained sources are walked recursively, so a subquery adds nothing itself but its joins
        // still do.
        if (SqlUtil.isTable(source)) {
            ColumnInfo[] catColumns = session.getCatalog().getColumns(source.getCatalogName(), source.getSchemaName(), source.getTableName());
            boolean found = false;

            for (ColumnInfo c : catColumns) {
                if (c.isPrimaryKey()) {
                    columns.add(new ColumnExpression(source, c.getName()));

                    found = true;
                }
            }

            // Slices are matched row to row on these keys, so a table without a primary key stops
            // slicing with an error.
            if (!found) {
                throw Errors.wrap(
                        new QueryException("Primary key not found in "
                                + "'" + source.getTableName() + "' in order to calculate a self-join query."));
            }
        }

        if (source.hasJoin()) {
            addPrimaryKeyColumns(source.getJoin().getSource(), columns);
        }

        if (source.hasNext()) {
            addPrimaryKeyColumns(source.getNext(), columns);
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
    private ItemList<SelectColumn> collectColumns(ItemList<QualifiedName2> sources, ItemList<SelectColumn> columns) throws Exception {

        // Key order follows source order, and the join conditions pair keys by this position.
        for (QualifiedName2 source : sources) {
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
    private ItemList<SelectColumn> remapColumns(ItemList<SelectColumn> originalColumns, String newPrefix, ItemList<SelectColumn> columns, ItemList<SelectColumn> newColumns, boolean alwaysUseOriginal) {
        // Each distinct old source maps to one new qualifier named newPrefix, created once and
        // reused.
        Hashtable sources = new Hashtable();
        ItemList remapped = new ItemList();

        for (SelectColumn newExpr : originalColumns) {
            QualifiedName2 oldSource = newExpr.getSourceName();
            QualifiedName2 source = (QualifiedName2) sources.get(oldSource);

            if (source == null) {
                source = QualifiedName2.named(newPrefix).build();

                sources.put(oldSource, source);
            }

            SelectColumn found = null;

            // search for a column with the same name from the same source table
            for (SelectColumn c : columns) {
                if (!(c instanceof ColumnExpression) || !SqlUtil.sameName(c.getName(), newExpr.getName())) {
                    continue;
                }

                QualifiedName2 name = c.getSourceName();
                QualifiedName2 eName = newExpr.getSourceName();

                // A match needs the same column name and either the same full source name or no
                // source on either side.
                if (name != null && eName != null && SqlUtil.sameName(name.getFullName(), eName.getFullName())) {
                    found = c;

                    break;
                }

                if (name == null && eName == null) {
                    found = c;

                    break;
                }
            }

            // A key missing from the slice is added to it. It keeps its original name when
            // alwaysUseOriginal is set; otherwise it gets a unique VSPK alias and is also added to
            // newColumns.
            if (found == null) {
                found = new ColumnExpression(
                        oldSource,
                        newExpr.getName(),
                        alwaysUseOriginal ? newExpr.getName() : SliceHelper.uniqueName("VSPK"));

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
    protected abstract void prepareQuery(SelectSet source) throws Exception;

    /**
     * Split our slices.
     *
     * @param source query we are working on
     * @param result returned slices
     * @param aliases generated aliases for each slice
     */
    protected abstract void splitSlices(SelectQuery source, List<ItemList<SelectColumn>> result, List<String> aliases) throws Exception;

    @Override
    protected SelectStatement slice(ParallelQuery query) throws Exception {
        // Returns null whenever slicing does not apply: the statement is not a select, the set
        // holds other than exactly one SelectQuery, or there is only one slice.
        Statement source = query.getPlan().getStatements().getOriginal();

        if (!(source instanceof SelectSet)) {
            // this is not a select
            return null;
        }

        SelectSet select = (SelectSet) source;
        List queries = select.getQueries();

        // cannot slice a select which has more than one query
        if (queries == null
                || queries.size() != 1
                || !(queries.get(0) instanceof SelectQuery)) {
            return null;
        }

        prepareQuery(select);

        SelectQuery original = (SelectQuery) queries.get(0);
        // With filterOuter set, slices drop their WHERE and the outer query applies the original
        // WHERE. Otherwise the query's filter is applied inside each slice and again on the outer
        // query.
        boolean filterOuter = session.getSettings().isFilterOnOuterQuery();
        Expression filter = filterOuter ? null : query.getFilter(original.getSource());

        Expression originalWhere = original.getWhere();

        // split the query into slices
        List<ItemList<SelectColumn>> slices = new ArrayList<ItemList<SelectColumn>>();
        List<String> aliases = new ArrayList<String>();

        splitSlices(original, slices, aliases);

        if (slices.size() == 1) {
            Diagnostics.forQuery(query).log("Slicing is not required", Severity.WARNING);

            return null;
        }

        // find rowid columns...
        ItemList primaryKeys = collectColumns(original.getSources(), new ItemList<SelectColumn>());

        QualifiedName2 inner = null;
        ItemList previousNewKey = null;

        // we insert a dummy query First to wrap the last sub-query so additional information
        // (like a "WHERE" clause) can be applied.
        SelectQuery dummy = new SelectQuery(original.getParent());

        ItemList selectAll = new ItemList();

        selectAll.add(new WildcardExpression());

        dummy.setColumns(selectAll);

        WrappedSelect dummyWrapper = new WrappedSelect(dummy, false, WrappedSelect.Mode.None);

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
                SelectColumn key = (SelectColumn) primaryKeys.get(jj);

                for (SelectColumn sliceKey : (ItemList<SelectColumn>) slice) {
                    if (!SqlUtil.sameName(sliceKey.getQualifier(), key.getQualifier()) || !SqlUtil.sameName(sliceKey.getName(), key.getName())) {
                        needsNewQuery = true;

                        break;
                    }
                }
            }

            if (needsNewQuery) {
                String alias = (String) aliases.get(ii);
                SelectQuery newQuery = (SelectQuery) original.clone();

                if (filterOuter) {
                    newQuery.setWhere((Expression) null);
                }

                SelectQuery wrapper = new WrappedSelect(newQuery, false, WrappedSelect.Mode.None);

                wrapper.setColumns(slice);

                if (filter != null) {
                    wrapper = SliceHelper.wrapWithFilter(wrapper, "NESTED_QUERY", filter);
                }

                if (!first) {
                    // so that we can re-map the original filters, we need a remapped list of the primary keys...
                    ItemList newKey = remapColumns(primaryKeys, alias, slice, dummyWrapper.getSelectList(), false);

                    // join this slice to the previous ones on the remapped primary keys
                    Condition on = null;
                    Comparison lastRange;

                    // Builds the ON from paired keys, newest pair outermost. For keys A and B this
                    // gives (new.B = prev.B) AND (new.A = prev.A).
                    for (int jj = 0; jj < previousNewKey.size(); jj++) {
                        SelectColumn lhs = (SelectColumn) previousNewKey.get(jj);
                        SelectColumn rhs = (SelectColumn) newKey.get(jj);

                        Comparison range = new Comparison(rhs, ComparisonOperator.EQUAL, lhs);

                        if (jj == 0) {
                            on = range;

                            if (previousNewKey.size() == 1) {
                                break;
                            } else {
                                continue;
                            }
                        }

                        lastRange = range;

                        on = new RangeExpression(lastRange, LogicalOperator.And, on);
                    }

                    QueryHint hint = new QueryHint(JoinType.INNER, inner, on);

                    inner = QualifiedName2.table(null, null, "NESTED_QUERY")
                            .alias(alias)
                            .hint(hint)
                            .next((QualifiedName2) null)
                            .subquery(wrapper)
                            .sample((TableSample) null)
                            .filter((QueryFilter) null)
                            .columnAlias((Alias) null)
                            .build();

                    previousNewKey = newKey;
                } else {
                    // The base slice keeps original key names and adds nothing to the outer select
                    // list; later slices add their VSPK aliases there.
                    previousNewKey = remapColumns(primaryKeys, alias, slice, dummyWrapper.getSelectList(), true);

                    inner = QualifiedName2.query(wrapper).as(alias).build();

                    first = false;
                }
            }
        }

        dummyWrapper.setSource(inner);

        if (filter != null) {
            // Cloned so the outer query does not share an expression tree with the slices.
            dummyWrapper.setWhere((Expression) filter.clone());
        } else if (originalWhere != null) {
            dummyWrapper.setWhere((Expression) originalWhere.clone());
        }

        return dummyWrapper;
    }

    @Override
    protected ExecutionResult execute(ExecutionContext session, ParallelQuery query, boolean cleanup) throws Exception {
        // the flag is always passed on as false
        return super.execute(session, query, false);
    }

    @Override
    protected void postProcess(ParallelQuery originalQuery, ParallelResult result) {
        if (result.hasFailed()) {
            return;
        }

        if (originalQuery.getPlan() == null
                || originalQuery.getPlan().getStatements() == null) {
            return;
        }

        // Only a rewritten WrappedSelect has its hint sources registered; failed runs, missing
        // plans and other statement kinds are left alone.
        SelectStatement source = originalQuery.getPlan().getStatements().getRewritten();

        if (!(source instanceof WrappedSelect)) {
            return;
        }

        // check for query hints
        for (QueryHint hint : source.getQueryHints()) {
            ((WrappedSelect) source).registerSource(hint.getSource());
        }
    }
}
