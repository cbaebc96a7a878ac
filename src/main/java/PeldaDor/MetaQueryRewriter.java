/*
 * Expands wildcard select items ("*" and "t.*") into explicit column lists by three routes that
 * share the containsWildcard checks. The connection route clones the statement and walks it with
 * ScopedRewriter, which asks a ColumnScope for each wildcard's columns and keeps those
 * ProjectionCollector lets through. The result route uses the column metadata of an already
 * executed result, matching names against the select's plain columns so that each result column is
 * listed once. The lookup route, through rewriteColumns and rewriteSelect, first registers every
 * FROM table's columns from ColumnLookup entries with rewriteTable, then replaces each wildcard
 * with the registered columns, recursing into derived tables, WHERE and HAVING subqueries and set
 * operations. The result and lookup routes hand back the input wrapper itself when its select
 * holds no wildcard.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class MetaQueryRewriter {
    /**
     * Delegates to the connection route with the statement's own connection; a null statement
     * leaves the wrapper as passed.
     */
    public static StatementWrapper rewrite(StatementWrapper wrapper, BaseStatement stmt) throws Exception {
        if (stmt == null) {
            return wrapper;
        }

        return rewrite(wrapper, stmt.getConnection());
    }

    /**
     * Connection route: a null connection returns the wrapper as passed, otherwise a clone is
     * walked and that clone is returned.
     */
    public static StatementWrapper rewrite(StatementWrapper wrapper, DriverConnectionBase context) throws Exception {
        if (context == null) {
            return wrapper;
        }

        ColumnScope scope = new ColumnScope(context, null);
        // The scope is switched to mode 4 only when the connection enables SupportMetaQueryFilter;
        // the option is read with a default of false.
        if (context.getBooleanOption(ConfigOption.SupportMetaQueryFilter, false)) {
            scope.setMode(4);
        }

        ScopedRewriter rewriter = new ScopedRewriter(scope, context);
        // The rewriter works on the clone, and the value rewriteObject returns is not used, so the
        // clone itself is what the caller receives.
        StatementWrapper result = (StatementWrapper) wrapper.clone();
        rewriter.rewriteObject(result);

        return result;
    }

    // Expands wildcard columns against the column metadata of an executed result.
    public static StatementWrapper rewrite(StatementWrapper wrapper, ExecResult result) throws Exception {
        // A null or wildcard-free select comes back as the same object, so the identity test keeps
        // the original wrapper; only a changed select gets a new wrapper with parse mode SELECT.
        SelectStatement selectStmt = MetaQueryRewriter.expandWildcards(wrapper.getSelect(), result);
        if (selectStmt != wrapper.getSelect()) {
            wrapper = new StatementWrapper(wrapper.getContext(), selectStmt, ParseMode.SELECT);
        }

        return wrapper;
    }

    /**
     * Walks a copy of the select list with index i and a hand-kept columnCount that follows every
     * insertion and removal: plain columns before a wildcard and plain columns after it each claim
     * one matching result column, and the wildcard takes what is left for its table in result
     * order. Example for "name, d.*" over result columns name, id, name of table d: the first name
     * is claimed by the plain column, so d.* becomes d.id, d.name.
     */
    private static SelectStatement expandWildcards(SelectStatement stmt, ExecResult result) throws Exception {
        if (stmt != null && MetaQueryRewriter.containsWildcard(stmt)) {
            if (stmt instanceof SetOperationStatement) {
                // A set operation returns the expansion of its left branch.
                return MetaQueryRewriter.expandWildcards(((SetOperationStatement) stmt).getLeft(), result);
            }

            // containsWildcard is true only for a ScopeContext or a SetOperationStatement, so after the
            // SetOperationStatement branch this cast always holds.
            ScopeContext scope = (ScopeContext) stmt;

            // The list is copied item by item so the insertions and removals below leave the
            // scope's own column list untouched.
            ItemList columns = scope.getColumns();
            ItemList columnsToEval = new ItemList();
            for (Object column : columns) {
                columnsToEval.add(column);
            }

            int columnCount = columnsToEval.size();
            // Holds the plain columns met so far; each one absorbs at most one result column of a
            // later wildcard, so a name listed twice before the wildcard absorbs two.
            ArrayList colsToIgnore = new ArrayList();
            // Shared across all wildcards, so a plain column that follows several wildcards is
            // claimed by at most one of them.
            ArrayList laterTaken = new ArrayList();

            int i = 0;
            while (i < columnCount) {
                // Every item is cast to ColumnReferenceItem, so the select list must hold only
                // column references at this point.
                ColumnReferenceItem column = (ColumnReferenceItem) columnsToEval.get(i);

                // Plain columns are kept and remembered, so that expanded columns do not repeat them.
                if (!(column instanceof WildcardExpression)) {
                    colsToIgnore.add(column);
                    i++;
                    continue;
                }

                // An unqualified wildcard is replaced by one qualified wildcard per table,
                // which are then evaluated at the same position.
                if (column.getTable() == null) {
                    // Example: "*" over FROM a JOIN b turns into a.*, b.*, and because i is not
                    // advanced the next pass expands a.* first; if expandAll yields no tables the
                    // wildcard is simply removed.
                    ItemList expanded = TableResolver.expandAll(scope, new DefaultTableNodeFactory());
                    columnsToEval.remove(i);
                    columnCount--;

                    // Insert the expanded wildcards
                    for (int k = 0; k < expanded.size(); k++) {
                        columnsToEval.add(i + k, new WildcardExpression((TableReference) expanded.get(k)));
                        columnCount++;
                    }
                    continue;
                }

                // A qualified wildcard is replaced by the matching result columns of its table.
                TableReference wildcardTable = column.getTable();
                ArrayList eligibleColumns = new ArrayList();
                // A plain column after the wildcard takes the last result column of its name, which
                // the wildcard leaves to it: "*, name AS n" over d(id, name) gives id, name, n.
                ArrayList takenLater = new ArrayList();
                // Scans later plain columns from the end of the list and, for each, picks the last
                // unclaimed result column of this wildcard's table whose name (label, or column
                // name when unlabeled) matches and whose table fits the column's qualifier, if it
                // has one.
                for (int k = columnCount - 1; k > i; k--) {
                    ColumnReferenceItem later = (ColumnReferenceItem) columnsToEval.get(k);
                    if (later instanceof WildcardExpression || laterTaken.contains(later)) {
                        continue;
                    }
                    ColumnDescriptor[] metas = result.getColumns();
                    for (int m = metas.length - 1; m >= 0; m--) {
                        // A result column is qualified by its table alias when one is reported,
                        // otherwise by its table name; the loop below uses the same rule.
                        String metaQualifier = metas[m].getTableAlias() != null ? metas[m].getTableAlias() : metas[m].getTableName();
                        if (StringUtil.isSameName(wildcardTable.getAlias(), metaQualifier) && !takenLater.contains(metas[m])
                            && (later.getTable() == null || StringUtil.isSameName(metaQualifier, later.getTable().getAlias()))
                            && StringUtil.isSameName(later.getAlias() == null ? later.getColumnName() : later.getAlias(),
                                metas[m].getLabel() != null ? metas[m].getLabel() : metas[m].getColumnName())) {
                            takenLater.add(metas[m]);
                            laterTaken.add(later);
                            break;
                        }
                    }
                }

                // Result columns are visited in result order, so the expanded columns keep the
                // order of the executed result.
                for (ColumnDescriptor meta : result.getColumns()) {
                    if (takenLater.contains(meta)) {
                        continue;
                    }
                    // If the column is not associated with wildcard expression qualifier,
                    // skip the column.
                    String qualifier = wildcardTable.getAlias();

                    String metaQualifier = meta.getTableAlias() != null ? meta.getTableAlias() : meta.getTableName();
                    if (!StringUtil.isSameName(qualifier, metaQualifier)) {
                        continue;
                    }

                    boolean matched = false;

                    // Searches from the most recent plain column; a qualified plain column only
                    // claims result columns of its own table, while an unqualified one claims a
                    // column of any table.
                    for (int k = colsToIgnore.size() - 1; k >= 0; k--) {
                        ColumnReferenceItem occupyCol = (ColumnReferenceItem) colsToIgnore.get(k);
                        if (occupyCol.getTable() != null && !StringUtil.isSameName(metaQualifier,
                            occupyCol.getTable().getAlias())) {
                            continue;
                        }

                        String columnName = occupyCol.getAlias() == null ? occupyCol.getColumnName() : occupyCol.getAlias();
                        if (StringUtil.isSameName(columnName, meta.getLabel() != null ?
                            meta.getLabel() : meta.getColumnName())) {
                            // Removing the claiming column means it absorbs only this one result
                            // column, so a second result column with the same name becomes
                            // eligible.
                            colsToIgnore.remove(k);
                            matched = true;
                            break;
                        }
                    }

                    // A name this wildcard has already taken is not added twice; names that differ
                    // in case are the source's two columns.
                    if (!matched) {
                        for (Object eligibleColumn : eligibleColumns) {
                            ColumnDescriptor eligibleMeta = (ColumnDescriptor) eligibleColumn;
                            if (StringUtil.matchesIgnoreCase(eligibleMeta.getLabel() != null ?
                                    eligibleMeta.getLabel() : eligibleMeta.getColumnName(),
                                meta.getLabel() != null ? meta.getLabel() : meta.getColumnName(), false)) {
                                matched = true;
                                break;
                            }
                        }
                    }

                    if (!matched) {
                        eligibleColumns.add(meta);
                    }
                }

                // When no result column of the wildcard's table remains eligible, the wildcard
                // stays in the list unchanged and is stepped over.
                if (eligibleColumns.size() == 0) {
                    i++;
                    continue;
                }
                // Remove wildcard qualifier expression.
                columnsToEval.remove(i);
                columnCount--;
                // Insert column expressions with meta information.
                for (int k = 0; k < eligibleColumns.size(); k++) {
                    ColumnDescriptor metaInfo = (ColumnDescriptor) eligibleColumns.get(k);
                    // Each replacement is qualified by the wildcard's table and named by the
                    // result label when there is one, so aliased result columns are referenced by
                    // their alias.
                    columnsToEval.add(i + k, new ColumnExpression(wildcardTable,
                        metaInfo.getLabel() != null ? metaInfo.getLabel() : metaInfo.getColumnName()));
                    columnCount++;
                }

                // Jumping past the inserted columns keeps them from being processed again and out
                // of colsToIgnore.
                i += eligibleColumns.size();
            }

            // The rebuilt scope keeps every clause of the original and differs only in its column
            // list.
            ScopeContext newScope = new ScopeContext(columnsToEval, scope.getWhere(), scope.getHaving(),
                    scope.getGroupBy(), scope.getOrderBy(), scope.getDistinctOn(), scope.getTables(),
                    scope.getWindowList(), scope.isDistinct(), scope.getLimit(), scope.getOffset(),
                    scope.getHints(), scope.getSettings());
            // The trailer is not a constructor argument, so it is set after construction; without
            // this the rebuilt statement would lose it.
            newScope.setTrailer(scope.getTrailer());
            return newScope;
        }

        return stmt;
    }

    /**
     * Lookup route with no column filter, which leaves pseudo columns out of the expansion.
     */
    public static StatementWrapper rewriteColumns(StatementWrapper wrapper, Hashtable<String, ColumnLookup> tableColumns,
                                                  BaseStatement stmt) throws Exception {
        return MetaQueryRewriter.rewriteColumns(wrapper, tableColumns, stmt, null);
    }

    // Expands wildcard columns using the known column lookups of the tables.
    public static StatementWrapper rewriteColumns(StatementWrapper wrapper, Hashtable<String, ColumnLookup> tableColumns,
                                                  BaseStatement stmt, ColumnFilter columnFilter)
            throws Exception {
        // Without a select or a wildcard the wrapper passed in is returned itself; otherwise the
        // new wrapper keeps its context and parse mode.
        if (wrapper.getSelect() == null || !MetaQueryRewriter.containsWildcard(wrapper.getSelect())) {
            return wrapper;
        }

        SelectStatement select = MetaQueryRewriter.rewriteSelect(wrapper.getSelect(), tableColumns, stmt,
            columnFilter);

        return new StatementWrapper(wrapper.getContext(), select, wrapper.getParseMode());
    }

    /**
     * Only a ScopeContext or a SetOperationStatement can hold a wildcard here. A set operation holds one
     * when either branch does.
     */
    private static boolean containsWildcard(SelectStatement stmt) {
        if (stmt instanceof ScopeContext) {
            return MetaQueryRewriter.containsWildcard((ScopeContext) stmt);
        } else if (stmt instanceof SetOperationStatement) {
            return MetaQueryRewriter.containsWildcard(((SetOperationStatement) stmt).getLeft()) ||
                MetaQueryRewriter.containsWildcard(((SetOperationStatement) stmt).getRight());
        }

        return false;
    }

    private static boolean containsWildcard(ScopeContext scope) {
        // Searches the select list first, then the main table with its subquery and join chain,
        // then HAVING, then WHERE; only the table returned by getTable is searched, not each entry
        // of getTables.
        if (scope.hasWildcard()) {
            return true;
        }

        TableReference mainTable = scope.getTable();

        if (MetaQueryRewriter.containsWildcard(mainTable)) {
            return true;
        }

        if (MetaQueryRewriter.containsWildcard(scope.getHaving())) {
            return true;
        }

        if (MetaQueryRewriter.containsWildcard(scope.getWhere())) {
            return true;
        }

        return false;
    }

    /**
     * A null table gives false; a subquery is searched first, and only if it holds no wildcard is
     * the join chain followed, each joined table being searched the same way, including its own
     * subquery.
     */
    private static boolean containsWildcard(TableReference tbl) {
        boolean containWildcard = false;

        if (tbl != null) {
            if (tbl.getSubquery() != null) {
                containWildcard = MetaQueryRewriter.containsWildcard(tbl.getSubquery());
            }

            if (!containWildcard) {
                TableReference currTbl = tbl;
                do {
                    // The walk stops at the first table in the chain that is not a join, and
                    // returns as soon as a joined table holds a wildcard.
                    if (!currTbl.isJoin()) {
                        break;
                    }

                    JoinClause join = currTbl.getJoin();
                    TableReference joinTbl = join.getTable();

                    containWildcard = MetaQueryRewriter.containsWildcard(joinTbl);
                    if (containWildcard) {
                        return containWildcard;
                    }

                    currTbl = joinTbl;
                } while (true);
            }
        }

        return containWildcard;
    }

    /**
     * Only a condition that is itself a SubqueryExpression or QuantifiedCondition is searched. Any
     * other type, or null, gives false.
     */
    private static boolean containsWildcard(Condition condition) {
        boolean containsWildcard = false;

        if (condition instanceof SubqueryExpression) {
            containsWildcard = MetaQueryRewriter.containsWildcard(((SubqueryExpression) condition).getExpression());
        } else if (condition instanceof QuantifiedCondition) {
            containsWildcard = MetaQueryRewriter.containsWildcard(((QuantifiedCondition) condition).getExpression());
        }

        return containsWildcard;
    }

    // Rewrites a table reference and registers the columns it provides, by normalized table name.
    private static TableReference rewriteTable(TableReference tbl, Hashtable<String, ColumnLookup> tableColumns,
                                                   BaseStatement stmt,
                                                   Hashtable<String, ItemList<ColumnReferenceItem>> tblColList,
                                                   List<String> tblNameList, ColumnFilter columnFilter)
            throws Exception {
        // The table is returned as it is unless it has a subquery or a join, which are rebuilt.
        // Columns are registered in tblColList under a normalized name that is appended to
        // tblNameList, and that list's order later decides the order in which an unqualified
        // wildcard expands.
        TableReference returnTbl = tbl;

        if (tbl.getSubquery() != null) {
            // The subquery is rewritten first, so its select list is already expanded when its
            // output columns are read below.
            SelectStatement select = MetaQueryRewriter.rewriteSelect(tbl.getSubquery(), tableColumns, stmt, columnFilter);

            String tblName = StringUtil.normalizeName(tbl.getAlias());
            ItemList columns = new ItemList();

            // Each output column of the subquery becomes a column of the derived table, qualified
            // by the subquery alias and named by the item's alias.
            for (Object column : select.getColumns()) {
                TableReference qualifier = TableReference.builder(returnTbl.getAlias()).build();
                columns.add(new ColumnExpression(qualifier, ((ColumnReferenceItem) column).getAlias()));
            }

            tblNameList.add(tblName);
            tblColList.put(tblName, columns);

            // The rebuilt reference carries the rewritten subquery and keeps alias, join, nested
            // join, options, cross apply and pivot, while catalog and schema are set to null.
            returnTbl = TableReference.builder(null, null, tbl.getName()).withAlias(tbl.getAlias())
                .withJoin(tbl.getJoin()).withNestedJoin(tbl.getNestedJoin()).withSubquery(select)
                .withOptions(tbl.getOptions()).withCrossApply(tbl.getCrossApply()).withPivot(tbl.getPivot()).build();
        } else if (tbl.getNestedJoin() != null) {
            // A nested join is walked only to register its tables' columns; the reference this
            // call returns is discarded, so the nested join itself stays as it was.
            MetaQueryRewriter.rewriteTable(tbl.getNestedJoin(), tableColumns, stmt, tblColList, tblNameList,
                columnFilter);
        } else {
            String tblName = StringUtil.normalizeName(tbl.getName());

            // Lookups come from the statement when none were passed; the reassignment only affects
            // this call and the join recursion below.
            if (null == tableColumns && stmt != null) {
                tableColumns = stmt.getColumnLookups();
            }

            // A table with no lookup entry registers nothing, so in rewriteSelect a wildcard over
            // it contributes no columns.
            if (tableColumns != null && tableColumns.containsKey(tblName)) {
                ColumnLookup lookup = tableColumns.get(tblName);
                ItemList columns = new ItemList();

                for (int attrIndex = 0; attrIndex < lookup.size(); ++attrIndex) {
                    String internalTblName = lookup.getAttribute(attrIndex, "InternalTableName");

                    // Pseudo columns are only listed when the filter allows them.
                    if (StringUtil.isSameName(lookup.getAttribute(attrIndex, "IsPseudoColumn"), "true")) {
                        if (columnFilter == null ||
                                !columnFilter.allows(tbl.getName(), lookup.getColumnName(attrIndex))) {
                            continue;
                        }
                    }

                    // The qualifier is the InternalTableName attribute, else the lookup's internal
                    // name; the table name as written replaces it when it differs from the
                    // normalized table name, and the alias replaces it for an alias-only table.
                    if (StringUtil.isBlank(internalTblName)) {
                        internalTblName = lookup.getInternalName(attrIndex);
                    }

                    if (!StringUtil.isSameName(internalTblName, tblName)) {
                        internalTblName = tbl.getName();
                    }

                    if (tbl.isAliasOnly()) {
                        internalTblName = tbl.getAlias();
                    }

                    columns.add(new ColumnExpression(TableReference.builder(internalTblName).build(),
                        lookup.getColumnName(attrIndex)));
                }

                // Columns are registered under the normalized alias rather than the table name, so
                // a qualified wildcard is matched by alias.
                tblNameList.add(StringUtil.normalizeName(tbl.getAlias()));
                tblColList.put(StringUtil.normalizeName(tbl.getAlias()), columns);

                // Only plain tables with a lookup entry register their cross-apply entries, and
                // those names follow the table's own name in tblNameList.
                MetaQueryRewriter.registerColumns(tbl, tblColList, tblNameList);
            }
        }

        if (tbl.isJoin()) {
            JoinClause join = tbl.getJoin();
            TableReference joinTbl = join.getTable();
            // The joined table is rewritten into its own maps, which are merged further down so
            // that a name already registered keeps its first columns.
            Hashtable joinTableColList = new Hashtable();
            List joinTblNames = new ArrayList();
            TableReference newJoinTable = rewriteTable(joinTbl, tableColumns, stmt, joinTableColList, joinTblNames,
                columnFilter);
            JoinClause newJoin = new JoinClause(join.getJoinType(), newJoinTable, join.getCondition(), join.isPreserved(),
                join.isRight());
            // The outer reference is rebuilt from returnTbl around the new join, so a subquery
            // rewritten above is kept.
            returnTbl = TableReference.builder(returnTbl.getCatalog(), returnTbl.getSchema(), returnTbl.getName())
                .withAlias(returnTbl.getAlias()).withJoin(newJoin).withNestedJoin(returnTbl.getNestedJoin())
                .withSubquery(returnTbl.getSubquery()).withOptions(returnTbl.getOptions()).withCrossApply(returnTbl.getCrossApply())
                .withPivot(returnTbl.getPivot()).build();
            if (joinTableColList.size() > 0) {
                for (Object aJoinTblName : joinTblNames) {
                    String joinTblName = (String) aJoinTblName;
                    ItemList joinColList = (ItemList) joinTableColList.get(joinTblName);

                    // A name already present is skipped, so the first registration wins and joins
                    // add no repeats; for FROM a JOIN b JOIN c the list becomes a, b, c.
                    if (!tblColList.containsKey(joinTblName)) {
                        tblColList.put(joinTblName, joinColList);
                        tblNameList.add(joinTblName);
                    }
                }
            }
        }

        return returnTbl;
    }

    /**
     * Walks the cross-apply chain in order through getNext and registers each entry with
     * registerFilter.
     */
    private static void registerColumns(TableReference tbl, Hashtable<String, ItemList<ColumnReferenceItem>> tblColList,
                                        List<String> tblNameList) {
        CrossApplyEntry filter = tbl.getCrossApply();

        while (filter != null) {
            MetaQueryRewriter.registerFilter(filter, tblColList, tblNameList);
            filter = filter.getNext();
        }
    }

    private static void registerFilter(CrossApplyEntry filter, Hashtable<String, ItemList<ColumnReferenceItem>> tblColList,
                                       List<String> tblNameList) {
        // The entry's declared column definitions become columns qualified by its source table and
        // are registered under the entry's normalized alias.
        TableReference sourceTable = filter.getSource();

        ItemList columns = new ItemList();

        ItemList<ColumnDefinition> cols = filter.getColumns();
        for (ColumnDefinition col : cols) {
            columns.add(new ColumnExpression(sourceTable, col.name));
        }

        tblNameList.add(StringUtil.normalizeName(filter.getAlias()));
        tblColList.put(StringUtil.normalizeName(filter.getAlias()), columns);
    }

    private static SelectStatement rewriteSelect(SelectStatement stmt, Hashtable<String, ColumnLookup> tableColumns,
                                                 BaseStatement statement, ColumnFilter columnFilter) throws Exception {
        // Only a scope or set operation that holds a wildcard somewhere is rebuilt; any other
        // statement is returned as it is.
        if (stmt instanceof ScopeContext && MetaQueryRewriter.containsWildcard(stmt)) {
            ScopeContext scope = (ScopeContext) stmt;
            ItemList scopeColumns = scope.getColumns();
            Condition whereCondition = scope.getWhere();
            Condition havingCondition = scope.getHaving();
            ItemList groupByList = scope.getGroupBy();
            ItemList orderByList = scope.getOrderBy();
            ItemList tableList = scope.getTables();
            ItemList windowList = scope.getWindowList();
            boolean isDistinct = scope.isDistinct();
            Expression limit = scope.getLimit();
            Expression offset = scope.getOffset();
            ItemList columns = new ItemList();
            ItemList newTblList = new ItemList();
            Hashtable<String, ItemList<ColumnReferenceItem>> tblColList = new Hashtable<>();
            List<String> tblNameList = new ArrayList<>();

            if (tableColumns == null && statement != null) {
                tableColumns = statement.getColumnLookups();
            }

            // Without lookups from either source, the scope is returned unchanged and its
            // wildcards stay in place.
            if (tableColumns == null || tableColumns.size() <= 0) {
                return stmt;
            }

            // Every table of the FROM list is rewritten, registering columns in FROM order, and
            // the rewritten references replace the originals in the new scope.
            for (TableReference tbl : (Iterable<TableReference>) tableList) {
                TableReference newTbl = MetaQueryRewriter.rewriteTable(tbl, tableColumns, statement,
                    tblColList, tblNameList, columnFilter);
                newTblList.add(newTbl);
            }

            // Builds the new select list in its original order: plain items are copied, and each
            // wildcard is replaced by registered columns and never kept itself.
            for (int i = 0; i < scopeColumns.size(); ++i) {
                ColumnReferenceItem crItem = (ColumnReferenceItem) scopeColumns.get(i);

                if (crItem instanceof WildcardExpression) {
                    TableReference tbl = crItem.getTable();
                    String tblName = null;

                    if (tbl != null) {
                        tblName = StringUtil.normalizeName(tbl.getAlias());
                        // A qualifier that names no registered table is looked up through the item
                        // stmt.getColumn returns for that name, and that item's alias is tried
                        // instead.
                        if (!tblColList.containsKey(tblName)) {
                            ColumnReferenceItem tableColumn = stmt.getColumn(tblName);
                            tblName = tableColumn == null ? tblName : StringUtil.normalizeName(tableColumn.getAlias());
                        }

                        if (tblColList.containsKey(tblName)) {
                            ItemList<ColumnReferenceItem> tblColumns = tblColList.get(tblName);

                            for (ColumnReferenceItem columnReferenceItem : tblColumns) {
                                columns.add(columnReferenceItem);
                            }
                        }
                    } else if (tblColList.size() > 0) {
                        // An unqualified wildcard takes the columns of every registered table in
                        // tblNameList order, for example a.x, b.y for FROM a JOIN b with a(x) and
                        // b(y).
                        for (String listedName : tblNameList) {
                            tblName = listedName;
                            ItemList<ColumnReferenceItem> tblColumns = tblColList.get(tblName);

                            for (ColumnReferenceItem columnReferenceItem : tblColumns) {
                                columns.add(columnReferenceItem);
                            }
                        }
                    }
                } else {
                    columns.add(crItem);
                }
            }

            // Only a HAVING or WHERE that is itself a subquery or quantified condition is
            // rewritten, the same shapes containsWildcard searches; other conditions are kept as
            // they are.
            if (havingCondition instanceof SubqueryExpression) {
                SubqueryExpression subquery = (SubqueryExpression) havingCondition;
                SelectStatement select = MetaQueryRewriter.rewriteSelect(subquery.getExpression(), tableColumns, statement,
                    columnFilter);
                havingCondition = new SubqueryExpression(select);
            } else if (havingCondition instanceof QuantifiedCondition) {
                QuantifiedCondition qCondition = (QuantifiedCondition) havingCondition;
                SelectStatement select = MetaQueryRewriter.rewriteSelect(qCondition.getExpression(), tableColumns, statement,
                    columnFilter);
                // The quantified condition keeps its left operand, operator and quantifier, and
                // only its subquery is replaced.
                havingCondition = new QuantifiedCondition(qCondition.getLeft(), select, qCondition.getOperator(),
                    qCondition.getQuantifier());
            }

            if (whereCondition instanceof SubqueryExpression) {
                SubqueryExpression subquery = (SubqueryExpression) whereCondition;
                SelectStatement select = MetaQueryRewriter.rewriteSelect(subquery.getExpression(), tableColumns, statement,
                    columnFilter);
                whereCondition = new SubqueryExpression(select);
            } else if (whereCondition instanceof QuantifiedCondition) {
                QuantifiedCondition qCondition = (QuantifiedCondition) whereCondition;
                SelectStatement select = MetaQueryRewriter.rewriteSelect(qCondition.getExpression(), tableColumns, statement,
                    columnFilter);
                whereCondition = new QuantifiedCondition(qCondition.getLeft(), select, qCondition.getOperator(),
                    qCondition.getQuantifier());
            }

            // Hints and settings are read from stmt, which is the same object as scope.
            ScopeContext newScope = new ScopeContext(columns, whereCondition, havingCondition, groupByList, orderByList,
                    scope.getDistinctOn(), newTblList, windowList, isDistinct, limit, offset, stmt.getHints(),
                    stmt.getSettings());
            newScope.setTrailer(scope.getTrailer());
            return newScope;
        } else if (stmt instanceof SetOperationStatement && MetaQueryRewriter.containsWildcard(stmt)) {
            // Both branches are rewritten with the same lookups and filter; a branch without a
            // wildcard comes back unchanged.
            SetOperationStatement operation = (SetOperationStatement) stmt;

            SelectStatement left = MetaQueryRewriter.rewriteSelect(operation.getLeft(), tableColumns, statement, columnFilter);

            SelectStatement right = MetaQueryRewriter.rewriteSelect(operation.getRight(), tableColumns, statement, columnFilter);

            return new SetOperationStatement(left, operation.getOperator(), right);
        }

        return stmt;
    }

    // Collects the columns a wildcard expands to, skipping pseudo, hidden and excluded columns.
    static class ProjectionCollector implements ColumnCollector {
        /**
         * Holds the columns kept for the current wildcard; the caller clears it after reading, so
         * each wildcard starts from an empty list.
         */
        private final ItemList<ColumnReferenceItem> collected = new ItemList<>();
        private DriverConnectionBase connection;
        private ColumnFilter filter;
        private ProjectionInclusionRule projectionRule;

        /**
         * A null connection leaves connection, filter and projection rule null, so only hidden
         * columns are then skipped.
         */
        public ProjectionCollector(DriverConnectionBase connectionContext) throws Exception {
            if (null != connectionContext) {
                this.connection = connectionContext;
                this.filter = connectionContext.getColumnFilter();
                this.projectionRule = (ProjectionInclusionRule)
                    connectionContext.getOption(ConfigOption.ProjectionInclusionRuleManager);
            }
        }

        public void clear() {
            collected.clear();
        }

        public ItemList<ColumnReferenceItem> getCollected() {
            return collected;
        }

        @Override
        public void collect(EvalContext context, TableReference table, ColumnReferenceItem columnPart, ColumnDescriptor column) {
            String tableName = column.getTableName();
            String columnName = column.getColumnName();

            // When a table is given, its alias replaces the column's own table name for the filter
            // check.
            if (table != null) {
                tableName = table.getAlias();
            }

            String isPseudo = column.getProperty("IsPseudoColumn");
            boolean shouldSkip = false;

            // Unlike rewriteTable, a missing filter keeps pseudo columns here. The checks are
            // exclusive, so a hidden column never reaches the projection rule.
            if (StringUtil.toBoolean(isPseudo, false) && filter != null && !filter.allows(tableName, columnName)) {
                shouldSkip = true;
            } else if (column.isHidden()) {
                shouldSkip = true;
            } else if (projectionRule != null) {
                shouldSkip = !projectionRule.includes(column, context, connection);
            }

            if (!shouldSkip) {
                // Kept columns are qualified by the table passed in and named by column name, not
                // by label.
                collected.add(new ColumnExpression(table, column.getColumnName()));
            }
        }

        /**
         * Errors reported while collecting are ignored, and nothing is added for them.
         */
        @Override
        public void collectError(EvalContext context, TableReference table, ColumnReferenceItem column, FunctionException ex, boolean[] flags) {
        }
    }

    // Replaces wildcard items with the columns visible in the current scope while walking the tree.
    static class ScopedRewriter extends TreeRewriter {
        /**
         * The current scope; rewriteColumn and rewriteTableReference swap in a child scope and put
         * this one back after the base class has walked the node.
         */
        private ColumnScope scope;
        private final ProjectionCollector collector;

        public ScopedRewriter(ColumnScope scope, DriverConnectionBase connectionContext) throws Exception {
            this.scope = scope;
            this.collector = new ProjectionCollector(connectionContext);
        }

        /**
         * Rebuilds a list, replacing each wildcard with the columns the scope collects for it and
         * dropping elements that rewrite to null; the original list object is returned when
         * nothing changed.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected <T> ItemList<T> rewriteList(ItemList<T> elmList) throws Exception {
            ItemList<T> result = new ItemList<>();

            boolean modified = false;
            for (T elm : elmList) {
                T newElm = rewriteObject(elm);

                if (elm != newElm) {
                    modified = true;
                }

                // The wildcard is resolved from the original element, not from its rewritten form,
                // and it always marks the list as modified.
                if (elm instanceof WildcardExpression) {
                    modified = true;
                    scope.collectColumns((ColumnReferenceItem) elm, collector);

                    for (ColumnReferenceItem newItem : collector.getCollected()) {
                        result.add((T) newItem);
                    }

                    // Clearing after each wildcard keeps its columns from being added again for
                    // the next one.
                    collector.clear();
                    continue;
                }

                if (newElm != null) {
                    result.add(newElm);
                }
            }

            if (modified) {
                return result;
            }

            return elmList;
        }

        /**
         * A nested column reference is rewritten inside a child scope that has entered its nested
         * scope name; other columns use the current scope.
         */
        @Override
        protected ColumnReferenceItem rewriteColumn(ColumnReferenceItem start) throws Exception {
            ColumnReferenceItem result;

            if (start instanceof NestedColumnReference) {
                NestedColumnReference nestedReference = (NestedColumnReference) start;
                NestedScope nestedScope = nestedReference.getNested();

                ColumnScope oldScope = scope;
                scope = scope.createChild();
                scope.enterScope(nestedScope.getScopeName());

                result = super.rewriteColumn(start);
                // Putting the parent scope back after the walk keeps sibling items resolving
                // against the outer scope.
                scope = oldScope;
            } else {
                result = super.rewriteColumn(start);
            }

            return result;
        }

        @Override
        protected TableReference rewriteTableReference(TableReference start) throws Exception {
            TableReference result;

            // A derived table is rewritten inside a child scope that has entered its subquery, so
            // wildcards there see the subquery's tables.
            if (start.getSubquery() != null) {
                ColumnScope oldScope = scope;
                scope = scope.createChild();
                scope.enterQuery(start.getSubquery());
                result = super.rewriteTableReference(start);
                scope = oldScope;
            } else {
                result = super.rewriteTableReference(start);
            }

            return result;
        }

        @Override
        protected boolean rewriteNode(Statement node) throws Exception {
            // Every statement node is entered into the current scope before the base class
            // rewrites its parts.
            scope.enterStatement(node);
            return super.rewriteNode(node);
        }
    }

    /**
     * Supplies the table references that TableResolver.expandAll uses when expandWildcards turns
     * an unqualified wildcard into one wildcard per table.
     */
    static class DefaultTableNodeFactory implements TableNodeFactory {
        /**
         * Each kind keeps only its name, nested join or subquery plus the alias; catalog, schema,
         * joins and options are not carried over.
         */
        @Override
        public TableReference build(TableReference node, NodeType kind) {
            // Create simple TableReference
            if (NodeType.SimpleTable == kind) {
                return TableReference.builder(node.getName()).withAlias(node.getAlias()).build();
            }
            // Create TableReference from Join Node
            else if (NodeType.NestedJoin == kind) {
                return TableReference.builder(null).withNestedJoin(node.getNestedJoin()).withAlias(node.getAlias()).build();
            }
            // Create TableReference from Nested Select statement
            else if (NodeType.NestedQuery == kind) {
                return TableReference.builder(null).withSubquery(node.getSubquery()).withAlias(node.getAlias()).build();
            }
            // Create TableReference from Join Part
            else if (NodeType.JoinPart == kind) {
                return TableReference.builder(node.getName()).withAlias(node.getAlias())
                    .build();
            }

            // Any other kind falls back to name and alias, the same as a simple table.
            return TableReference.builder(node.getName()).withAlias(node.getAlias()).build();
        }

        @Override
        public boolean accepts(TableReference tableRef, NodeType kind) {
            // Pivot nodes are refused; every other kind is accepted and no node is skipped.
            if (NodeType.Pivot == kind) {
                return false;
            }

            return true;
        }

        @Override
        public boolean skipNode(TableReference tableRef, NodeType kind) {
            return false;
        }
    }
}
