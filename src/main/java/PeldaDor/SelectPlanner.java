/*
 * Plans a SELECT for one query scope. buildExpressions turns the node groups into position-sorted
 * root expressions, a leading item list, a trailing item list and grouped item lists, and it
 * collects their column nodes. resolveReference then binds those columns to table metadata,
 * splicing each "*" expansion into the root list. prepareJoins must run before anything that uses
 * the join planner. buildPlan then groups the columns per table, writes the SELECT text and
 * creates one statement per join suffix. applyPivot rewrites PIVOT/UNPIVOT selects into nested
 * selects, and createMergeJoin picks how nested results are merged. Renames found while
 * normalizing statements are kept in renamedColumns, which later column lookups read.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * One instance holds the state of one planning pass. Most of its lists are filled lazily by
 * buildExpressions and are then read, and in places changed in place, by the resolve and plan
 * methods.
 */
public class SelectPlanner implements QueryPlanner {
    private boolean debugMode;
    /**
     * Supplied by setTablesAndOrder and read only by buildExpressions, which walks its values in
     * key order. It must be set before the first buildExpressions call.
     */
    private TreeMap<String, NodeGroup> nodeGroups;
    /**
     * Null until buildExpressions runs; later calls return this same cached list. resolveAll
     * changes it in place by replacing each "*" node with its expansion.
     */
    private List<PlanNode> expressions;
    /**
     * Created empty by buildExpressions. It is handed to the join planner and to resolveAll, which
     * casts its first two entries, when present, to ItemGroup.
     */
    private List<PlanNode> expandedItems;
    /**
     * Number of visible root expressions. buildExpressions sets it, and resolveAll adds the
     * expansion size minus one for each "*" it splices in; for example, a "*" that becomes four
     * columns adds three.
     */
    private int outputCount = 0;
    /**
     * When a leading root exists, entry 0 is that root and the remaining entries are the leaves of
     * its subtree. Otherwise the list stays empty.
     */
    private List<PlanNode> leadingItems;
    private List<PlanNode> trailingItems;
    /**
     * One list per top-level grouping node, in position order, holding that node's expansion.
     * buildExpressions only appends to it.
     */
    private List<List<PlanNode>> groupedItems;
    /**
     * A root marked trailing becomes the trailing item only while this is true; otherwise it is
     * kept as an ordinary root.
     */
    private boolean trailingEnabled;
    private PlanContext context;
    /**
     * Table lists keyed by an int. prepareJoins and checkJoinInversion read key 0, so that key
     * must be stored before prepareJoins runs.
     */
    private HashMap<Integer, List<TableReference>> tableRefs;
    /**
     * Null until the first prepareJoins call creates it. canPushDown, setRenamedAlias, isAliased,
     * planFor, getRowCount, registerTable and the non-native buildPlan path all dereference it.
     */
    private JoinPlanner joinPlanner;
    /**
     * Column nodes gathered by collectColumns: those of the root expressions first, then those of
     * the first leading and first trailing subtree. resolveAll rebuilds it so that "*" copies are
     * included.
     */
    private List<ColumnNode> columns;
    /**
     * Maps a column node to the name that statement normalization gave it. recordRenamedColumns
     * fills it, and resolveColumns uses it in place of the node's own name when looking columns up
     * by name. Hashtable rejects null keys and null values.
     */
    private Hashtable<ColumnNode, String> renamedColumns;
    /**
     * Column names that a "*" expansion leaves out. They are compared case-insensitively, and null
     * means no name is excluded.
     */
    private ItemList<ColumnReferenceItem> filterColumns;
    /**
     * Sub-plans keyed by their statement. resolveAll binds the nodes of every sub-plan against
     * each table.
     */
    private Hashtable<SelectStatement, SubPlan> subPlans;
    private int maxRows;
    private int firstRow;
    /**
     * Extra nodes that are appended after the root expressions only when the join planner is
     * initialized.
     */
    private List<ExtraNode> extraItems;
    /**
     * Loaded from the options by loadDistinctSetting. createPlan ORs it with the distinct flag of
     * the join clauses.
     */
    private boolean alwaysDistinct;
    /**
     * Set by disableColumnTracking. It stops usage tracking even when the options enable it, but
     * only if it is set before the first buildExpressions call.
     */
    private boolean columnTrackingDisabled;

    /**
     * Result of buildPlan: one statement per join suffix, the distinct flag, and the clause index,
     * or -1 for a native query. The array is stored as given.
     */
    class PlanResult implements StatementPlan {
        private StatementWrapper[] statements;
        private boolean distinct;
        private int index;

        public PlanResult(StatementWrapper[] statements, boolean distinct, int index) {
            this.statements = statements;
            this.distinct = distinct;
            this.index = index;
        }

        @Override
        public StatementWrapper[] getStatements() {
            return statements;
        }

        @Override
        public boolean isDistinct() {
            return distinct;
        }

        @Override
        public int getIndex() {
            return index;
        }
    }

    /**
     * nodeGroups, expressions, columns and joinPlanner stay null here. setTablesAndOrder and
     * prepareJoins fill the ones that later calls depend on.
     */
    public SelectPlanner(final PlanContext context) {
        debugMode = false;
        outputCount = 0;
        leadingItems = new ArrayList<PlanNode>();
        trailingItems = new ArrayList<PlanNode>();
        groupedItems = new ArrayList<List<PlanNode>>();
        trailingEnabled = false;
        tableRefs = new HashMap<Integer, List<TableReference>>();
        renamedColumns = new Hashtable<ColumnNode, String>();
        subPlans = new Hashtable<SelectStatement, SubPlan>();
        maxRows = 0;
        firstRow = 0;
        columnTrackingDisabled = false;
        this.context = context;
    }

    /**
     * buildExpressions calls collectColumns with tracking only once and then caches its roots, so
     * a later call to this method has no effect on tracking.
     */
    public void disableColumnTracking() {
        columnTrackingDisabled = true;
    }

    /**
     * Rebuilds the columns list from the current roots and boundary items. When trackUsage is true
     * it also reports every column to a new usage collector. Before the list is stored, context is
     * attached to each column that asks for it, except external columns.
     */
    private void collectColumns(final boolean trackUsage) throws Exception {
        ArrayList<ColumnNode> collected = new ArrayList<ColumnNode>();
        // The collector exists only while tracking. Every use of it below is guarded by the same
        // flag, so it is never dereferenced while null.
        ColumnUsageCollector usageCollector = trackUsage ? new ColumnUsageCollector(context) : null;
        for (final PlanNode node : expressions) {
            final List<ColumnNode> nodeColumns = collectColumnNodes(node);
            collected.addAll(nodeColumns);
            if (trackUsage) {
                // Columns of a plain composite node are registered without their owner. The
                // columns of any other node, nested composites included, are registered together
                // with the node itself.
                if (node instanceof CompositeNode && !(node instanceof NestedCompositeNode)) {
                    usageCollector.addColumns(nodeColumns);
                } else {
                    usageCollector.addNodeColumns(node, nodeColumns);
                }
            }
        }
        // The collector is given the boundary lists as a whole, not their columns.
        if (trackUsage) {
            usageCollector.addBoundaryNodes(leadingItems, trailingItems);
        }
        // Boundary columns go after all root-expression columns, so in the final list root columns
        // always come first.
        ArrayList<ColumnNode> extraColumns = new ArrayList<ColumnNode>();
        // only the first leading and trailing node is visited; its subtree holds the rest
        for (final PlanNode node : leadingItems) {
            List<ColumnNode> nodeColumns = collectColumnNodes(node);
            extraColumns.addAll(nodeColumns);
            break;
        }
        for (final PlanNode node : trailingItems) {
            List<ColumnNode> nodeColumns = collectColumnNodes(node);
            extraColumns.addAll(nodeColumns);
            break;
        }
        // Copies each boundary column onto the end of the collected list, one by one, keeping
        // their order.
        for (final ColumnNode column : extraColumns) {
            collected.add(column);
        }
        // External columns are skipped even when they report that they need context.
        for (final ColumnNode column : collected) {
            if (column.needsContext() && !(column instanceof ExternalColumnNode)) {
                column.attachContext(context);
            }
        }
        // Replaces the previous list, so a second call, such as the one from resolveAll, drops
        // columns that are no longer reachable from the roots.
        columns = collected;
    }

