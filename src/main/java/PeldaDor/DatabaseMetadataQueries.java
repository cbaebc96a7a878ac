/*
 * Builds and runs the SQL for a cache table that keeps catalogs, schemas, tables, procedures and
 * functions as rows of one 14-column table, told apart by the ObjectType column. The constructor
 * defines the columns, then builds for each object type a select ordered by Index, a delete on
 * that type and an insert with bound values. The get methods copy a template's table, columns and
 * where clause into a fresh statement and AND filters onto it, either as named bind parameters or
 * as literal string values. The read methods turn result rows back into info objects by column
 * position and record the first row's CreateTime. cacheTables ties these together against a cache
 * session: create the table if absent, fill it from a source when empty, then query it with LIKE
 * patterns.
 */
package PeldaDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides meta-data queries.
 */
class DatabaseMetadataQueries extends MetadataQueryBase {

    /** catalog query. */

    private final ScopeContext catalogQuery;
    /** schema query. */

    private final ScopeContext schemaQuery;
    /** table query. */

    private final ScopeContext tableQuery;
    /** procedure query. */

    private final ScopeContext procedureQuery;
    /** function query. */

    private final ScopeContext functionQuery;
    /** catalog filter. */
    private final DeleteStatement catalogFilter;
    /** schema filter. */
    private final DeleteStatement schemaFilter;
    /** table filter. */
    private final DeleteStatement tableFilter;
    /** procedure filter. */
    private final DeleteStatement procedureFilter;
    /** function filter. */
    private final DeleteStatement functionFilter;
    /** catalog insert. */
    private final ValuesStatement catalogInsert;
    /** schema insert. */
    private final ValuesStatement schemaInsert;
    /** table insert. */
    private final ValuesStatement tableInsert;
    /** procedure insert. */
    private final ValuesStatement procedureInsert;
    /** function insert. */
    private final ValuesStatement functionInsert;

