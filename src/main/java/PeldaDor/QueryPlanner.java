/*
 * The interface declares signatures only. Setters pass in the debug mode, node groups, row limits,
 * filter columns and extra items. Getters return plan node lists, table references, join steps,
 * sub-plans and the final StatementPlan.
 */
package PeldaDor;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * Plans one SELECT level: binds its plan nodes to table metadata and produces the statements to
 * send to the source, with the join decisions.
 */
public interface QueryPlanner
{
    void setDebugMode(boolean debugMode);

    /**
     * The TreeMap hands the node groups back sorted by their String keys.
     */
    void setTablesAndOrder(TreeMap<String, NodeGroup> nodeGroups, boolean trailingEnabled);

    void resetNodes() throws Exception;

    /**
     * metadataByName maps a name to its column descriptors, and offset is passed together with the
     * metadata array.
     */
    void resolveReference(TableReference fromTable, List<TableReference> tables, Hashtable<String, List<ColumnDescriptor>> metadataByName, ColumnDescriptor[] metadata, int offset) throws Exception;

    PlanContext getContext();

    void loadDistinctSetting();

    void registerTable(TableReference table) throws Exception;

    List<PlanNode> buildExpressions() throws Exception;

    List<PlanNode> getExpandedItems();

    int getOutputCount();

    void setMaxRows(int maxRows);

    void setFirstRow(int firstRow);

    List<PlanNode> getLeadingItems();

    List<PlanNode> getTrailingItems();

    List<List<PlanNode>> getGroupedItems();

    /**
     * getTableRefs and putTableRefs read and write the list kept under the same index i.
     */
    List<TableReference> getTableRefs(int i);

    void putTableRefs(int i, List<TableReference> refs);

    /**
     * Limit and offset come in here as arguments, separate from the values given to setMaxRows and
     * setFirstRow.
     */
    void prepareJoins(int limit, int offset) throws Exception;

    boolean canPushDown(TableReference table);

    void setRenamedAlias(TableReference table, String alias);

    boolean isAliased(TableReference table);

    JoinStep planFor(TableReference table, int i) throws Exception;

    StatementPlan buildPlan(boolean distinct, boolean canPushDown, TableReference fromTable) throws Exception;

    List<ColumnNode> findColumns(String tableAlias) throws Exception;

    SelectStatement applyPivot(SelectStatement select, TableReference table, String[] columnNames) throws Exception;

    void setFilterColumns(ItemList<ColumnReferenceItem> filterColumns);

    void setExtraItems(List<ExtraNode> extraItems);

    /**
     * getSubPlan takes the same SelectStatement, so a statement is the key for both calls.
     */
    void registerSubPlan(SelectStatement selectStatement, SubPlan subPlan);

    SubPlan getSubPlan(SelectStatement selectStatement);

    int getRowCount(JoinType joinType);

    SqlRewriteHook createMergeJoin(TableReference nestedTable, MergeInput mergeInput) throws Exception;
}