    /**
     * Returns the leaves of the given nodes in depth-first order and drops the interior nodes
     * themselves. For example, the forest A(B, C(D)), E gives [B, D, E]. An atomic node is always
     * a leaf, even if it has children.
     */
    private List<PlanNode> flatten(final List<PlanElement> nodes) {
        ArrayList<PlanNode> result = new ArrayList<PlanNode>();
        for (final PlanElement node : nodes) {
            // An atomic node is kept whole and its children are never visited.
            if (node instanceof AtomicNode) {
                result.add(node);
            } else {
                List<PlanElement> children = node.getChildren();
                // A node whose child list is null or empty counts as a leaf.
                if (children == null || children.size() == 0) {
                    result.add(node);
                } else {
                    List<PlanNode> flattened = flatten(children);
                    result.addAll(flattened);
                }
            }
        }
        return result;
    }

    /**
     * Walks up through the parents to the topmost ancestor, and answers true only if that ancestor
     * is a TableScopeRoot. A node with no parent is tested itself.
     */
    private boolean isUnderTableScope(PlanNode node) {
        while (node.getParent() != null) {
            node = node.getParent();
        }
        return node instanceof TableScopeRoot;
    }

    /**
     * Reports whether the name matches any filter column, ignoring case. It returns false when no
     * filter list is set.
     */
    private boolean isFilteredColumn(final String name) {
        if (filterColumns != null) {
            for (final ColumnReferenceItem filterColumn : filterColumns) {
                if (StringUtil.equalsIgnoreCase(name, filterColumn.getColumnName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Binds column nodes in the subtree of node that belong to table. Children are handled first.
     * When a child returns a list of expansion columns, each one is registered on the parent
     * through addResolvedColumn and the list is dropped, so only the top call can hand a list
     * back. It returns null for non-column nodes, for columns of another table and for named
     * columns bound in place. For "*" it returns a new list of bound copies, which may be empty.
     */
    private List<ColumnNode> resolveColumns(final boolean rebindAlias, final boolean isJoin, final Hashtable<String, List<ColumnDescriptor>> metadataByName, final ColumnDescriptor[] metadata, final PlanNode node, final TableReference table, final int offset) throws Exception {
        List<PlanElement> children = node.getChildren();
        List<ColumnNode> resolved = null;
        if (children != null) {
            for (final PlanElement child : children) {
                resolved = resolveColumns(rebindAlias, isJoin, metadataByName, metadata, child, table, offset);
                if (resolved != null) {
                    for (final ColumnNode column : resolved) {
                        node.addResolvedColumn(child, column);
                    }
                    // Cleared so that an expansion from one child is never returned from this call
                    // or registered again.
                    resolved = null;
                }
            }
        }
        // The node's own column is handled only after all of its children have been processed.
        if (node instanceof ColumnNode) {
            final ColumnNode column = (ColumnNode) node;
            final boolean tableScope = this.isUnderTableScope(node);
            // Inside a table scope the table names are compared; elsewhere the aliases are
            // compared. For example, column t.x checked against a table aliased u returns null, so
            // the caller's loop can try the next table.
            final String columnTable = tableScope ? column.getTableRef().getName() : column.getTableRef().getAlias();
            final String targetTable = tableScope ? table.getName() : table.getAlias();
            if (!StringUtil.equalsIgnoreCase(columnTable, targetTable)) {
                return null;
            }
            boolean matched = false;
            // A "*" column expands to one copy per matching metadata row. Any "*" that reaches
            // this point counts as matched, even when no row qualifies.
            if (StringUtil.equalsIgnoreCase(column.getColumnName(), "*")) {
                resolved = new ArrayList<ColumnNode>();
                matched = true;
                // With de-duplication on, a column name and table alias pair already emitted is
                // skipped, so repeated metadata rows give one copy.
                final boolean deduplicate = this.getContext().getOptions().isDeduplicateColumns();
                HashSet<String> seenKeys = deduplicate ? new HashSet<String>() : null;
                for (final ColumnDescriptor meta : metadata) {
                    // In a join, only metadata rows whose table alias matches this table are used;
                    // filtered column names are always left out.
                    if ((!isJoin || StringUtil.equalsIgnoreCase(meta.getTableAlias(), table.getAlias())) && !isFilteredColumn(meta.getColumnName())) {
                        if (deduplicate) {
                            // The key joins the column name and the table alias, then lowercases
                            // them; for example, "Id" with alias "T" gives "idt".
                            final String key = (meta.getColumnName() + meta.getTableAlias()).toLowerCase();
                            if (seenKeys.contains(key)) {
                                continue;
                            }
                            seenKeys.add(key);
                        }
                        // Each copy gets its own binding, so the original "*" node stays unbound.
                        final ColumnNode copy = column.copy();
                        resolved.add(copy);
                        // The metadata ordinal is shifted by offset; for example, offset 10 with
                        // ordinal 2 binds to 12.
                        copy.bind(offset + meta.getOrdinal(), withTableAlias(rebindAlias, meta, table.getAlias()));
                    }
                }
            } else {
                // Named columns are bound in place and leave resolved null.
                ColumnDescriptor match = null;
                // A source name is matched first, against metadata column names, ignoring case,
                // and the first hit wins.
                if (column.hasSourceName()) {
                    for (final ColumnDescriptor meta : metadata) {
                        if (StringUtil.equalsIgnoreCase(meta.getColumnName(), column.getSourceName())) {
                            match = meta;
                            break;
                        }
                    }
                }
                // Falls back to a key lookup in metadataByName. The name used is the renamed name
                // when one was recorded, otherwise the column name.
                if (match == null) {
                    String name;
                    // A rename recorded by an earlier createPlan for this node is used in place of
                    // its own name.
                    if (renamedColumns.containsKey(column)) {
                        name = renamedColumns.get(column);
                    } else {
                        name = column.getColumnName();
                    }
                    // In a join the key gets "::" and the column's table alias, then is
                    // lowercased; for example, "Name" on alias "c" looks up "name::c". The keys of
                    // metadataByName must use this same form.
                    if (isJoin) {
                        name = name + "::" + column.getTableRef().getAlias();
                    }
                    name = name.toLowerCase();
                    if (metadataByName.containsKey(name)) {
                        final List<ColumnDescriptor> candidates = metadataByName.get(name);
                        // Several rows under one key are passed to SqlHelper.reportDuplicate, and
                        // the first candidate is still the one bound.
                        if (candidates.size() > 1) {
                            SqlHelper.reportDuplicate(candidates.get(0).getColumnName(), null);
                        }
                        match = candidates.get(0);
                    }
                }
                // Binds to the offset-shifted ordinal, and to a descriptor carrying this table's
                // alias when rebinding applies.
                if (match != null) {
                    matched = true;
                    column.bind(offset + match.getOrdinal(), withTableAlias(rebindAlias, match, table.getAlias()));
                }
            }
            // A non-pseudo column that finds no metadata stops planning with an error naming it as
            // qualifier.name, or by its bare name when it has no qualifier. Pseudo columns may
            // stay unbound.
            if (!matched && !column.isPseudoColumn()) {
                // The qualifier and name are read from the node, not from the column's table
                // reference.
                String qualifiedName = node.getQualifier();
                if (StringUtil.isEmpty(qualifiedName)) {
                    qualifiedName = node.getName();
                } else {
                    qualifiedName = qualifiedName + "." + node.getName();
                }
                throw ErrorFactory.create(new ErrorInfo(393217, "Column or function '" + qualifiedName + "' is not recognized"));
            }
        }
        return resolved;
    }

    /**
     * Returns the descriptor unchanged unless alias rebinding is requested. Otherwise it builds a
     * new ColumnDef that copies every attribute but takes tableAlias as the table alias.
     */
    private ColumnDescriptor withTableAlias(final boolean rebindAlias, final ColumnDescriptor column, final String tableAlias) {
        if (!rebindAlias) {
            return column;
        }
        // An alias that begins with the fixed nested-query prefix keeps the descriptor as it is,
        // even when rebinding is requested.
        if (tableAlias != null && tableAlias.startsWith("NESTED_QUERY_mq1234567890")) {
            return column;
        }
        // Properties are copied only when InternalTableName is non-empty; otherwise null is passed
        // for them.
        final String internalTableName = column.getProperty("InternalTableName");
        List<String> properties = null;
        // The property list holds names and values in turn, copies all existing properties, and
        // ends with an InternalTableName entry whose value is empty.
        if (internalTableName != null && internalTableName.length() > 0) {
            properties = new ArrayList<String>();
            final String[] names = column.getPropertyNames();
            for (int i = 0; i < names.length; ++i) {
                final String name = names[i];
                properties.add(name);
                properties.add(column.getProperty(name));
            }
            properties.add("InternalTableName");
            properties.add("");
        }
        // Ordinal, names, type and flags all come from the source descriptor; only the alias
        // changes.
        return new ColumnDef(column.getOrdinal(), column.getCatalogName(), column.getSchemaName(), column.getTableName(), tableAlias, column.getLabel(), column.getColumnName(), column.getType(), column.getTypeName(), column.getPrecision(), column.getScale(), column.getDisplaySize(), column.getNullability(), column.isAutoGenerated(), column.isCaseSensitive(), column.isSearchable(), column.isCurrency(), column.isKey(), column.isSigned(), column.isReadOnly(), column.isWritable(), properties);
    }

    /**
     * Groups the planner's columns by table and appends each table to tables in visiting order. In a
     * join, a column goes to the first joined table whose alias matches its qualifier. It is then
     * removed so no other table takes it. Columns whose qualifier matches no alias are left out.
     */
    private Hashtable<TableReference, List<ColumnNode>> collectTableColumns(final TableReference fromTable, final List<TableReference> tables) throws Exception {
        Hashtable<TableReference, List<ColumnNode>> columnsByTable = new Hashtable<TableReference, List<ColumnNode>>();
        // A single table takes only the columns whose table alias matches its own, through
        // findColumns.
        if (!fromTable.isJoin()) {
            columnsByTable.put(fromTable, this.findColumns(fromTable.getAlias()));
            tables.add(fromTable);
        } else {
            // For a join, findColumns(null) supplies every non-derived column, de-duplicated per
            // alias. The loop below then hands out this shared pool.
            List<ColumnNode> remaining = this.findColumns(null);
            for (final TableReference joinedTable : SqlHelper.getJoinedTables(fromTable)) {
                final String alias = joinedTable.getAlias();
                final List<ColumnNode> tableColumns = new ArrayList<ColumnNode>();
                columnsByTable.put(joinedTable, tableColumns);
                tables.add(joinedTable);
                // The index does not advance after a removal, because the next column then moves
                // into the same slot.
                for (int i = 0; i < remaining.size();) {
                    final ColumnNode column = remaining.get(i);
                    if (alias.equalsIgnoreCase(column.getQualifier())) {
                        remaining.remove(i);
                        tableColumns.add(column);
                    } else {
                        ++i;
                    }
                }
            }
        }
        return columnsByTable;
    }

    @Override
    public void setDebugMode(final boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public void setTablesAndOrder(final TreeMap<String, NodeGroup> nodeGroups, final boolean trailingEnabled) {
        this.nodeGroups = nodeGroups;
        this.trailingEnabled = trailingEnabled;
    }

    // Binds the column nodes of all items to the metadata of the given tables; "*" nodes are replaced by their expansion.
    private void resolveAll(final List<PlanNode> nodes, final List<PlanNode> groups, final TableReference fromTable, final List<TableReference> tables, final Hashtable<String, List<ColumnDescriptor>> metadataByName, final ColumnDescriptor[] metadata, final int offset) throws Exception {
        // Both flags come from the FROM reference, so they are the same for every table in the
        // loop.
        final boolean rebindAlias = fromTable.needsAliasRebinding();
        final boolean isJoin = fromTable.isJoin();
        // Each root is tried against every table. A returned "*" expansion replaces the root at
        // index i. For example, roots [a, *, b] with * giving [x, y, z] become [a, x, y, z, b]; i
        // grows by 2 so that the next step reaches b, and outputCount grows by 2.
        for (int i = 0; i < nodes.size(); ++i) {
            final PlanNode node = nodes.get(i);
            for (final TableReference table : tables) {
                List<ColumnNode> resolved = this.resolveColumns(rebindAlias, isJoin, metadataByName, metadata, node, table, offset);
                // The size test always holds, so any non-null list is spliced in, including an
                // empty one.
                if (resolved != null && resolved.size() >= 0) {
                    nodes.remove(i);
                    int index = i;
                    for (final ColumnNode column : resolved) {
                        nodes.add(index++, column);
                    }
                    // An empty expansion gives -1. This removes the node and steps i back so that
                    // the node that moved into its slot is visited.
                    int added = -1 + resolved.size();
                    i += added;
                    outputCount += added;
                }
            }
        }
        // Boundary items, sub-plan nodes and the first two expanded groups are bound for each
        // table, but their expansions are not spliced into any list.
        for (final TableReference table : tables) {
            for (final PlanNode node : leadingItems) {
                this.resolveColumns(rebindAlias, isJoin, metadataByName, metadata, node, table, offset);
                break;
            }
            for (final PlanNode node : trailingItems) {
                this.resolveColumns(rebindAlias, isJoin, metadataByName, metadata, node, table, offset);
                break;
            }
            for (final SubPlan subPlan : subPlans.values()) {
                for (final PlanElement element : subPlan.getNodes()) {
                    this.resolveColumns(rebindAlias, isJoin, metadataByName, metadata, element, table, offset);
                }
            }
            // At most the first two entries are used, and each one must be an ItemGroup for the
            // casts to succeed.
            ItemGroup firstGroup = groups.size() > 0 ? (ItemGroup) groups.get(0) : null;
            if (firstGroup != null) {
                for (final PlanNode node : firstGroup.getNodes()) {
                    this.resolveColumns(rebindAlias, isJoin, metadataByName, metadata, node, table, offset);
                }
                // The second group is resolved only when present; otherwise an empty list keeps
                // the loop from running.
                for (final PlanNode node : groups.size() > 1 ? ((ItemGroup) groups.get(1)).getNodes() : new ArrayList<PlanNode>()) {
                    this.resolveColumns(rebindAlias, isJoin, metadataByName, metadata, node, table, offset);
                }
            }
        }
        // Rebuilds columns without usage tracking so that spliced copies are included and replaced
        // nodes are dropped.
        this.collectColumns(false);
    }

    @Override
    public void resetNodes() throws Exception {
        if (expressions != null) {
            for (final PlanNode node : expressions) {
                node.reset();
            }
        }
        if (leadingItems != null) {
            for (final PlanNode node : leadingItems) {
                node.reset();
            }
        }
        if (trailingItems != null) {
            for (final PlanNode node : trailingItems) {
                node.reset();
            }
        }
    }

    /**
     * Does nothing when the context has no sub-plan.
     */
    private void attachToSubPlan(final List<PlanNode> roots) throws Exception {
        SubPlan subPlan = this.context.getSubPlan();
        if (subPlan != null) {
            subPlan.attach(roots);
        }
    }

    /**
     * Asks the join planner for an inversion over table list 0 and the current roots, and throws a
     * PlanException carrying it when one is found.
     */
    private void checkJoinInversion() throws Exception {
        JoinInversion inversion = this.joinPlanner.findJoinInversion(this.getTableRefs(0), this.buildExpressions());
        if (inversion != null) {
            throw new PlanException(PlanException.Reason.JOIN_INVERSION, inversion);
        }
    }

    @Override
    public void resolveReference(final TableReference fromTable, final List<TableReference> tables, final Hashtable<String, List<ColumnDescriptor>> metadataByName, final ColumnDescriptor[] metadata, final int offset) throws Exception {
        this.resolveAll(this.buildExpressions(), expandedItems, fromTable, tables, metadataByName, metadata, offset);
    }

    @Override
    public PlanContext getContext() {
        return context;
    }

    @Override
    public void loadDistinctSetting() {
        alwaysDistinct = getContext().getOptions().isAlwaysDistinct();
    }

    /**
     * Post-order collection: a node's descendant columns come before the node itself. For example,
     * f(c1, g(c2)) gives [c1, c2], and a bare column gives a list holding only itself.
     */
    public static List<ColumnNode> collectColumnNodes(final PlanNode node) {
        ArrayList<ColumnNode> result = new ArrayList<ColumnNode>();
        List<PlanElement> children = node.getChildren();
        if (children != null) {
            for (final PlanElement child : children) {
                result.addAll(collectColumnNodes(child));
            }
        }
        if (node instanceof ColumnNode) {
            result.add((ColumnNode) node);
        }
        return result;
    }

    /**
     * Writes catalog, schema and name, skipping the null parts and putting dots only between the
     * parts present. It then adds " AS " and the alias when the alias is non-empty, and then any
     * cross-apply filter text. Each identifier is written by CompositeNode.appendIdentifier.
     */
    private StringBuilder appendTableReference(StringBuilder builder, final TableReference table) throws Exception {
        boolean needsDot = false;
        // needsDot records whether an earlier part was written, so a lone table name gets no
        // leading dot.
        if (table.getCatalog() != null) {
            builder = CompositeNode.appendIdentifier(builder, table.getCatalog());
            needsDot = true;
        }
        if (table.getSchema() != null) {
            if (needsDot) {
                builder.append(".");
            }
            builder = CompositeNode.appendIdentifier(builder, table.getSchema());
            needsDot = true;
        }
        if (table.getName() != null) {
            if (needsDot) {
                builder.append(".");
            }
            builder = CompositeNode.appendIdentifier(builder, table.getName());
        }
        // An empty or null alias adds no AS clause.
        final String alias = table.getAlias();
        if (!StringUtil.isEmpty(alias)) {
            builder.append(" AS ");
            builder = CompositeNode.appendIdentifier(builder, alias);
        }
        // The cross-apply text is appended right after the alias, with no separator added here.
        final CrossApplyEntry filter = table.getCrossApply();
        if (filter != null) {
            builder.append(ExpressionFormatter.getInstance().formatFilter(filter));
        }
        return builder;
    }

    /**
     * Asks the join planner for the clauses, then builds one parsed statement per suffix.
     */
    private PlanResult createPlan(StringBuilder selectClause, final List<TableReference> tables, final TableReference fromTable, final String joinClause, final boolean pushDown, final DriverConnectionBase config) throws Exception {
        // The join planner returns the suffixes, the distinct flag and the index that the result
        // carries.
        JoinPlanner.Clauses clauses = this.joinPlanner.buildClauses(this.buildExpressions(), trailingItems, tables, fromTable, expandedItems, joinClause, pushDown);
        final String[] suffixes = clauses.getSuffixes();
        StatementWrapper[] statements = new StatementWrapper[suffixes.length];
        int count = 0;
        // Statements fill the array in suffix order, so entry k belongs to suffix k.
        for (final String suffix : suffixes) {
            // Every statement starts from a fresh copy of the shared SELECT prefix, with one space
            // before its suffix.
            final StringBuilder statementText = new StringBuilder(selectClause);
            statementText.append(" ").append(suffix);
            final StatementWrapper statement = StatementWrapper.parse(statementText.toString());
            final BindParams bindParams = context.getBindParams();
            // Parameters are bound only when the context holds at least one.
            if (bindParams != null && bindParams.size() > 0) {
                StatementBinder.bindParameters(statement, context.getBindParams(), config.getParameterOptions());
            }
            // Only statements with column aliases are normalized, which records renames, and then
            // given the dialect.
            if (statement.getStatement().getColumnAliases() != null) {
                this.recordRenamedColumns(config, statement);
                StatementBinder.applyDialect(context.getConfig().getDialect(), statement);
            }
            statements[count] = statement;
            ++count;
        }
        // Distinct if the clauses ask for it or the always-distinct option is on.
        return new PlanResult(statements, clauses.isDistinct() || alwaysDistinct, clauses.getIndex());
    }

    // Remembers the new names of columns that the statement normalization renamed.
    private void recordRenamedColumns(final DriverConnectionBase config, final StatementWrapper statement) throws Exception {
        // The map is cleared on each call, so after several suffixes only the renames of the last
        // statement remain.
        renamedColumns.clear();
        // The clones are taken so that the snapshot from before normalize stays unchanged.
        final ItemList<ColumnReferenceItem> before = (ItemList<ColumnReferenceItem>) statement.getSelect().getColumns().clone();
        statement.normalize(config.getRenameSettings(), config);
        final ItemList<ColumnReferenceItem> after = (ItemList<ColumnReferenceItem>) statement.getSelect().getColumns().clone();
        // For example, if "Order" on alias o becomes "Order_1", the node for o.Order maps to
        // "Order_1".
        for (int i = 0; i < before.size(); ++i) {
            final ColumnReferenceItem original = before.get(i);
            final ColumnReferenceItem renamed = after.get(i);
            if (!StringUtil.equalsIgnoreCase(original.getColumnName(), renamed.getColumnName())) {
                for (final ColumnNode column : columns) {
                    // Only originals that carry a table are considered; a node without a table
                    // reference is compared using an empty alias.
                    if (StringUtil.equalsIgnoreCase(column.getColumnName(), original.getColumnName()) && original.getTable() != null) {
                        final String tableAlias = (column.getTableRef() == null) ? "" : column.getTableRef().getAlias();
                        if (!StringUtil.equalsIgnoreCase(tableAlias, original.getTable().getAlias())) {
                            continue;
                        }
                        renamedColumns.put(column, renamed.getColumnName());
                    }
                }
            }
        }
    }

    /**
     * For each table it writes either a wildcard or implicit columns or an explicit column list,
     * followed by any pivot function. It then adds the FROM clause unless the FROM table is
     * virtual.
     */
    private StringBuilder buildSelectClause(final TableReference fromTable, final List<TableReference> tables, final Hashtable<TableReference, List<ColumnNode>> columnsByTable, final boolean distinct, final DriverConnectionBase config) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        if (distinct) {
            builder.append("DISTINCT ");
        }
        // True only when no table in the tables has any column. The first empty table then emits the
        // wildcard or implicit columns and clears the flag, so later empty tables emit nothing.
        boolean noColumnsSelected = true;
        // Finds out whether any table has columns at all.
        for (final TableReference table : tables) {
            List<ColumnNode> tableColumns = columnsByTable.get(table);
            if (tableColumns.size() > 0) {
                noColumnsSelected = false;
                break;
            }
        }
        // needsComma is true once anything has been written, so separators go only between items.
        boolean needsComma = false;
        for (final TableReference table : tables) {
            List<ColumnNode> tableColumns = columnsByTable.get(table);
            boolean noColumns = tableColumns.size() == 0;
            // hasAsterisk notes a "*" source column in this table; hasSpecialColumn notes pseudo
            // or source-named columns that must still be listed next to a wildcard.
            boolean hasAsterisk = false;
            boolean hasSpecialColumn = false;
            for (final ColumnNode column : tableColumns) {
                hasAsterisk = (hasAsterisk || StringUtil.equalsIgnoreCase(column.getSourceName(), "*"));
                hasSpecialColumn = (hasSpecialColumn || column.isPseudoColumn() || column.hasSourceName());
            }
            // With de-duplication on, a table that has columns never uses a wildcard, so its
            // columns are listed one by one.
            if (this.getContext().getOptions().isDeduplicateColumns() && tableColumns.size() > 0) {
                hasAsterisk = false;
            }
            // Tables with no columns and tables using "*" may emit a wildcard or implicit items.
            if (noColumns || hasAsterisk) {
                ExpressionFormatter expressionFormatter = ExpressionFormatter.getInstance();
                final ItemList items = new ItemList();
                // An empty table gets a wildcard only while nothing has been selected anywhere.
                // The wildcard is qualified by the table when the column map has entries.
                if (tableColumns.size() > 0 || noColumnsSelected) {
                    items.add(new WildcardExpression((columnsByTable.size() > 0) ? table : null));
                }
                // Only the first empty table in a query with no columns reaches this point.
                if (noColumnsSelected && tableColumns.size() == 0) {
                    // Implicit columns replace the wildcard only when the join planner cannot push
                    // down the FROM table and implicit columns exist.
                    if (!this.canPushDown(fromTable)) {
                        final ItemList<ColumnReferenceItem> implicitColumns = getImplicitColumns(config, table);
                        if (implicitColumns != null) {
                            items.clear();
                            items.addAll(implicitColumns);
                        }
                    }
                }
                // An empty table in a query that has columns elsewhere writes nothing here.
                if (items.size() > 0) {
                    if (needsComma) {
                        builder.append(", ");
                    }
                    builder.append(expressionFormatter.formatColumns(items));
                    needsComma = true;
                }
                noColumnsSelected = false;
            }
            // Without a wildcard every column is listed. With one, only pseudo and source-named
            // columns are listed after it.
            if (!hasAsterisk || hasSpecialColumn) {
                for (final ColumnNode column : tableColumns) {
                    // For example, columns [*, a pseudo column] write the wildcard item and then
                    // the pseudo column.
                    if (!hasAsterisk || column.isPseudoColumn() || column.hasSourceName()) {
                        if (needsComma) {
                            builder.append(", ");
                        }
                        builder = column.appendTo(builder);
                        needsComma = true;
                    }
                }
            }
            // A pivot table adds one function item holding the value column, the for-column
            // (UNPIVOT only) and the column IN values, each requalified to this table.
            if (table.getPivot() != null) {
                final PivotSpec pivot = table.getPivot();
                final ItemList pivotItems = new ItemList();
                pivotItems.add(pivot.getValueColumn());
                // PIVOT leaves the for-column out of the items.
                if (pivot.getType() == PivotType.UNPIVOT) {
                    pivotItems.add(pivot.getForColumn());
                }
                final Expression[] inValues = pivot.getInValues();
                for (final Expression inValue : inValues) {
                    // IN values that are not column references are left out.
                    if (inValue instanceof ColumnReferenceItem) {
                        pivotItems.add(this.requalify((ColumnReferenceItem) inValue, table));
                    }
                }
                // The marker function name tells PIVOT from UNPIVOT; the table alias, when
                // present, is passed with it.
                final String functionName = (pivot.getType() == PivotType.PIVOT) ? "_@@@PIVOT@@@_" : "_@@@UNPIVOT@@@_";
                final String alias = table.getAlias();
                final FunctionColumn functionColumn = StringUtil.isEmpty(alias) ? new FunctionColumn(functionName, pivotItems) : new FunctionColumn(functionName, alias, pivotItems);
                final ItemList functionItems = new ItemList();
                functionItems.add(functionColumn);
                builder.append(", ").append(ExpressionFormatter.getInstance().formatColumns(functionItems));
            }
        }
        // A virtual table name gets no FROM clause.
        if (!VirtualTable.matches(fromTable.getName())) {
            builder.append(" FROM ");
            // Joins and table functions use the shared formatter; plain tables use
            // appendTableReference.
            if (fromTable.isJoin()) {
                builder.append(ExpressionFormatter.getInstance().formatTableReference(fromTable));
            } else if (fromTable.isTableFunction()) {
                builder.append(ExpressionFormatter.getInstance().formatTableReference(fromTable));
            } else {
                builder = this.appendTableReference(builder, fromTable);
            }
        }
        return builder;
    }

    // Columns to project in place of "*" when nothing of the table is referenced.
    public static ItemList<ColumnReferenceItem> getImplicitColumns(final DriverConnectionBase config, final TableReference table) throws Exception {
        // The virtual-table check decides both the preserve-asterisk branch and where the metadata
        // comes from.
        final boolean virtualTable = VirtualTable.matches(table.getName());
        final boolean preserveAsterisk = config.getBooleanOption(ConfigOption.PreserveAsteriskProjection, false);
        // For a real table with the preserve option on, it returns either the expansion of "SELECT
        // * FROM" the table (when asterisk expansion is on) or a single wildcard on the table.
        if (!virtualTable && preserveAsterisk) {
            // The expansion is parsed from text built from the table's full name and expanded for
            // the connection's dialect.
            if (config.getBooleanOption(ConfigOption.ExpandAsteriskColumn, false)) {
                return StatementExpander.expand(StatementWrapper.parse("SELECT * FROM " + table.getFullName()), config.getDialect()).getSelect().getColumns();
            }
            // A single wildcard item that keeps "*" in the projection.
            final ItemList items = new ItemList();
            items.add(new WildcardExpression(table));
            return items;
        } else {
            // Otherwise the metadata comes from the virtual-table schema or from the connection.
            final ColumnDescriptor[] metadata = virtualTable ? VirtualTable.getSchemaReader().getColumns() : config.getColumns(table.getCatalog(), table.getSchema(), table.getName());
            // No metadata gives null, and the caller then keeps its wildcard.
            if (metadata.length == 0) {
                return null;
            }
            ItemList items = null;
            // All key columns are chosen, in metadata order; when there are none, the first
            // non-hidden column is chosen, and when all are hidden, the first column. For example,
            // [id hidden, name, age] with no keys gives [name].
            for (final ColumnDescriptor column : metadata) {
                if (column.isKey()) {
                    if (items == null) {
                        items = new ItemList();
                    }
                    items.add(markImplicit(new ColumnExpression(table, column.getLabel()), column));
                }
            }
            if (items != null) {
                return items;
            }
            // Runs only when no key column was found.
            ColumnDescriptor[] candidates;
            for (int count = (candidates = metadata).length, index = 0; index < count; ++index) {
                final ColumnDescriptor candidate = candidates[index];
                if (!candidate.isHidden()) {
                    items = new ItemList();
                    items.add(markImplicit(new ColumnExpression(table, candidate.getLabel()), candidate));
                    break;
                }
            }
            if (items != null) {
                return items;
            }
            // Every column is hidden, so the first column is used anyway; metadata is known not to
            // be empty here.
            items = new ItemList();
            items.add(markImplicit(new ColumnExpression(table, metadata[0].getLabel()), metadata[0]));
            return items;
        }
    }

    /**
     * Sets, as the expression's source column, a copy of the metadata with the extra property
     * implicit_item=yes, then returns the same expression object.
     */
    private static ColumnReferenceItem markImplicit(final ColumnExpression column, final ColumnDescriptor meta) {
        final Hashtable properties = new Hashtable();
        properties.put("implicit_item", "yes");
        // Built from the descriptor and the added property; the source descriptor itself is passed
        // in unchanged.
        final ColumnDescriptor implicitMeta = ColumnDescriptor.withProperties(meta, properties);
        column.setSourceColumn(new ColumnSource(implicitMeta));
        return column;
    }

    @Override
    public void registerTable(final TableReference table) throws Exception {
        List<TableReference> tables = new ArrayList<TableReference>();
        tables.add(table);
        // The one-element list stands in as the table list for this table alone.
        this.joinPlanner.prepareTable(this.buildExpressions(), trailingItems, tables, table, expandedItems, false);
    }

    @Override
    public List<PlanNode> buildExpressions() throws Exception {
        // The cache means that later changes to nodeGroups or trailingEnabled are not seen.
        if (expressions != null) {
            return expressions;
        }
        PlanNode leading = null;
        PlanNode trailing = null;
        HashSet<PlanNode> groupingNodes = null;
        HashSet<PlanNode> rootNodes = new HashSet<PlanNode>();
        // The groups are walked in TreeMap key order, which decides which leading or trailing root
        // is kept when there are several.
        for (NodeGroup group : nodeGroups.values()) {
            for (Object element : group.getNodes()) {
                PlanNode node = (PlanElement) element;
                // walk up to the root, keeping grouping nodes whose parent is not a grouping node
                while (node.getParent() != null) {
                    if (node.isGrouping() && !node.getParent().isGrouping()) {
                        if (groupingNodes == null) {
                            groupingNodes = new HashSet<PlanNode>();
                        }
                        groupingNodes.add(node);
                    }
                    node = node.getParent();
                }
                // When several roots are leading (or trailing), the last one visited wins, and the
                // others are dropped rather than kept as ordinary roots.
                if (node.isLeading()) {
                    leading = node;
                } else if (trailingEnabled && node.isTrailing() && !node.isHidden()) {
                    trailing = node;
                } else {
                    // A root that is itself grouping is also noted, since the climb above checks
                    // only nodes that have a parent.
                    if (node.isGrouping()) {
                        if (groupingNodes == null) {
                            groupingNodes = new HashSet<PlanNode>();
                        }
                        groupingNodes.add(node);
                    }
                    // The set keeps each root once, even when several group nodes share it.
                    if (rootNodes.contains(node)) {
                        continue;
                    }
                    rootNodes.add(node);
                }
            }
        }
        // The root goes first and is followed by the leaves of its subtree, which matches the
        // first-item-only reads in collectColumns and resolveAll.
        if (leading != null) {
            leadingItems = flatten(leading.getChildren());
            leadingItems.add(0, leading);
        }
        // The trailing list is built like the leading one, with the root first and its leaves
        // after it.
        if (trailing != null) {
            trailingItems = flatten(trailing.getChildren());
            trailingItems.add(0, trailing);
        }
        // Each noted grouping node must be a GroupingNode. Its leaf children are expanded and
        // appended as one group.
        if (groupingNodes != null) {
            List<PlanNode> sortedGroups = new ArrayList<PlanNode>();
            for (PlanNode groupingNode : groupingNodes) {
                sortedGroups.add(groupingNode);
            }
            // Sorting by position fixes the group order, which would otherwise follow HashSet
            // order.
            Collections.sort(sortedGroups, new PositionComparator());
            for (PlanNode groupingNode : sortedGroups) {
                List<PlanNode> children = flatten(groupingNode.getChildren());
                // expand receives only the leaves, not the interior nodes.
                List<PlanNode> expanded = ((GroupingNode) groupingNode).expand(children);
                groupedItems.add(expanded);
            }
        }
        // Roots that share a position keep their HashSet order, which is not defined.
        List<PlanNode> sortedRoots = new ArrayList<PlanNode>();
        for (PlanNode rootNode : rootNodes) {
            sortedRoots.add(rootNode);
        }
        // Orders the roots by position, lowest first.
        Collections.sort(sortedRoots, new PositionComparator());
        // Counts roots that are not hidden, trailing or auxiliary; for example, five roots with
        // one hidden and one auxiliary give 3.
        this.outputCount = 0;
        for (PlanNode rootNode : sortedRoots) {
            if (!rootNode.isHidden() && !rootNode.isTrailing() && !rootNode.isAuxiliary()) {
                ++this.outputCount;
            }
        }
        this.expressions = sortedRoots;
        this.expandedItems = new ArrayList<PlanNode>();
        // The roots are cached before columns are collected, because collectColumns iterates
        // expressions.
        this.collectColumns(getContext().getOptions().isColumnTrackingEnabled() && !columnTrackingDisabled);
        // Hands the sorted roots to the context's sub-plan, if any.
        this.attachToSubPlan(sortedRoots);
        return sortedRoots;
    }

    @Override
    public List<PlanNode> getExpandedItems() {
        return expandedItems;
    }

    @Override
    public int getOutputCount() {
        return outputCount;
    }

    @Override
    public void setMaxRows(final int maxRows) {
        this.maxRows = maxRows;
    }

    @Override
    public void setFirstRow(final int firstRow) {
        this.firstRow = firstRow;
    }

    @Override
    public List<PlanNode> getLeadingItems() {
        return leadingItems;
    }

    @Override
    public List<PlanNode> getTrailingItems() {
        return trailingItems;
    }

    @Override
    public List<List<PlanNode>> getGroupedItems() {
        return groupedItems;
    }

    @Override
    public List<TableReference> getTableRefs(int i) {
        return tableRefs.get(i);
    }

    @Override
    public void putTableRefs(int i, List<TableReference> refs) {
        if (tableRefs == null) {
            tableRefs = new HashMap<Integer, List<TableReference>>();
        }
        tableRefs.put(i, refs);
    }

    @Override
    public void prepareJoins(int limit, int offset) throws Exception {
        // The planner is assigned before initialization, so a failure in the steps below leaves it
        // set.
        if (joinPlanner == null) {
            joinPlanner = new JoinPlanner(limit, offset, context);
            List<PlanNode> nodes;
            // A new list is built so that appending the extra items does not change the cached
            // roots.
            if (extraItems != null) {
                nodes = new ArrayList<PlanNode>();
                for (PlanNode expression : buildExpressions()) {
                    nodes.add(expression);
                }
                for (PlanNode expression : extraItems) {
                    nodes.add(expression);
                }
            } else {
                nodes = buildExpressions();
            }
            // Initialization sees the extra items, but join analysis and the inversion check see
            // only the roots.
            joinPlanner.initialize(nodes, tableRefs.get(0), null);
            joinPlanner.analyzeJoins(getTableRefs(0), buildExpressions());
            // May throw a PlanException when a join inversion is found.
            checkJoinInversion();
        }
    }

    @Override
    public boolean canPushDown(TableReference table) {
        return joinPlanner.canPushDown(table);
    }

    @Override
    public void setRenamedAlias(TableReference table, String alias) {
        joinPlanner.setRenamedAlias(table, alias);
    }

    @Override
    public boolean isAliased(TableReference table) {
        return joinPlanner.isAliased(table);
    }

    @Override
    public JoinStep planFor(TableReference table, int i) throws Exception {
        return joinPlanner.planFor(table, i, null);
    }

    @Override
    public StatementPlan buildPlan(boolean distinct, boolean canPushDown, TableReference fromTable) throws Exception {
        // Both the function check and the option must hold; otherwise the normal path runs.
        if (StatementClassifier.isNativeQueryFunction(fromTable) && getContext().getOptions().isNativeQueryEnabled()) {
            ItemList arguments = fromTable.getTableFunction().getArguments();
            // Anything other than exactly one argument is an error.
            if (arguments != null && arguments.size() == 1) {
                StringBuilder buffer = new StringBuilder();
                Expression expression = (Expression) arguments.get(0);
                SqlValue constVal = expression.getValue();
                // Only a constant string value is accepted; its text becomes the whole statement.
                if (constVal != null && constVal.getDataType() == DataType.STRING) {
                    buffer.append(constVal.toText("Unknown native query"));
                    String sql = buffer.toString();
                    UnparsedStatement exprNode = new UnparsedStatement(new TokenReader(sql), null);
                    StatementWrapper nativeStatement = new StatementWrapper(sql, exprNode, ParseMode.UNPARSED);
                    StatementWrapper[] nativeStatements = {nativeStatement};
                    // A native query is never distinct and uses index -1.
                    return new PlanResult(nativeStatements, false, -1);
                } else {
                    throw ErrorFactory.create(new ErrorInfo(393217, "Cannot extract the native query"));
                }
            } else {
                throw ErrorFactory.create(new ErrorInfo(393217, "The native query cannot be spotted from the SELECT statement with table-valued function"));
            }
        } else {
            // collectTableColumns fills refs in visit order, and that order sets the SELECT column
            // order.
            List<TableReference> refs = new ArrayList<TableReference>();
            Hashtable<TableReference, List<ColumnNode>> tables = collectTableColumns(fromTable, refs);
            DriverConnectionBase config = getContext().getConfig();
            StringBuilder statement = buildSelectClause(fromTable, refs, tables, distinct, config);
            // The join clause comes from the join planner, so prepareJoins must have run first.
            String join = joinPlanner.getJoinClause(fromTable);
            return createPlan(statement, refs, fromTable, join, canPushDown, config);
        }
    }

    /**
     * Wildcards become a wildcard on table. Column expressions are rebuilt on table with the same
     * name, alias and source column. Any other kind is returned unchanged.
     */
    private Expression requalify(ColumnReferenceItem column, final TableReference table) {
        // Only the two handled kinds are replaced; other kinds reach the return as the original
        // object.
        if (column instanceof ColumnExpression || column instanceof WildcardExpression) {
            if (column instanceof WildcardExpression) {
                column = new WildcardExpression(table);
            } else {
                final ColumnSource source = ((ColumnExpression) column).getSourceColumn();
                column = new ColumnExpression(table, column.getName(), column.getAlias());
                ((ColumnExpression) column).setSourceColumn(source);
            }
        }
        return column;
    }

    @Override
    public List<ColumnNode> findColumns(final String tableAlias) throws Exception {
        // Makes sure columns has been collected.
        this.buildExpressions();
        final HashSet<String> seenKeys = new HashSet<String>();
        final List<ColumnNode> result = new ArrayList<ColumnNode>();
        // Reads the current columns list, which resolveAll rebuilds after binding.
        for (final ColumnNode column : columns) {
            // Every column must have a table reference; otherwise the check fails.
            Requirements.check(column.getTableRef() != null, "A column node must have a table reference");
            // The alias match ignores case, and a derived column can still match when an alias is
            // given.
            if ((tableAlias == null && !(column instanceof DerivedColumnNode)) || StringUtil.equalsIgnoreCase(column.getTableRef().getAlias(), tableAlias)) {
                // Auxiliary pseudo columns that are not leading are skipped. Server-function,
                // computed, trailing, hidden and leading ones cannot be sent, so they raise an
                // error.
                if (column.isPseudoColumn()) {
                    // Skipped pseudo columns never reach the error check below.
                    if (column.isAuxiliary() && !column.isLeading()) {
                        continue;
                    }
                    // A pseudo column that reaches here with any of these flags raises an error
                    // naming it.
                    if (column.isServerFunction() || column.isComputed() || column.isTrailing() || column.isHidden() || column.isLeading()) {
                        throw ErrorFactory.create(new ErrorInfo("Query cannot be executed since there are no results for server function or pseudo-column value: " + column.getName()));
                    }
                }
                // The key is the uppercased column name, with "->alias" added when tableAlias is
                // null, and then "->" and the uppercased source name when present.
                final String columnName = column.getColumnName();
                String key = columnName;
                if (key != null) {
                    final String alias = column.getTableRef().getAlias();
                    // For example, "id" on alias a with source "ID" and a null tableAlias gives
                    // "ID->A->ID".
                    if (tableAlias == null && alias != null) {
                        key = key + "->" + alias;
                    }
                    key = key.toUpperCase();
                }
                // A column with no name but with a source name is keyed by its source name alone.
                if (column.hasSourceName()) {
                    final String sourceName = column.getSourceName();
                    if (sourceName != null) {
                        String upperCase = sourceName.toUpperCase();
                        if (key != null) {
                            key = key + "->" + upperCase;
                        } else {
                            key = upperCase;
                        }
                    }
                }
                // A column with neither name nor source has a null key, so only the first such
                // column is kept.
                if (seenKeys.contains(key)) {
                    continue;
                }
                seenKeys.add(key);
                result.add(column);
            }
        }
        return result;
    }

    // Rewrites a PIVOT/UNPIVOT select into nested selects that aggregate the pivoted values.
    @Override
    public SelectStatement applyPivot(final SelectStatement select, final TableReference table, final String[] columnNames) throws Exception {
        // Both cases return before anything is changed.
        if (table.getPivot() == null || select == null) {
            return null;
        }
        // The select must be a ScopeContext because the final wrap casts it.
        if (!(select instanceof ScopeContext)) {
            return null;
        }
        final PivotSpec pivot = table.getPivot();
        // A missing alias becomes the empty string for every reference built below.
        final String alias = StringUtil.isEmpty(table.getAlias()) ? "" : table.getAlias();
        // PIVOT requires its value column to be an aggregate function call.
        if (pivot.getType() == PivotType.PIVOT && (!(pivot.getValueColumn() instanceof FunctionColumn) || !SqlHelper.isAggregateFunction(pivot.getValueColumn().getName()))) {
            throw ErrorFactory.create(new ErrorInfo(393217, "Wrong pivot column specified."));
        }
        final ItemList<ColumnReferenceItem> addedColumns = new ItemList<ColumnReferenceItem>();
        // Columns named in columnNames that are neither pivot columns nor the PIVOT for-column are
        // added, qualified by the alias.
        if (columnNames != null) {
            // The pivot columns are the UNPIVOT IN values, or every column argument found inside
            // the PIVOT aggregate.
            final ItemList<ColumnReferenceItem> pivotColumns = (pivot.getType() == PivotType.UNPIVOT) ? this.columnItems(pivot.getInValues()) : this.collectAggregateArguments(pivot.getValueColumn(), null);
            for (int index = 0; index < columnNames.length; ++index) {
                final String name = columnNames[index];
                // The PIVOT for-column is never added; for UNPIVOT no name is skipped here.
                if (pivot.getType() != PivotType.PIVOT || !StringUtil.equalsIgnoreCase(name, pivot.getForColumn().getName())) {
                    boolean found = false;
                    for (final ColumnReferenceItem pivotColumn : pivotColumns) {
                        if (StringUtil.equalsIgnoreCase(name, pivotColumn.getName())) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        continue;
                    }
                    // Each added column is qualified by a table reference built from the alias
                    // alone and uses its own name as its alias.
                    final TableReference aliasRef = TableReference.builder(alias).withAlias(alias).build();
                    addedColumns.add(new ColumnExpression(aliasRef, name, name));
                }
            }
        }
        // Only PIVOT has IN columns; for UNPIVOT this stays null and chooses the branch below.
        final ItemList<ColumnReferenceItem> inColumns = (pivot.getType() == PivotType.PIVOT) ? this.columnItems(pivot.getInValues()) : null;
        final ItemList<ColumnReferenceItem> keptColumns = new ItemList<ColumnReferenceItem>();
        // Wildcards and "*" columns are always dropped.
        for (final ColumnReferenceItem column : select.getColumns()) {
            // Names are compared with sameText, so matches ignore case and tables.
            if (!(column instanceof WildcardExpression) && !StringUtil.equalsIgnoreCase(column.getName(), "*")) {
                if (inColumns != null) {
                    boolean found = false;
                    for (final ColumnReferenceItem inColumn : inColumns) {
                        if (this.sameText(column, inColumn)) {
                            found = true;
                            break;
                        }
                    }
                    for (final ColumnReferenceItem addedColumn : addedColumns) {
                        if (this.sameText(column, addedColumn)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        continue;
                    }
                    keptColumns.add(column);
                } else {
                    // UNPIVOT drops the for-column and the value column and keeps every other
                    // named column.
                    if (this.sameText(column, pivot.getForColumn()) || this.sameText(column, pivot.getValueColumn())) {
                        continue;
                    }
                    keptColumns.add(column);
                }
            }
        }
        // Inserting from the end at index 0 keeps the original order; for example, added [a, b]
        // and kept [x] give [a, b, x].
        for (int count = addedColumns.size(), index = count - 1; index >= 0; --index) {
            keptColumns.add(0, addedColumns.get(index));
        }
        select.setColumns(keptColumns);
        // Same table, subquery, join, options, function and cross-apply, but with no pivot, so the
        // rewrite does not recurse.
        TableReference source =
                TableReference.builder(table.getCatalog(),
                        table.getSchema(),
                        table.getName()).withAlias(alias).withSubquery(table.getSubquery()).withJoin(table.getJoin()).withOptions(table.getOptions()).withTableFunction(table.getTableFunction()).withCrossApply(table.getCrossApply()).withPivot(null).build();
        // PIVOT wraps an inner grouped select in an outer aggregating select. The last kept column
        // must be a FunctionColumn.
        if (pivot.getType() == PivotType.PIVOT) {
            final ItemList innerColumns = new ItemList();
            final ItemList<ColumnReferenceItem> innerGroupBy = new ItemList<ColumnReferenceItem>();
            final int count = keptColumns.size();
            // All kept columns but the last. innerColumns keeps their order, while innerGroupBy
            // gets them reversed; for example, kept [a, b, p] give inner columns [a, b, for,
            // value] and group by [b, a, for].
            for (int index = count - 2; index >= 0; --index) {
                final ColumnReferenceItem column = keptColumns.get(index);
                innerColumns.add(0, column);
                innerGroupBy.add(column);
            }
            // The for-column is added to both lists after the kept columns.
            innerGroupBy.add(pivot.getForColumn());
            innerColumns.add(pivot.getForColumn());
            innerColumns.add(pivot.getValueColumn());
            // Both nested selects share the original select's context.
            final ScopeContext innerSelect = new ScopeContext(select.getContext());
            innerSelect.setColumns(innerColumns);
            innerSelect.setFrom(source);
            innerSelect.setGroupBy(innerGroupBy, false);
            // The inner select becomes an aliased subquery for the outer one.
            final TableReference innerSource = TableReference.builder(null).withSubquery(innerSelect).withAlias(alias).build();
            final ItemList outerColumns = new ItemList();
            final ItemList outerGroupBy = new ItemList();
            // Clones of the kept columns except the last are both projected and grouped.
            for (int i = 0; i < keptColumns.size() - 1; ++i) {
                final ColumnReferenceItem copy = (ColumnReferenceItem) keptColumns.get(i).clone();
                outerColumns.add(copy);
                outerGroupBy.add(copy);
            }
            // A marker function and alias name the aggregation; COUNT gets its own alias.
            final String aggregationFunction = "_@@@PIVOT_AGGREGATION@@@_";
            // The COUNT check ignores case.
            final String aggregationAlias = StringUtil.equalsIgnoreCase(pivot.getValueColumn().getName(), FunctionNames.COUNT) ? "_@@@PIVOT_COUNT_AGGREGATION@@@_" : "_@@@PIVOT_AGGREGATION@@@_";
            final ItemList pivotArguments = new ItemList();
            final String valueName = pivot.getValueColumn().getColumnName();
            pivotArguments.add(pivot.getForColumn());
            pivotArguments.add(new ColumnExpression(valueName));
            // The aggregation wraps PIVOT_VALUE(for-column, value column name).
            final FunctionColumn pivotValue = new FunctionColumn(PivotFunctions.PIVOT_VALUE, pivotArguments);
            final ItemList aggregationArguments = new ItemList();
            aggregationArguments.add(pivotValue);
            final FunctionColumn aggregation = new FunctionColumn(aggregationFunction, aggregationAlias, aggregationArguments);
            outerColumns.add(aggregation);
            final ScopeContext outerSelect = new ScopeContext(select.getContext());
            outerSelect.setColumns(outerColumns);
            outerSelect.setFrom(innerSource);
            outerSelect.setGroupBy(outerGroupBy, false);
            // The outer select becomes the new source, and the first argument of the last kept
            // function is pointed at the aggregation alias.
            source = TableReference.builder(null).withSubquery(new NestedSelect(outerSelect, false, NestedSelect.Mode.Immediate)).withAlias(alias).build();
            ((FunctionColumn) keptColumns.get(keptColumns.size() - 1)).getArguments().set(0, new ColumnExpression(aggregationAlias));
        }
        // The original select now reads from the rewritten or unpivoted source.
        select.setFrom(source);
        return new NestedSelect((ScopeContext) select, false, NestedSelect.Mode.Immediate);
    }

    /**
     * Keeps only the column references, in order; any other expressions are dropped.
     */
    private ItemList<ColumnReferenceItem> columnItems(final Expression[] expressions) {
        final ItemList<ColumnReferenceItem> result = new ItemList<ColumnReferenceItem>();
        Expression[] items;
        for (int length = (items = expressions).length, i = 0; i < length; ++i) {
            final Expression expression = items[i];
            if (expression instanceof ColumnReferenceItem) {
                result.add((ColumnReferenceItem) expression);
            }
        }
        return result;
    }

    /**
     * Collects the column arguments of an aggregate, going down into nested function arguments.
     * Every function met must itself be an aggregate; otherwise an error is raised. For example,
     * SUM(MAX(y)) gives [y].
     */
    private ItemList<ColumnReferenceItem> collectAggregateArguments(final ColumnReferenceItem column, ItemList<ColumnReferenceItem> arguments) throws Exception {
        final String name = column.getName();
        // The check also applies to nested functions, so a non-aggregate inside an aggregate
        // fails.
        if (!(column instanceof FunctionColumn) || !SqlHelper.isAggregateFunction(name)) {
            throw ErrorFactory.create(new ErrorInfo(393217, "Incorrect column " + name + ". Aggregate function expected."));
        }
        if (arguments == null) {
            arguments = new ItemList<ColumnReferenceItem>();
        }
        // Arguments that are neither column expressions nor functions are skipped.
        for (final Expression argument : ((FunctionColumn) column).getArguments()) {
            if (argument instanceof ColumnExpression) {
                arguments.add((ColumnExpression) argument);
            } else {
                if (!(argument instanceof FunctionColumn)) {
                    continue;
                }
                // The same list is passed down and returned, so nested columns are appended in
                // order.
                arguments = this.collectAggregateArguments((FunctionColumn) argument, arguments);
            }
        }
        return arguments;
    }

    /**
     * Compares names only, ignoring case and table qualifiers.
     */
    private boolean sameText(final ColumnReferenceItem first, final ColumnReferenceItem second) {
        return StringUtil.equalsIgnoreCase(first.getName(), second.getName());
    }

    @Override
    public void setFilterColumns(final ItemList<ColumnReferenceItem> filterColumns) {
        this.filterColumns = filterColumns;
    }

    @Override
    public void setExtraItems(final List<ExtraNode> extraItems) {
        this.extraItems = extraItems;
    }

    @Override
    public void registerSubPlan(final SelectStatement selectStatement, final SubPlan subPlan) {
        subPlans.put(selectStatement, subPlan);
    }

    @Override
    public SubPlan getSubPlan(final SelectStatement selectStatement) {
        return subPlans.get(selectStatement);
    }

    @Override
    public int getRowCount(final JoinType joinType) {
        return joinPlanner.getRowCount(joinType);
    }

    @Override
    public SqlRewriteHook createMergeJoin(final TableReference nestedTable, final MergeInput mergeInput) throws Exception {
        DefaultMergeStrategy strategy = null;
        SelectStatement currentSelect = null;
        // Without a current query, no strategy is chosen here and the fallback below decides.
        if (context.getQueryState().getCurrentQuery() != null && context.getQueryState().getCurrentQuery().getQuery() != null) {
            currentSelect = context.getQueryState().getCurrentQuery().getQuery().getSelect();
        }
        if (currentSelect != null) {
            // The NESTED_QUERY name check and the merge-join-disabled option do not apply in this
            // branch.
            if (currentSelect instanceof NestedSelect && ((NestedSelect) currentSelect).containsTable(nestedTable)) {
                final boolean mergeOptimizationDisabled = context.getConfig().getBooleanProperty("DisableMergeOptimization", false);
                if (!mergeOptimizationDisabled) {
                    strategy = new MergeJoinStrategy(mergeInput);
                }
            } else {
                // The ordered path needs merge joins and merge optimization both enabled, a table
                // sequence, and a nested-query table name.
                final boolean mergeJoinDisabled = context.getOptions().isMergeJoinDisabled();
                if (!mergeJoinDisabled) {
                    final boolean mergeOptimizationDisabled = context.getConfig().getBooleanProperty("DisableMergeOptimization", false);
                    if (!mergeOptimizationDisabled) {
                        final QueryState queryState = context.getQueryState();
                        final List<TableReference> tables = queryState.getTableSequence();
                        // The name prefix test is case-sensitive.
                        if (tables != null && nestedTable.getName().startsWith("NESTED_QUERY")) {
                            TableReference orderedTable = null;
                            int orderedIndex = -1;
                            final List<TableReference> visited = new ArrayList<TableReference>();
                            int i = 0;
                            // Collects every table up to and including the nested table, found by
                            // identity, and stops there.
                            while (i < tables.size()) {
                                final TableReference table = tables.get(i);
                                visited.add(table);
                                // The candidate is the table two places later and must have
                                // ordered join info. For example, with [A, B, N, C, A2] and N at
                                // 2, the candidate is A2.
                                if (nestedTable == table) {
                                    if (i + 2 < tables.size()) {
                                        final TableReference candidate = tables.get(i + 2);
                                        // When no candidate qualifies, the loop still stops at the
                                        // nested table.
                                        if (candidate.getJoinInfo() != null && candidate.getJoinInfo().ordered) {
                                            orderedTable = candidate;
                                            orderedIndex = i;
                                        }
                                    }
                                    break;
                                }
                                ++i;
                            }
                            // The candidate counts only if a table before the nested one has the
                            // same name, ignoring case.
                            if (orderedTable != null) {
                                // Only indexes below the nested table are checked.
                                for (int j = 0; j < orderedIndex; ++j) {
                                    final TableReference earlierTable = tables.get(j);
                                    if (StringUtil.equalsIgnoreCase(orderedTable.getName(), earlierTable.getName())) {
                                        // Ordering columns come from the visited tables, the
                                        // nested table included.
                                        final List<ColumnNode> orderingColumns = this.joinPlanner.getOrderingColumns(visited);
                                        final List<ColumnReferenceItem> nativeOrder = queryState.getNativeOrderColumns(orderedTable.getName());
                                        // Both lists are needed, or no ordered strategy is built.
                                        if (orderingColumns != null && nativeOrder != null) {
                                            final List<ColumnNode> slicingKeys = new ArrayList<ColumnNode>();
                                            // Every native order column must match at least one
                                            // ordering column by table name and column name, or
                                            // the keys are cleared. One order column may add
                                            // several matches.
                                            for (final ColumnReferenceItem orderColumn : nativeOrder) {
                                                boolean matched = false;
                                                for (final ColumnNode column : orderingColumns) {
                                                    if (StringUtil.equalsIgnoreCase(orderColumn.getTable().getName(), column.getTableRef().getName()) && StringUtil.equalsIgnoreCase(orderColumn.getColumnName(), column.getColumnName())) {
                                                        matched = true;
                                                        slicingKeys.add(column);
                                                    }
                                                }
                                                // A single unmatched column clears all keys, so the
                                                // strategy falls back.
                                                if (!matched) {
                                                    slicingKeys.clear();
                                                    break;
                                                }
                                            }
                                            // An ordered strategy is chosen only when slicing keys
                                            // remain.
                                            if (slicingKeys.size() > 0) {
                                                strategy = new OrderedMergeStrategy(slicingKeys, mergeInput);
                                                // Records the table's full name in the query
                                                // attributes.
                                                context.getQueryState().getAttributes().put("TableWithNativeOrderForSlicingKeys", orderedTable.getFullName());
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when no earlier branch set a strategy.
        if (strategy == null) {
            // Any non-empty value of this property chooses a merge join.
            final String testMergeJoining = context.getConfig().getProperty("emTestMergeJoining");
            if (testMergeJoining != null && testMergeJoining.length() > 0) {
                strategy = new MergeJoinStrategy(mergeInput);
            } else {
                strategy = new DefaultMergeStrategy(mergeInput);
            }
        }
        return strategy;
    }

    /**
     * Orders plan nodes by ascending position, casting both arguments to PlanNode.
     */
    public class PositionComparator implements Comparator {
        /**
         * Returns the position difference; for example, positions 3 and 7 give -4, so 3 sorts
         * first.
         */
        public int compareByPosition(final PlanNode first, final PlanNode second) {
            return first.getPosition() - second.getPosition();
        }

        @Override
        public int compare(final Object left, final Object right) {
            return this.compareByPosition((PlanNode) left, (PlanNode) right);
        }
    }
}
