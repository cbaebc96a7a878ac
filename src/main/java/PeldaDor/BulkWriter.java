package PeldaDor;

import java.sql.ResultSet;

/**
 * Loads the rows of a result set into a destination table in bulk.
 */
interface BulkWriter
{
  void initialize(BulkWriteContext context, int timeout, int batchSize) throws Exception;

  void setTableName(TableReference table) throws Exception;

  void setColumns(ColumnDescriptor[] columns);

  ColumnDescriptor[] getColumns();

  String getTableName() throws Exception;

  void writeToServer(ResultSet rs) throws Exception;
}