    /**
     * Creates a new <code>DatabaseMetadataQueries</code> query set.
     *
     * @param catalogName qualified name of the metadata table
     */
    public DatabaseMetadataQueries(TableReference catalogName) {
        // define the columns of the metadata table
        initTable(catalogName, 14);

        // The order of these adds fixes the column positions that the select lists and the read
        // methods rely on; the count of fourteen matches the size passed to initTable just above.
        columns.add(column("Index", "INTEGER", "10"));
        columns.add(column("CatalogName", "VARCHAR", "512"));
        columns.add(column("SchemaName", "VARCHAR", "512"));
        columns.add(column("Name", "VARCHAR", "512"));
        columns.add(column("Type", "VARCHAR", "50"));
        columns.add(column("Properties", "VARCHAR", "512"));
        columns.add(column("Remark", "TEXT", "5000"));
        columns.add(column("IsHidden", "BIT", "5"));
        columns.add(column("Description", "TEXT", "5000"));
        columns.add(column("ExtraInfo", "TEXT", "10000"));
        columns.add(column("ObjectType", "VARCHAR", "50"));
        // CreateTime is passed no size, unlike every other column here.
        columns.add(column("CreateTime", "TIMESTAMP", null));
        columns.add(column("Version", "VARCHAR", "50"));
        columns.add(column("Edition", "VARCHAR", "50"));

        // create the sql statement for get catalogs

        catalogQuery = createSelect(
                new String[] {
                        "CreateTime", "Name", "ExtraInfo", "ObjectType" },
                        new String[] {
                                "ObjectType" },
                                new String[] {
                                        "CATALOG" },
                                        new String[] {
                                                "Index",
                        });
        // Every filter deletes all rows of one ObjectType; the row methods further down copy its
        // table and where clause and narrow them with more conditions.
        catalogFilter = createDelete(
                new String[] {
                        "ObjectType" },
                        new String[] {
                                "CATALOG" });

        // The ObjectType value is a literal, and version and edition are inherited values written
        // as constants, so a caller binds only @p0 Index, @p1 Name, @p2 ExtraInfo and @p3
        // CreateTime.
        catalogInsert = createInsert(
                new String[] {
                        "Index", "Name", "ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
                        new Object[] {
                                new BoundValue("@p0"),
                                new BoundValue("@p1"),
                                new BoundValue("@p2"),
                                "CATALOG",
                                new BoundValue("@p3"), version, edition });
        // create the sql statement for get schemas
        schemaQuery = createSelect(
                new String[] {
                        "CreateTime", "CatalogName", "Name", "ExtraInfo", "ObjectType" },
                        new String[] {
                                "ObjectType" },
                                new String[] {
                                        "SCHEMA" },
                                        new String[] {
                                                "Index",
                        });
        // Deletes every SCHEMA row; getSchemas narrows it by catalog.
        schemaFilter = createDelete(
                new String[] {
                        "ObjectType" },
                        new String[] {
                                "SCHEMA" });

        // Bound values: @p0 Index, @p1 CatalogName, @p2 Name, @p3 ExtraInfo, @p4 CreateTime;
        // ObjectType, Version and Edition are fixed.
        schemaInsert = createInsert(
                new String[] {
                        "Index", "CatalogName", "Name", "ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
                        new Object[] {
                                new BoundValue("@p0"),
                                new BoundValue("@p1"),
                                new BoundValue("@p2"),
                                new BoundValue("@p3"),
                                "SCHEMA",
                                new BoundValue("@p4"), version, edition });
        // create the sql statement for get tables
        tableQuery = createSelect(
                new String[] {
                        "CreateTime", "CatalogName", "SchemaName", "Name",
                        "Type", "Properties", "Remark", "IsHidden", "ExtraInfo", "ObjectType" },
                        new String[] {
                                "ObjectType" },
                                new Object[] {
                                        "TABLE" },
                                        new String[] {
                                                "Index",
                        });
        // Deletes every TABLE row; getTableRows adds type, catalog, schema and name conditions to
        // it.
        tableFilter = createDelete(
                new String[] {
                        "ObjectType" },
                        new Object[] {
                                "TABLE" });

        // @p0 to @p8 bind Index through ExtraInfo in column order and @p9 binds CreateTime, which
        // is the ten-value layout cacheTables fills as p0 to p9.
        tableInsert = createInsert(
                new String[] {
                        "Index", "CatalogName", "SchemaName", "Name", "Type", "Properties", "Remark", "IsHidden", "ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
                        new Object[] {
                                new BoundValue("@p0"),
                                new BoundValue("@p1"),
                                new BoundValue("@p2"),
                                new BoundValue("@p3"),
                                new BoundValue("@p4"),
                                new BoundValue("@p5"),
                                new BoundValue("@p6"),
                                new BoundValue("@p7"),
                                new BoundValue("@p8"),
                                "TABLE",
                                new BoundValue("@p9"), version, edition });

        // create the sql statement for get procedures
        procedureQuery = createSelect(
                new String[] {
                        "CreateTime", "CatalogName", "SchemaName", "Name", "Type", "Description", "ExtraInfo" },
                        new String[] {
                                "ObjectType" },
                                new Object[] {
                                        "PROCEDURE" },
                                        new String[] {
                                                "Index",
                        });
        // Deletes every PROCEDURE row; getProcedureRows narrows it.
        procedureFilter = createDelete(
                new String[] {
                        "ObjectType" },
                        new Object[] {
                                "PROCEDURE" });

        // @p0 to @p6 bind Index through ExtraInfo, @p7 binds CreateTime, and the PROCEDURE type,
        // version and edition are fixed.
        procedureInsert = createInsert(
                new String[] {
                        "Index", "CatalogName", "SchemaName", "Name", "Type", "Description", "ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
                        new Object[] {
                                new BoundValue("@p0"),
                                new BoundValue("@p1"),
                                new BoundValue("@p2"),
                                new BoundValue("@p3"),
                                new BoundValue("@p4"),
                                new BoundValue("@p5"),
                                new BoundValue("@p6"),
                                "PROCEDURE",
                                new BoundValue("@p7"), version, edition });

        // create the sql statement for get functions
        functionQuery = createSelect(
                new String[] {
                        "CreateTime", "CatalogName", "SchemaName", "Name", "Type", "Description", "ExtraInfo" },
                        new String[] {
                                "ObjectType" },
                                new Object[] {
                                        "FUNCTION" },
                                        new String[] {
                                                "Index",
                        });
        // Deletes every FUNCTION row; getFunctionRows narrows it.
        functionFilter = createDelete(
                new String[] {
                        "ObjectType" },
                        new Object[] {
                                "FUNCTION" });

        // Same binding layout as procedureInsert: @p0 to @p6 bind Index through ExtraInfo, and @p7
        // binds CreateTime.
        functionInsert = createInsert(
                new String[] {
                        "Index", "CatalogName", "SchemaName", "Name", "Type", "Description", "ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
                        new Object[] {
                                new BoundValue("@p0"),
                                new BoundValue("@p1"),
                                new BoundValue("@p2"),
                                new BoundValue("@p3"),
                                new BoundValue("@p4"),
                                new BoundValue("@p5"),
                                new BoundValue("@p6"),
                                "FUNCTION",
                                new BoundValue("@p7"), version, edition });
    }

    /**
     * The catalog select takes no filters, so it runs with an empty parameter set of size zero.
     */
    public PreparedQuery getCatalogs() {
        return new PreparedQuery(new StatementWrapper(catalogQuery), new BindParams(0));
    }

    public PreparedQuery getCatalogsByName(String catalogName) {
        ScopeContext sql = new ScopeContext(null);
        sql.setTable(schemaQuery.getTable());
        sql.setColumns(schemaQuery.getColumns());
        BindParams params = new BindParams();

        List list = new ArrayList();
        // The template's where clause is added only when present, so the combined condition never
        // holds a null entry from here.
        if (schemaQuery.getWhere() != null) {
            list.add(schemaQuery.getWhere());
        }

        if (catalogName != null) {

            list.add(
                    new OperatorExpression(
                            new ColumnExpression("CatalogName"),
                            ComparisonOperator.EQUAL,
                            new BoundValue("@CatalogName")));

            params.add(new BindParam("CatalogName", catalogName));

        }

        // The conditions in the list are joined with AND; with no catalog name, only the
        // template's condition is left in it.
        sql.setWhere(StatementClassifier.combine(list, LogicalOperator.And));

        sql.setOrderBy(schemaQuery.getOrderBy());

        // The statement and the named parameters go through prepareParams together, since the
        // where clause refers to the parameters by @ name.
        return new PreparedQuery(new StatementWrapper(sql), prepareParams(sql, params));
    }

    /**
     * Each null argument drops its filter, so getTables(null, null, null, null) returns every
     * TABLE row in Index order; each given value becomes an equality bound by name.
     */
    public PreparedQuery getTables(String catalogName, String schemaName, String tableName, String[] types) {
        ScopeContext sql = new ScopeContext(null);
        sql.setTable(tableQuery.getTable());
        sql.setColumns(tableQuery.getColumns());
        BindParams params = new BindParams();

        List list = new ArrayList();
        // Starts from the template's ObjectType = 'TABLE' condition so the extra filters narrow
        // the TABLE rows only.
        list.add(tableQuery.getWhere());

        // The condition refers to @CatalogName and the BindParam is added under CatalogName; both
        // names must stay in step for the value to bind.
        if (catalogName != null) {
            list.add(
                    new OperatorExpression(
                            new ColumnExpression("CatalogName"),
                            ComparisonOperator.EQUAL,
                            new BoundValue("@CatalogName")));

            params.add(new BindParam("CatalogName", catalogName));
        }
        if (schemaName != null) {
            list.add(
                    new OperatorExpression(
                            new ColumnExpression("SchemaName"),
                            ComparisonOperator.EQUAL,
                            new BoundValue("@SchemaName")));

            params.add(new BindParam("SchemaName", schemaName));
        }
        if (tableName != null) {
            list.add(
                    new OperatorExpression(
                            new ColumnExpression("Name"),
                            ComparisonOperator.EQUAL,
                            new BoundValue("@Name")));

            params.add(new BindParam("Name", tableName));
        }

        // A null or empty types array adds no type filter. One type becomes Type = @Type; more
        // become an IN list, for example {"TABLE", "VIEW"} gives Type IN (@Type0, @Type1) with
        // Type0 = TABLE and Type1 = VIEW.
        if (types != null && types.length != 0) {
            if (types.length == 1) {
                list.add(
                        new OperatorExpression(
                                new ColumnExpression("Type"),
                                ComparisonOperator.EQUAL,
                                new BoundValue("@Type")));

                params.add(new BindParam("Type", types[0]));
            } else {
                // Each type gets its own numbered placeholder, so a list of n types adds n
                // parameters named Type0 to Type(n-1).
                Expression[] values = new Expression[types.length];

                for (int ii = 0; ii < types.length; ii++) {
                    values[ii] = new BoundValue("@Type" + ii);
                    params.add(new BindParam("Type" + ii, types[ii]));
                }

                list.add(
                        new OperatorExpression(
                                new ColumnExpression("Type"),
                                ComparisonOperator.IN,
                                new ListExpression(values)));
            }
        }

        // All collected conditions are ANDed, so a row must match the ObjectType and every filter
        // given.
        sql.setWhere(StatementClassifier.combine(list, LogicalOperator.And));

        sql.setOrderBy(tableQuery.getOrderBy());

        return new PreparedQuery(new StatementWrapper(sql), prepareParams(sql, params));
    }

    /**
     * Unlike getTables, the filter values here are built into the statement as string values
     * rather than named parameters, which is why the result carries an empty BindParams(0).
     */
    public PreparedQuery getProcedures(String catalogName, String schemaName, String procedureName) {

        ScopeContext query = new ScopeContext(null);
        query.setTable(procedureQuery.getTable());
        query.setColumns(procedureQuery.getColumns());

        List list = new ArrayList();
        list.add(procedureQuery.getWhere());

        // Each non-null argument adds an equality on its column; null arguments leave that column
        // unfiltered.
        if (catalogName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("CatalogName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, catalogName)));
        }
        if (schemaName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("SchemaName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, schemaName)));
        }

        if (procedureName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("Name"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, procedureName)));
        }

        query.setWhere(StatementClassifier.combine(list, LogicalOperator.And));

        query.setOrderBy(procedureQuery.getOrderBy());

        // No named parameters were added, so none are passed.
        return new PreparedQuery(new StatementWrapper(query), new BindParams(0));
    }

    public PreparedQuery getFunctions(String catalogName, String schemaName, String functionName) {
        ScopeContext query = new ScopeContext(null);

        query.setTable(functionQuery.getTable());
        query.setColumns(functionQuery.getColumns());

        List list = new ArrayList();
        list.add(functionQuery.getWhere());

        if (catalogName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("CatalogName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, catalogName)));
        }
        if (schemaName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("SchemaName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, schemaName)));
        }
        if (functionName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("Name"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, functionName)));

        }

        query.setWhere(StatementClassifier.combine(list, LogicalOperator.And));

        query.setOrderBy(functionQuery.getOrderBy());

        return new PreparedQuery(new StatementWrapper(query), new BindParams(0));
    }

    /**
     * Wraps the shared catalog delete as it stands: no filters, no parameters, and it removes
     * every CATALOG row.
     */
    public PreparedQuery getCatalogList() {
        return new PreparedQuery(
                new StatementWrapper(catalogFilter),
                new BindParams());
    }

    /**
     * Returns a delete of the SCHEMA rows, limited to one catalog when catalogName is not null;
     * the value is held as a string in the statement, so no parameters are needed.
     */
    public PreparedQuery getSchemas(String catalogName) {
        // A new statement is built instead of editing schemaFilter, so the shared template keeps
        // its original where clause for later calls.
        DeleteStatement query = new DeleteStatement(null);
        query.setTable(schemaFilter.getTable());

        List list = new ArrayList();
        list.add(schemaFilter.getWhere());

        if (catalogName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("CatalogName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, catalogName)));
        }

        query.setWhere(StatementClassifier.combine(list, LogicalOperator.And));

        return new PreparedQuery(new StatementWrapper(query), new BindParams());
    }

    /**
     * Returns a delete of TABLE rows narrowed by the same filters getTables takes, with values
     * held in the statement rather than bound by name.
     */
    public PreparedQuery getTableRows(String catalogName, String schemaName, String tableName, String[] types) {
        DeleteStatement query = new DeleteStatement(null);
        query.setTable(tableFilter.getTable());

        List list = new ArrayList();
        list.add(tableFilter.getWhere());

        // Null or empty types means no type restriction; one type uses equality and several use an
        // IN list of string values.
        if (types == null || types.length == 0) {
            // no types
        } else if (types.length == 1) {
            list.add(
                    new OperatorExpression(
                            new ColumnExpression("Type"),
                            ComparisonOperator.EQUAL,
                            new BoundValue(DataType.STRING, types[0])));
        } else {
            // Builds one string value for each type, in the order given, for the IN list.
            Expression[] values = new Expression[types.length];

            for (int ii = 0; ii < types.length; ii++) {
                values[ii] = new BoundValue(DataType.STRING, types[ii]);
            }

            ListExpression valueList = new ListExpression(values);

            list.add(
                    new OperatorExpression(
                            new ColumnExpression("Type"),
                            ComparisonOperator.IN,
                            valueList));
        }

        // The catalog, schema and name filters are added after the type filter; since all are
        // ANDed, the order does not change which rows match.
        if (catalogName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("CatalogName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, catalogName)));
        }
        if (schemaName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("SchemaName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, schemaName)));
        }
        if (tableName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("Name"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, tableName)));

        }

        query.setWhere(StatementClassifier.combine(list, LogicalOperator.And));

        return new PreparedQuery(new StatementWrapper(query), new BindParams());
    }

    /**
     * Deletes PROCEDURE rows matching each non-null argument, starting from procedureFilter's
     * ObjectType condition.
     */
    public PreparedQuery getProcedureRows(String catalogName, String schemaName, String procedureName) {
        DeleteStatement query = new DeleteStatement(null);
        query.setTable(procedureFilter.getTable());

        List list = new ArrayList();
        list.add(procedureFilter.getWhere());

        if (catalogName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("CatalogName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, catalogName)));
        }
        if (schemaName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("SchemaName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, schemaName)));
        }
        if (procedureName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("Name"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, procedureName)));

        }

        query.setWhere(StatementClassifier.combine(list, LogicalOperator.And));

        return new PreparedQuery(new StatementWrapper(query), new BindParams());
    }

    /**
     * Deletes FUNCTION rows matching each non-null argument, starting from functionFilter's
     * ObjectType condition.
     */
    public PreparedQuery getFunctionRows(String catalogName, String schemaName, String functionName) {
        DeleteStatement query = new DeleteStatement(null);
        query.setTable(functionFilter.getTable());

        List list = new ArrayList();
        list.add(functionFilter.getWhere());

        if (catalogName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("CatalogName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, catalogName)));
        }
        if (schemaName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("SchemaName"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, schemaName)));
        }
        if (functionName != null) {
            list.add(new OperatorExpression(
                    new ColumnExpression("Name"),
                    ComparisonOperator.EQUAL,
                    new BoundValue(DataType.STRING, functionName)));

        }

        query.setWhere(StatementClassifier.combine(list, LogicalOperator.And));

        return new PreparedQuery(new StatementWrapper(query), new BindParams());
    }

    public StatementWrapper getCatalogInsert() {
        return new StatementWrapper(catalogInsert);
    }

    public StatementWrapper getSchemaInsert() {
        return new StatementWrapper(schemaInsert);
    }

    public StatementWrapper getTableInsert() {
        return new StatementWrapper(tableInsert);
    }

    public StatementWrapper getProcedureInsert() {
        return new StatementWrapper(procedureInsert);
    }

    public StatementWrapper getFunctionInsert() {
        return new StatementWrapper(functionInsert);
    }

    /**
     * The tables of the filter as the metadata table in the cache session holds them: the schema
     * and the name are patterns, as getTables of JDBC takes them. When it holds none, the source's
     * whole list is stored there first; the table is made when the cache has none.
     */
    public TableInfo[] cacheTables(Session cache, java.util.concurrent.Callable<TableInfo[]> source, String catalogName,
            String schemaName, String tableName, String[] types) throws Exception {
        // An empty column list for the metadata table in the cache is taken to mean the table is
        // absent there, so it is created from the column descriptors built in the constructor.
        if (cache.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null).length == 0) {
            // The create statement lists one definition for each entry in columns, in the same
            // order as the constructor added them.
            VirtualStatement create = new VirtualStatement(table);
            ItemList definitions = new ItemList();
            for (ColumnDescriptor column : columns)
                definitions.add(ColumnFactory.fromMeta(column));
            create.setColumns(definitions);
            // The result of the create is closed straight away; only its side effect in the cache
            // is needed.
            run(cache, new PreparedQuery(new StatementWrapper(create), new BindParams())).close();
        }
        // The source's list is stored when the cache holds no table.
        TableInfo[] tables = readTables(run(cache, getTables(null, null, null, null))).length > 0 ? new TableInfo[0] : source.call();
        // When the cache already holds TABLE rows, tables is an empty array and this loop inserts
        // nothing, so the source is not called and the stored rows are kept.
        for (int i = 0; i < tables.length; i++) {
            // Properties are flattened as key=value pairs joined by semicolons, for example keys a
            // and b with values 1 and 2 give "a=1;b=2"; the order follows the property set's
            // iteration.
            StringBuilder properties = new StringBuilder();
            for (String key : tables[i].getProperties().stringPropertyNames())
                properties.append(properties.length() > 0 ? ";" : "").append(key).append('=').append(tables[i].getProperty(key));
            // Ten values in the order of tableInsert's @p0 to @p9: the loop index as Index, then
            // catalog, schema, name, type, properties, remark, false for IsHidden, null ExtraInfo
            // and the current time as CreateTime.
            Object[] values = { i, tables[i].getCatalog(), tables[i].getSchema(), tables[i].getName(), tables[i].getType(),
                properties.toString(), tables[i].getRemark(), false, null, new java.sql.Timestamp(System.currentTimeMillis()) };
            BindParams params = new BindParams();
            // Parameter names p0 to p9 line up with the @p0 to @p9 placeholders of tableInsert by
            // position in values.
            for (int j = 0; j < values.length; j++)
                params.add(new BindParam("p" + j, values[j]));
            // Each row is inserted as its own statement and its result closed before the next.
            run(cache, new PreparedQuery(getTableInsert(), params)).close();
        }
        // getTables with the schema and the name compared by LIKE.
        PreparedQuery query = getTables(catalogName, null, null, types);
        // getTables always builds a ScopeContext, so the cast holds; editing its where clause here
        // changes the statement wrapped in query.
        ScopeContext sql = (ScopeContext) query.getStatement().getStatement();
        BindParams params = query.getParameters();
        // The list starts with the where clause getTables built (ObjectType, catalog and types),
        // so the LIKE conditions are ANDed onto it.
        List list = new ArrayList();
        list.add(sql.getWhere());
        // Pairs of column name and pattern; the loop steps by two, reading the name at i and the
        // pattern at i + 1.
        String[] names = { "SchemaName", schemaName, "Name", tableName };
        // A null pattern adds no condition, for example schemaName "dbo" with tableName null adds
        // only SchemaName LIKE @SchemaName.
        for (int i = 0; i < names.length; i += 2)
            if (names[i + 1] != null) {
                list.add(new OperatorExpression(new ColumnExpression(names[i]), ComparisonOperator.LIKE, new BoundValue("@" + names[i])));
                params.add(new BindParam(names[i], names[i + 1]));
            }
        // Replaces the where clause with the widened one; the parameters already hold CatalogName
        // and the Type entries from getTables plus the pattern values added here.
        sql.setWhere(StatementClassifier.combine(list, LogicalOperator.And));
        // The rebuilt statement is run on the cache and its rows are turned into TableInfo objects
        // by readTables.
        return readTables(run(cache, new PreparedQuery(query.getStatement(), prepareParams(sql, params))));
    }

    /**
     * Prepares the query's statement in the session and executes it with the query's own
     * parameters, returning the session's result.
     */
    private static ExecResult run(Session session, PreparedQuery query) throws Exception {
        return session.execute(session.prepare(new StatementContext(query.getStatement(), 1)), query.getParameters(), 0);
    }

    /**
     * Reads position 1 as the catalog name and position 2 as ExtraInfo, matching catalogQuery's
     * select list of CreateTime, Name, ExtraInfo, ObjectType.
     */
    public CatalogInfo[] readCatalogs(ExecResult results) throws Exception {
        List list = new ArrayList();
        ExtraInfoParser mapper = new ExtraInfoParser();

        // Only the first row's CreateTime is recorded; an empty result leaves the create time
        // untouched and returns an empty array.
        boolean first = true;

        // Rows arrive in Index order, since each select template orders by Index.
        while (results.next()) {
            if (first) {
                setCreateTime(results.getValue(0, Types.TIMESTAMP));
                first = false;
            }

            String catalog = ((String) results.getValue(1, Types.VARCHAR));
            String extraInfo = ((String) results.getValue(2, Types.VARCHAR));

            list.add(new CatalogInfo(catalog, mapper.parse(extraInfo)));
        }

        // The array keeps the row order of the result.
        return (CatalogInfo[]) list.toArray(new CatalogInfo[list.size()]);
    }

    /**
     * Positions 1 to 3 hold CatalogName, Name and ExtraInfo, following schemaQuery's select list
     * after CreateTime at position 0.
     */
    public SchemaInfo[] readSchemas(ExecResult results) throws Exception {

        List list = new ArrayList();
        ExtraInfoParser mapper = new ExtraInfoParser();

        boolean first = true;

        while (results.next()) {
            if (first) {
                setCreateTime(results.getValue(0, Types.TIMESTAMP));
                first = false;
            }

            String catalog = ((String) results.getValue(1, Types.VARCHAR));
            String schema = ((String) results.getValue(2, Types.VARCHAR));
            String extraInfo = ((String) results.getValue(3, Types.VARCHAR));

            list.add(new SchemaInfo(catalog, schema, mapper.parse(extraInfo)));
        }

        return (SchemaInfo[]) list.toArray(new SchemaInfo[list.size()]);
    }

    /**
     * Positions follow tableQuery's select list: 0 CreateTime, 1 CatalogName, 2 SchemaName, 3
     * Name, 4 Type, 5 Properties, 6 Remark, 7 IsHidden, 8 ExtraInfo; ObjectType at 9 is not read.
     */
    public TableInfo[] readTables(ExecResult results) throws Exception {
        List list = new ArrayList();
        ExtraInfoParser mapper = new ExtraInfoParser();

        boolean first = true;

        while (results.next()) {
            if (first) {
                setCreateTime(results.getValue(0, Types.TIMESTAMP));
                first = false;
            }

            String catalog = ((String) results.getValue(1, Types.VARCHAR));
            String schema = ((String) results.getValue(2, Types.VARCHAR));
            String table = ((String) results.getValue(3, Types.VARCHAR));
            String type = ((String) results.getValue(4, Types.VARCHAR));
            String properties = ((String) results.getValue(5, Types.VARCHAR));
            String remark = ((String) results.getValue(6, Types.VARCHAR));
            // IsHidden is read as a Boolean and unboxed, so each row needs a non-null value in
            // that column.
            boolean isHidden = ((Boolean) results.getValue(7, Types.BOOLEAN)).booleanValue();

            // Each row's ExtraInfo text goes through the same parser instance, created once per
            // call.
            String extraInfo = ((String) results.getValue(8, Types.VARCHAR));

            list.add(new TableInfo(catalog, schema, table, type, properties, remark, isHidden, mapper.parse(extraInfo)));
        }

        return (TableInfo[]) list.toArray(new TableInfo[list.size()]);
    }

    /**
     * Positions 1 to 6 are read in the order of procedureQuery's select list and passed to
     * ProcedureInfo in that order.
     */
    public ProcedureInfo[] readProcedures(ExecResult results) throws Exception {
        // One ExtraInfoParser serves every row of the result.
        List list = new ArrayList();
        ExtraInfoParser mapper = new ExtraInfoParser();

        boolean first = true;

        while (results.next()) {
            if (first) {
                setCreateTime(results.getValue(0, Types.TIMESTAMP));
                first = false;
            }

            String catalog = ((String) results.getValue(1, Types.VARCHAR));
            String schema = ((String) results.getValue(2, Types.VARCHAR));
            String name = ((String) results.getValue(3, Types.VARCHAR));
            String remark = ((String) results.getValue(4, Types.VARCHAR));
            String type = ((String) results.getValue(5, Types.VARCHAR));

            String details = ((String) results.getValue(6, Types.VARCHAR));

            list.add(new ProcedureInfo(catalog, schema, name, remark, type, mapper.parse(details)));
        }

        return (ProcedureInfo[]) list.toArray(new ProcedureInfo[list.size()]);
    }

    /**
     * Functions are returned as ProcedureInfo objects, read by the same positions as
     * readProcedures, since functionQuery has the same select list as procedureQuery.
     */
    public ProcedureInfo[] readFunctions(ExecResult results) throws Exception {
        List list = new ArrayList();
        ExtraInfoParser mapper = new ExtraInfoParser();

        boolean first = true;

        while (results.next()) {
            if (first) {
                setCreateTime(results.getValue(0, Types.TIMESTAMP));
                first = false;
            }

            String catalog = ((String) results.getValue(1, Types.VARCHAR));
            String schema = ((String) results.getValue(2, Types.VARCHAR));
            String name = ((String) results.getValue(3, Types.VARCHAR));
            String remark = ((String) results.getValue(4, Types.VARCHAR));
            String type = ((String) results.getValue(5, Types.VARCHAR));

            String details = ((String) results.getValue(6, Types.VARCHAR));

            list.add(new ProcedureInfo(catalog, schema, name, remark, type, mapper.parse(details)));
        }

        return (ProcedureInfo[]) list.toArray(new ProcedureInfo[list.size()]);
    }

}
