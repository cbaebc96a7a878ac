/*
 * Bulk-loads a ResultSet into a SQL Server table through the Microsoft JDBC driver's
 * SQLServerBulkCopy, reached only through reflection, so this class compiles without the driver.
 * initialize loads the driver classes and stores timeout and batch size, setTableName and
 * setColumns fix the target, and writeToServer builds a bulk copy on the context's connection,
 * applies options and column mappings and streams the rows. The calls need that order: before
 * initialize, setTableName and writeToServer do nothing.
 */
package PeldaDor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;

class SqlServerBulkWriter implements BulkWriter {
    private Class bulkCopyClass;
    private Class optionsClass;
    private String tableName;
    private BulkWriteContext context;
    private ColumnDescriptor[] columns;
    private int timeout;
    private int batchSize;

    public void initialize(BulkWriteContext context, int timeout, int batchSize) throws Exception {
        this.context = context;
        this.timeout = timeout;
        this.batchSize = batchSize;

        ClassLoader cl = null;

        // The connection's own class loader is used when a connection exists, so the driver
        // classes are found wherever that connection's class came from.
        if (this.context != null && this.context.connection != null) {
            cl = this.context.connection.getClass().getClassLoader();
        } else {
            cl = this.getClass().getClassLoader();
        }

        if (cl != null) {
            bulkCopyClass = cl.loadClass("com.microsoft.sqlserver.jdbc.SQLServerBulkCopy");
            optionsClass = cl.loadClass("com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions");
        } else {
            // A null class loader, as for classes on the bootstrap path, is reported as a failure;
            // a missing driver surfaces as ClassNotFoundException from loadClass.
            throw new FunctionException("SQLServerDataAccess", "Unable to load SQLServerBulkCopy class.");
        }
    }

    @Override
    public void setTableName(TableReference table) throws Exception {
        if (context != null) {
            // Without a context the table name keeps its previous value, null until first set.
            tableName = context.resolveTableName(table);
        }
    }

    @Override
    public void setColumns(ColumnDescriptor[] columns) {
        this.columns = columns;
    }

    @Override
    public ColumnDescriptor[] getColumns() {
        return this.columns;
    }

    @Override
    public String getTableName() throws Exception {
        return tableName;
    }

    @Override
    public void writeToServer(ResultSet rs) throws Exception {
        Object bulkCopy = null;
        Method method = null;

        if (bulkCopyClass != null && optionsClass != null) {
            try {
                context.log(5, "Starting WriteToServer", new Object[0]);
                // The bulk copy is built with its constructor that takes a java.sql.Connection,
                // given the context's connection.
                Constructor bcConstruct = bulkCopyClass.getConstructor(new Class[]{Connection.class});
                bulkCopy = bcConstruct.newInstance(context.connection);

                Constructor optionsConstruct = optionsClass.getConstructor(new Class[]{});
                Object options = optionsConstruct.newInstance(new Object[]{});

                method = optionsClass.getMethod("setBulkCopyTimeout", new Class[]{Integer.TYPE});
                method.invoke(options, timeout);

                method = optionsClass.getMethod("setBatchSize", new Class[]{Integer.TYPE});
                method.invoke(options, batchSize);

                method = bulkCopyClass.getMethod("setDestinationTableName", new Class[]{String.class});
                method.invoke(bulkCopy, tableName);

                // The options setter is looked up with the options object's runtime class as its
                // parameter type.
                method = bulkCopyClass.getMethod("setBulkCopyOptions", new Class[]{options.getClass()});
                method.invoke(bulkCopy, options);

                if (this.columns != null && this.columns.length > 0) {
                    // Each column is mapped to a destination column of the same name; with no
                    // columns set, no mapping is added.
                    for (int i = 0; i < this.columns.length; i++) {
                        method = bulkCopyClass.getMethod("addColumnMapping", new Class[]{
                            String.class, String.class});
                        method.invoke(bulkCopy, this.columns[i].getColumnName(), this.columns[i].getColumnName());
                    }
                }

                context.log(5, "Invoke WriteToServer", new Object[0]);

                method = bulkCopyClass.getMethod("writeToServer", new Class[]{ResultSet.class});
                method.invoke(bulkCopy, rs);
            } catch (InvocationTargetException e) {
                context.log(1, "Invoke WriteToServer is failed. {0}", new Object[]{e.getTargetException().getMessage()});
                throw (Exception) e.getTargetException();
            } finally {
                // The bulk copy is closed whenever it was created, even after a failure, and an
                // error from close is discarded so it cannot replace the original exception.
                if (bulkCopy != null) {
                    try {
                        method = bulkCopyClass.getMethod("close", new Class[]{});
                        method.invoke(bulkCopy);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }
}
