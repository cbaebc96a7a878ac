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

    void setTablesAndOrder(TreeMap<String, NodeGroup> nodeGroups, boolean trailingEnabled);

    void resetNodes() throws Exception;

    void resolveReference(TableReference qualifiedName2, List<TableReference> list, Hashtable<String, List<ColumnDescriptor>> hashtable, ColumnDescriptor[] array, int offset) throws Exception;

    PlanContext getContext();

    void loadDistinctSetting();

    void registerTable(TableReference qualifiedName2) throws Exception;

    List<PlanNode> buildExpressions() throws Exception;

    List<PlanNode> getExpandedItems();

    int getOutputCount();

    void setMaxRows(int maxRows);

    void setFirstRow(int firstRow);

    List<PlanNode> getLeadingItems();

    List<PlanNode> getTrailingItems();

    List<List<PlanNode>> getGroupedItems();

    List<TableReference> getTableRefs(int i);

    void putTableRefs(int i, List<TableReference> refs);

    void prepareJoins(int limit, int offset) throws Exception;

    boolean canPushDown(TableReference qualifiedName2);

    void setRenamedAlias(TableReference qualifiedName2, String alias);

    boolean isAliased(TableReference qualifiedName2);

    JoinStep planFor(TableReference qualifiedName2, int i) throws Exception;

    StatementPlan buildPlan(boolean distinct, boolean canPushDown, TableReference qualifiedName2) throws Exception;

    List<ColumnNode> findColumns(String tableAlias) throws Exception;

    SelectStatement applyPivot(SelectStatement selectStatement, TableReference qualifiedName2, String[] array) throws Exception;

    void setFilterColumns(ItemList<ColumnReferenceItem> filterColumns);

    void setExtraItems(List<ExtraNode> extraItems);

    void registerSubPlan(SelectStatement selectStatement, SubPlan subPlan);

    SubPlan getSubPlan(SelectStatement selectStatement);

    int getRowCount(JoinType joinType);

    SqlRewriteHook createMergeJoin(TableReference qualifiedName2, MergeInput mergeInput) throws Exception;
}
