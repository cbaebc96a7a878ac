/*
 * Turns a query over a child table, whose rows are the elements of a collection column, into a
 * statement over the parent table, then unpacks the parent rows that statement returns into child
 * rows. translate must run first: it fills the inherited columnMapping, the columns field and
 * queryText. readRows then uses the same columnMapping and columns to decide, for each child
 * column, whether its value is the element, the element's 1-based position or a plain parent
 * column. Each projected item is cast to ColumnReferenceItem, so the query may select only plain
 * column references.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.List;

class DataModelRowBuilder extends QueryTranslator {
    private final ChildTableLayout layout;
    private final DriverConnection schemaProvider;
    /**
     * Child table metadata read by translate; readRows looks the query's columns up in it, so it
     * depends on translate having run.
     */
    private ColumnDescriptor[] columns;

    public DataModelRowBuilder(DriverConnection schemaProvider, ChildTableLayout layout) {
        this.layout = layout;
        this.schemaProvider = schemaProvider;
    }

    @Override
    public void translate() throws Exception {
        ScopeContext scopeContext = new ScopeContext(null);
        String resultTableAlias = layout.getAlias();
        scopeContext.setTable(TableReference.builder(null, layout.getSchema(), resultTableAlias).build());
        ExpressionFormatter ef = FormatterFactory.create(options.dialect, options.quoting);

        ItemList projListCols = new ItemList();
        ColumnDescriptor[] meta = columns = schemaProvider.getColumns(null, layout.getSchema(), layout.getTableName());
        ColumnLookup colLookup = new ColumnLookup(meta);
        ItemList origProjCols = query.getColumns();

        int keyPathIndex = -1;
        columnMapping = new ColumnMapping(origProjCols.size());

        for (int i = 0; i < origProjCols.size(); ++i) {
            ColumnReferenceItem cri = (ColumnReferenceItem) origProjCols.get(i);
            ColumnDescriptor srcColumn = null;

            // _index has no source in the parent row: it is mapped to the marker position
            // Integer.MIN_VALUE, which readRows replaces with the element's 1-based number, and it
            // adds nothing to the projection.
            if ("_index".equals(cri.getName())) {
                columnMapping.mapColumn(i, Integer.MIN_VALUE, 9);
                continue;
            }

            srcColumn = colLookup.find(cri.getName());
            if (srcColumn == null)
                throw ErrorFactory.create("Unknown column '{0}'.", cri.getName());
            // A column copied from the parent row is projected under its source column name, and
            // its mapped position is the projection size before the add; for projection [id,
            // _index], id maps to position 0. The type property goes through Integer.parseInt,
            // which throws NumberFormatException when the property is missing or not numeric.
            if (srcColumn.isSourceColumn()) {
                ColumnExpression newColumn = new ColumnExpression(srcColumn.getProperty("__SOURCE_COLUMN_NAME_OF_RELATIONAL_DATAMODEL"));
                columnMapping.mapColumn(i, projListCols.size(), Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                projListCols.add(newColumn);
            } else {

                // Every collection-derived column shares one projected collection column at
                // keyPathIndex; the branches below differ only in how the layout kind maps the
                // child column onto it.
                if (keyPathIndex != -1) {
                    if (layout.getKind() == LayoutKind.ArrayOfPrimitive) {
                        columnMapping.mapElement(i, keyPathIndex, null, Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                    } else if (layout.getKind() == LayoutKind.Vertical) {
                        columnMapping.mapElement(i, keyPathIndex, cri.getName(),
                                Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                    } else if (layout.getKind() == LayoutKind.MAP) {
                        // In a MAP layout only the columns named key and value are mapped; any
                        // other name gets no mapping entry.
                        if ("key".equals(cri.getName()))
                            columnMapping.mapKey(i, keyPathIndex,
                                    Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                        else if ("value".equals(cri.getName()))
                            columnMapping.mapValue(i, keyPathIndex,
                                    Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                    } else if (layout.getKind() == LayoutKind.Tuple) {

                        columnMapping.mapTupleField(i, keyPathIndex, cri.getName(),
                                Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                    }
                } else {
                    // The first collection-derived column appends the collection column itself and
                    // records its position for readRows; for [id, value], id takes position 0 and
                    // the collection takes position 1.
                    ColumnExpression newColumn = new ColumnExpression(layout.getColumnName());
                    keyPathIndex = projListCols.size();
                    columnMapping.setCollectionIndex(keyPathIndex);

                    if (layout.getKind() == LayoutKind.ArrayOfPrimitive) {
                        columnMapping.mapElement(i, keyPathIndex, null, Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                    } else if (layout.getKind() == LayoutKind.Vertical) {
                        columnMapping.mapElement(i, keyPathIndex, cri.getName(),
                                Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                    } else if (layout.getKind() == LayoutKind.MAP) {
                        if ("key".equals(cri.getName()))
                            columnMapping.mapKey(i, keyPathIndex,
                                    Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                        else if ("value".equals(cri.getName()))
                            columnMapping.mapValue(i, keyPathIndex,
                                    Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                    } else if (layout.getKind() == LayoutKind.Tuple) {
                        columnMapping.mapTupleField(i, keyPathIndex, cri.getName(),
                                Integer.parseInt(srcColumn.getProperty("__SOURCE_COLUMN_CQL_TYPE_OF_RELATIONAL_DATAMODEL")));
                    }

                    projListCols.add(newColumn);
                }
            }
        }

        // When no collection-derived column is selected, the collection column is still appended,
        // because readRows needs it to know how many child rows each parent row yields.
        if (keyPathIndex == -1) {
            projListCols.add(new ColumnExpression(layout.getColumnName()));
            columnMapping.setCollectionIndex(projListCols.size() - 1);
        }

        scopeContext.setColumns(projListCols);

        // The WHERE is rewritten against the child table's metadata by DataModelEvaluator before
        // it goes into the statement.
        if (query.getWhere() != null) {
            DataModelEvaluator dmEvaluator = new DataModelEvaluator(meta);
            query.getWhere().accept(dmEvaluator);
            scopeContext.setWhere(dmEvaluator.getResult());
        }

        // queryText is cleared first, so a repeated call replaces the earlier statement instead of
        // extending it.
        queryText.setLength(0);
        queryText.append(ef.formatStatement(scopeContext));
    }

    /**
     * The rows of the child table from the rows of the translated query: one for each element of
     * the collection (_index counts them from 1), under the query's columns (with the query's alias
     * for the table), that meet its WHERE; of them the items asked, or all the columns when null.
     */
    public ExecResult readRows(ExecResult parent, ItemList items) throws Exception {
        ItemList all = query.getColumns();
        ColumnLookup lookup = new ColumnLookup(columns);
        // The result metadata follows the query's columns in order; each descriptor is copied with
        // an empty property table and given the query's table alias.
        ColumnDescriptor[] result = new ColumnDescriptor[all.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ColumnDescriptor.withProperties(lookup.find(((ColumnReferenceItem) all.get(i)).getName()), new java.util.Hashtable<String, String>());
            result[i].tableAlias = query.getTable().getAlias();
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        while (parent.next()) {
            Object collection = parent.getObject(columnMapping.getCollectionIndex());
            // The collection arrives either as a java.sql.Array, unwrapped with getArray, or as an
            // Object[]; a null collection yields no child rows for that parent row.
            Object[] elements = collection instanceof java.sql.Array ? (Object[]) ((java.sql.Array) collection).getArray() : (Object[]) collection;
            for (int k = 0; elements != null && k < elements.length; k++) {
                Object[] row = new Object[result.length];
                // Each element k becomes one row: _index gets k + 1, an ELEMENT mapping gets the
                // element itself, and any other mapping reads the parent column at its mapped
                // position. A parent with three elements yields rows with _index 1, 2 and 3.
                for (int i = 0; i < row.length; i++)
                    row[i] = columnMapping.getPosition(i) == Integer.MIN_VALUE ? (Object) (k + 1)
                        : columnMapping.getKind(i) == ColumnMapping.ELEMENT ? elements[k] : parent.getObject(columnMapping.getPosition(i));
                rows.add(row);
            }
        }
        // The parent reader is drained and closed here, so every child row is held in memory
        // before any is returned.
        parent.close();
        SharedReader reader = new SharedReader(result, rows);
        // The WHERE is evaluated on each built child row, and only rows where it yields
        // Boolean.TRUE are kept; null and false both drop the row.
        if (query.getWhere() != null) {
            EvaluationNode where = new ExpressionConverter().convert(query.getWhere());
            reader.applyFilter(row -> Boolean.TRUE.equals(where.evaluate(new ExpressionContext(), row)));
        }
        if (items == null)
            return reader;
        // For a chosen list, each name must exist in the child metadata and is then located in the
        // filtered reader by table and name; the rows are copied out in the order of items.
        ColumnDescriptor[] picked = new ColumnDescriptor[items.size()];
        int[] index = new int[picked.length];
        for (int i = 0; i < picked.length; i++) {
            ColumnReferenceItem item = (ColumnReferenceItem) items.get(i);
            if (lookup.find(item.getName()) == null)
                throw ErrorFactory.create("Unknown column '{0}'.", item.getName());
            index[i] = new ExpressionConverter.ColumnValue(item.getTable(), item.getName()).indexIn(reader);
            picked[i] = result[index[i]];
        }
        List<Object[]> chosen = new ArrayList<Object[]>();
        while (reader.next()) {
            Object[] row = new Object[index.length];
            for (int i = 0; i < row.length; i++)
                row[i] = reader.getObject(index[i]);
            chosen.add(row);
        }
        return new SharedReader(picked, chosen);
    }
}
