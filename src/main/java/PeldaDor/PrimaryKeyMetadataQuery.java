/*
 * Builds one constraint row, named PRIMARY with type PRIMARY KEY, for each table that has at least
 * one key column. A non-blank schemaName limits the scan to that catalog entry, and to none if no
 * entry is found. A non-blank tableName is looked up in every scanned catalog instead of listing
 * that catalog's tables. Metadata failures are logged when a logger exists and are treated as no
 * tables or no columns, so they drop rows rather than fail the query.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.Iterator;

final class PrimaryKeyMetadataQuery extends InfoSchemaTable {

	@Override
	public ExecResult buildRows() throws Exception {

		ArrayList rows = new ArrayList();

		boolean filtered = true;

		SchemaContext subset;

		if (StringUtil.isBlank(schemaName)) {
			filtered = false;
		}

		subset = new SchemaContext();
		if (filtered) {
			CatalogEntry entry = schemas.find(schemaName);

			if (entry != null)
				subset.entries.add(entry);

		} else {
			subset = schemas;
		}

		filtered = true;
		if (StringUtil.isBlank(tableName)) {
			filtered = false;
		}

		ArrayList<String> matching = new ArrayList<String>();
		for (Iterator it = subset.entries.iterator(); it.hasNext();) {
			CatalogEntry catalog = (CatalogEntry) it.next();

			matching.clear();

			if (filtered) {
				// The given name is used as is, and whether it yields a row depends only on the
				// columns reported for it.
				matching.add(tableName);
			} else {
				TableInfo[] tables = new TableInfo[0];

				try {
					tables = catalog.metadata.getTables(null, null, null);
				} catch (Exception ex) {
					if (logger != null)
						logger.log(0, this.logSource, StringUtil.toMessage(ex));
				}

				for (int j = 0; j < tables.length; j++) {
					matching.add(tables[j].getName());
				}
			}

			for (String table : matching) {

				ColumnDescriptor[] columnMetas = new ColumnDescriptor[0];

				try {
					columnMetas = catalog.metadata.getColumns(null, null, table);
				} catch (Exception ex) {
					if (logger != null)
						logger.log(0, this.logSource,
								StringUtil.toMessage(ex));
				}

				boolean hasPrimaryKey = false;

				for (int k = 0; k < columnMetas.length; k++) {
					if (columnMetas[k].isKey()) {
						hasPrimaryKey = true;
						break;
					}
				}

				// A table gets one row however many key columns it has.
				if (hasPrimaryKey) {
					RowMap row = RowMapFactory.create();

					row.put("CONSTRAINT_SCHEMA", catalog.name);
					row.put("CONSTRAINT_NAME", "PRIMARY");
					row.put("CONSTRAINT_TYPE", "PRIMARY KEY");
					row.put("TABLE_SCHEMA", catalog.name);
					row.put("TABLE_NAME", table);

					rows.add(row);
				}
			}
		}

		return new ListResultSet(statement, rows, columns);
	}

	public PrimaryKeyMetadataQuery(SchemaContext schemaContext,
			ColumnDescriptor[] columns) throws Exception {
		super(schemaContext, columns);
	}

}
