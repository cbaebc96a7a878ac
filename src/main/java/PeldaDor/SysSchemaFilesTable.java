/*
 * System table sys_schema_files, which lists catalog objects that carry a file location.
 * defineColumns fixes five text columns before the base setup runs. listRows reads CatalogName,
 * SchemaName and Name filters from the query and asks the session's connection for tables, views
 * and procedures. Each entry with a non-empty Location property becomes one row, filled by the
 * same column indexes that defineColumns set.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysSchemaFilesTable extends SystemTable {
    
    public SysSchemaFilesTable() throws Exception {
        super("sys_schema_files");
    }

    @Override
    public void defineColumns() throws Exception {
        // Names are created with width 255 and Location with 2000, and columnMeta is filled before
        // the base defineColumns runs.
        columnMeta = new ColumnDescriptor[5];
        columnMeta[0] = createColumn(0, "CatalogName", 255);
        columnMeta[1] = createColumn(1, "SchemaName", 255);
        columnMeta[2] = createColumn(2, "Name", 255);
        columnMeta[3] = createColumn(3, "Type", 255);
        columnMeta[4] = createColumn(4, "Location", 2000);
        super.defineColumns();
    }

    @Override
    public List<RowMap> listRows(Session session, SelectStatement select, BindParams params) throws Exception {
        // The casts require a ContextSession whose context is a DriverConnectionBase; any other
        // session throws ClassCastException.
        DriverConnectionBase context = (DriverConnectionBase)((ContextSession) session).getContext();
        // Each filter value taken from the select and bound params is passed to listTables as it
        // is.
        String catalogName = getFilterValue(select, "CatalogName", params);
        String schemaName = getFilterValue(select, "SchemaName", params);
        String tableName = getFilterValue(select, "Name", params);
        TableListOptions filter = new TableListOptions();
        // Both options are read with true as the default argument.
        filter.expandCatalogSchemas =   context.getBooleanOption(ConfigOption.ExpandCatalogSchemas, true);
        filter.allowAliases = false;
        filter.includeTables = true;
        filter.includeViews = true;
        filter.includeProcedures = true;
        filter.sortTables = (context.getBooleanOption(ConfigOption.SortTables,true));
        TableEntry[] entries = context.listTables(catalogName, 
                                                 schemaName, 
                                                 tableName, 
                                                 null, 
                                                 filter);
        // A null result gives an empty list, not an error.
        if (entries == null) {
            return new ArrayList();
        }
        List rows = new ArrayList();
        // The values below are set at fixed indexes 0 to 4, in the same order as columnMeta.
        ColumnDescriptor[] columns = selectColumns(columnMeta, null);
        HashMap columnMap = indexColumns(columns);
        for (int i = 0; i < entries.length; ++i) {
            TableEntry entry = entries[i];
            String location = entry.getProperty("Location");
            // Only entries backed by a file location are listed.
            if (StringUtil.isEmpty(location)) {
                continue;
            }
            // setSize fills the vector with nulls so that set can address each index; without it,
            // set would throw ArrayIndexOutOfBoundsException.
            Vector values = new Vector(columns.length);
            values.setSize(columns.length);
            values.set(0, entry.getCatalog());
            values.set(1, entry.getSchema());
            values.set(2, entry.getName());
            values.set(3, entry.getType());
            values.set(4, location);
            // Each row is wrapped as event data with an empty name around a RowData built from the
            // column map and values.
            rows.add(new EventWrapper(new EventData("", 
                new RowData(false, columnMap, values, null)), true));
        }  
        return rows;
    }
}
