package PeldaDor;

/**
 * Processes schema requesting index-related information.
 */
public class IndexMetadataReader implements MetadataPlugin {

    private MetadataRecord record;

    private DriverConnectionBase connection;

    /**
     * Returns the name of the plug-in.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Executes the plug-in, adding a row for every key column of the
     * requested table.
     *
     * @param record   The record to hold the metadata information
     * @throws FunctionException if the metadata cannot be read
     */
    @Override
    public void execute(MetadataRecord record) throws FunctionException{
        this.record = record;

        // Get the connection handed to the plug-in.
        connection = (DriverConnectionBase)
                record.getObject("connection");
        java.sql.Statement st = null;
        java.sql.ResultSet result = null;

        // These reads and the connection cast above run before the try, so failures here are not
        // wrapped as metadata errors.
        String catalogName =
            this.record.getString("catalogName");
        String schemaName =
            this.record.getString("schemaName");
        String tableName =
            this.record.getString("tableName");
        try{
            MetadataRequest request =
                new MetadataRequest();

            // Look through the columns of the table
            for(ColumnDescriptor column:
                    connection.getColumns(
                    catalogName,
                    schemaName,
                    tableName)) {
                // Only primary key columns produce rows. Each one gets its own committed row,
                // marked key and unique.
                if(column.isKey()){
                    record.setValue(
                        "IndexName",
                        IndexNames.indexNameFor(column));

                    // Upload data
                    record.setValue("ColumnName",
                            column.getColumnName());
                    record.setValue("BaseCatalogName",
                            column.getCatalogName());
                    record.setValue("BaseSchemaName",
                            column.getSchemaName());
                    record.setValue("TableName",
                            column.getTableName());
                    record.setValue("IsKey",
                            "true");
                    record.setValue("IsUnique",
                            "true");
                    record.setValue("IndexType",
                            "3");

                    // Store the row
                    record.commitRow();
                }
            }  // End looking through columns
        }
        catch (Exception ex) {
            // Any failure inside the loop, including one from setValue or commitRow, is wrapped in
            // the metadata category.
            throw ErrorFactory.wrap(ex,
                    ErrorCategory.METADATA);
        }finally{
            // Release the ResultSet
            if(result != null){
                // Close failures are ignored so that they do not replace an exception already
                // thrown.
                try{
                    result.close();
                }catch(Exception ex){
                }
            }
            if(st != null){
                try{
                    st.close();
                }catch(Exception ex){
                }
            }
        }
    }
}
