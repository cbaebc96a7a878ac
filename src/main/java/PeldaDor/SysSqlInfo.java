/*
 * Serves the two-column system table sys_sqlinfo, made of NAME and VALUE rows that describe the
 * current connection's SQL capabilities and settings. listRows builds every row from the
 * connection's feature flags, its configuration options and product properties. If the WHERE
 * clause is a single comparison of a column with a value, it then filters the rows using LIKE or
 * case-insensitive equality. makeRow wraps each row over a column-name index shared by all rows,
 * with NAME in slot 0 and VALUE in slot 1. defineColumns must have filled columnMeta before any
 * rows are built, since buildInfoRows indexes it.
 */
package PeldaDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysSqlInfo extends SystemTable {
    /**
     * Parallel arrays: aggregateNames[i] is the flag passed to ctx.supports, and
     * aggregateKeywords[i] is the text reported for it, so both must keep the same length and
     * order.
     */
    public static final String[] aggregateNames = new String[]{"avg", "count", "max", "min", "sum", "distinct", "countdistinct"};
    public static final String[] aggregateKeywords = new String[]{"AVG", "COUNT", "MAX", "MIN", "SUM", "DISTINCT", "COUNTDISTINCT"};

    public SysSqlInfo() throws Exception {
        super("sys_sqlinfo");
    }

    @Override
    public void defineColumns() throws Exception {
        // Index 0 is NAME and index 1 is VALUE, the two slots makeRow fills.
        columnMeta = new ColumnDescriptor[2];
        columnMeta[0] = createColumn(0, "NAME", 255);
        columnMeta[1] = createColumn(1, "VALUE", 2000);
        // Columns must be assigned before super.defineColumns() runs.
        super.defineColumns();
    }

    @Override
    public List<RowMap> listRows(Session session, SelectStatement statement, BindParams params) throws Exception {
        // The session must be a ContextSession whose context is a DriverConnectionBase, because
        // both casts are unchecked.
        DriverConnectionBase ctx = ((DriverConnectionBase)((ContextSession)session).getContext());
        ctx.getSession();
        List list = this.buildInfoRows(ctx);
        Condition expr = statement.getWhere();
        // Only a WHERE made of a column on the left, an operator and a right-hand value filters
        // the rows here; any other WHERE returns every row. For example, WHERE NAME = 'count'
        // keeps just the COUNT row, because "=" ignores case.
        if ((expr instanceof OperatorExpression)) {
            if ((((OperatorExpression)expr).getLeft() instanceof ColumnExpression)) {
                if (((OperatorExpression)expr).getOperator() != null) {
                    if (((OperatorExpression)expr).getRight() != null) {
                        list = SysSqlInfo.filterRows(((OperatorExpression)expr).getColumnName(), ((OperatorExpression)expr).getOperator().toString(), ((OperatorExpression)expr).getRight().getValue().toText(null), list);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Follows getDataModel from the connection's session until it gets null or an exception. It
     * reports whether any session on that chain is a SubquerySession and keeps walking after one
     * is found.
     */
    private static boolean hasSubqueryParent(DriverConnectionBase ctx) {
        boolean flag = false;
        Session conn = ctx.getSession();
        while((conn != null)) {
            if ((conn instanceof SubquerySession)) {
                flag = true;
            }
            try {
                conn = conn.getDataModel();
                continue;
            }
            catch(Exception ignored) {
                break;
            }
        }

        return flag;
    }

    private List<RowMap> buildInfoRows(DriverConnectionBase ctx) throws Exception {
        ArrayList rows = new ArrayList();
        // A single name-to-position index is built from columnMeta and shared by every row.
        HashMap nameIndex = this.indexColumns(this.selectColumns(this.columnMeta, null));
        // The "aggs" flag lists all seven aggregates; otherwise only those whose own flag is set
        // are listed, in array order, joined with ", ". For example, only count and sum give
        // "COUNT, SUM", and none gives an empty value.
        if (ctx.supports("aggs")) {
            rows.add(this.makeRow(nameIndex, "AGGREGATE_FUNCTIONS", "AVG, COUNT, MAX, MIN, SUM, DISTINCT, COUNTDISTINCT"));
        } else {
            StringBuilder aggList = new StringBuilder();
            int i = 0;
            while(i < SysSqlInfo.aggregateNames.length) {
                if (ctx.supports(SysSqlInfo.aggregateNames[i])) {
                    if (aggList.length() > 0) {
                        aggList.append(", ");
                    }

                    aggList.append(SysSqlInfo.aggregateKeywords[i]);
                }

                ++i;
            }

            rows.add(this.makeRow(nameIndex, "AGGREGATE_FUNCTIONS", aggList.toString()));
        }

        rows.add(this.makeRow(nameIndex, "COUNT", ctx.supports("count") ? "YES" : "NO"));
        rows.add(this.makeRow(nameIndex, "CREATE_TABLE", ctx.supports("create") ? "CREATE_TABLE" : "NO"));
        // The identifier quote characters default to "[" and "]" when they are not configured.
        rows.add(this.makeRow(nameIndex, "IDENTIFIER_QUOTE_OPEN_CHAR", ctx.getString(ConfigOption.IdentifierOpenQuote, "[")));
        rows.add(this.makeRow(nameIndex, "IDENTIFIER_QUOTE_CLOSE_CHAR", ctx.getString(ConfigOption.IdentifierCloseQuote, "]")));
        StringBuilder opList = new StringBuilder();
        // The operator list comes from ProductInfo; a null list leaves the row value empty.
        if (SysSqlInfo.getSupportedOperators() != null) {
            String[] ops = SysSqlInfo.getSupportedOperators();
            int i = 0;
            while(i < ops.length) {
                String op = ops[i];
                if (opList.length() > 0) {
                    opList.append(", ");
                }

                opList.append(op);
                ++i;
            }
        }

        rows.add(this.makeRow(nameIndex, "SUPPORTED_OPERATORS", opList.toString()));
        // GROUP_BY is NO without the groupby flag, and otherwise NO_RELATION or EQUALS_SELECT,
        // plus ", SQL_GB_COLLATE" when collation is supported. For example, groupby and
        // groupbycollate without groupbynorelation give "EQUALS_SELECT, SQL_GB_COLLATE".
        String groupBy = "NO";
        if (ctx.supports("groupby")) {
            StringBuilder gb = new StringBuilder(groupBy);
            if (ctx.supports("groupbynorelation")) {
                gb = new StringBuilder("NO_RELATION");
            } else {
                gb = new StringBuilder("EQUALS_SELECT");
            }

            if (ctx.supports("groupbycollate")) {
                gb.append(", SQL_GB_COLLATE");
            }

            groupBy = gb.toString();
        }

        rows.add(this.makeRow(nameIndex, "GROUP_BY", groupBy));
        String oj = "";
        // joins takes precedence over joinsfull. With neither flag, both OJ_CAPABILITIES and
        // OUTER_JOINS report NO.
        if (ctx.supports("joins")) {
            oj = "LEFT, RIGHT, FULL, INNER";
        } else if (ctx.supports("joinsfull")) {
            oj = "NESTED, LEFT, RIGHT, INNER, NOT_ORDERED, ALL_COMPARISON_OPS";
        }

        rows.add(this.makeRow(nameIndex, "OJ_CAPABILITIES", !ctx.supports("joins") && (!ctx.supports("joinsfull")) ? "NO" : oj));
        rows.add(this.makeRow(nameIndex, "OUTER_JOINS", !ctx.supports("joins") && !ctx.supports("joinsfull") ? "NO" : "YES"));
        String subq = "";
        // subqueriesfull takes precedence over subqueries, and the empty string left when neither
        // is set is reported as NO.
        if (ctx.supports("subqueriesfull")) {
            subq = "COMPARISON, EXISTS, IN, CORRELATED_SUBQUERIES, QUANTIFIED";
        } else if (ctx.supports("subqueries")) {
            subq = "COMPARISON, EXISTS, IN";
        }

        rows.add(this.makeRow(nameIndex, "SUBQUERIES", StringUtil.isNullOrEmpty(subq) ? "NO" : subq));
        // Configured function lists are normalized to uppercase; when an option is unset, each
        // helper returns its own fixed default list.
        rows.add(this.makeRow(nameIndex, "STRING_FUNCTIONS", SysSqlInfo.normalizeStringFunctions(ctx.getString(ConfigOption.StringFunctions, null))));
        rows.add(this.makeRow(nameIndex, "NUMERIC_FUNCTIONS", SysSqlInfo.normalizeNumericFunctions(ctx.getString(ConfigOption.NumericFunctions, null))));
        rows.add(this.makeRow(nameIndex, "TIMEDATE_FUNCTIONS", SysSqlInfo.normalizeTimeDateFunctions(ctx.getString(ConfigOption.TimeDateFunctions, null))));
        rows.add(this.makeRow(nameIndex, "REPLICATION_SKIP_TABLES", ctx.getString(ConfigOption.ReplicationSkipTables, null)));
        rows.add(this.makeRow(nameIndex, "REPLICATION_TIMECHECK_COLUMNS", ctx.getString(ConfigOption.ReplicationTimeCheckColumns, null)));
        rows.add(this.makeRow(nameIndex, "IDENTIFIER_PATTERN", ctx.getString(ConfigOption.IdentifierPattern, null)));
        rows.add(this.makeRow(nameIndex, "SUPPORT_TRANSACTION", ctx.getBooleanOption(ConfigOption.SupportTransaction, false) ? "YES" : "NO"));
        Object dialect = ctx.getOption(ConfigOption.Dialect);
        // A DIALECT row is added only when the option is set and is not a ConnectionContext, so
        // the number of rows can differ by one between connections. The value is cast to String.
        if ((dialect != null)) {
            if (!(dialect instanceof ConnectionContext)) {
                rows.add(this.makeRow(nameIndex, "DIALECT", ((String)dialect)));
            }
        }

        rows.add(this.makeRow(nameIndex, "KEY_PROPERTIES", ctx.getString(ConfigOption.KeyProperties, null)));
        rows.add(this.makeRow(nameIndex, "SUPPORTS_MULTIPLE_SCHEMAS", ctx.getBooleanOption(ConfigOption.SupportsMultipleSchemas, false) ? "YES" : "NO"));
        rows.add(this.makeRow(nameIndex, "SUPPORTS_MULTIPLE_CATALOGS", ctx.getBooleanOption(ConfigOption.SupportsMultipleCatalogs, false) ? "YES" : "NO"));
        rows.add(this.makeRow(nameIndex, "DataSyncVersion".toUpperCase(), ProductInfo.getProperty("DataSyncVersion")));
        rows.add(this.makeRow(nameIndex, "DataSyncCategory".toUpperCase(), ProductInfo.getProperty("DataSyncCategory")));
        // SUPPORTSENHANCEDSQL reports "true" when a SubquerySession appears anywhere on the
        // session chain.
        rows.add(this.makeRow(nameIndex, "SUPPORTSENHANCEDSQL", SysSqlInfo.hasSubqueryParent(ctx) ? "true" : "false"));
        // Batch operations are YES if any one of bulkinsert, bulkupdate or bulkdelete is
        // supported.
        rows.add(this.makeRow(nameIndex, "SUPPORTS_BATCH_OPERATIONS", ctx.supports("bulkinsert") || (ctx.supports("bulkupdate")) || (ctx.supports("bulkdelete")) ? "YES" : "NO"));
        rows.add(this.makeRow(nameIndex, "SQL_CAP", SysSqlInfo.getSqlCap()));
        rows.add(this.makeRow(nameIndex, "APP_CFG", ProductInfo.getProperty("AppCfg")));
        rows.add(this.makeRow(nameIndex, "PREFERRED_CACHE_OPTIONS", (String) ctx.getOption(ConfigOption.PreferredCacheOptions)));
        rows.add(this.makeRow(nameIndex, "ENABLE_EF_ADVANCED_QUERY", ctx.getBooleanOption(ConfigOption.EnableEFAdvancedQuery, false) ? "YES" : "NO"));
        rows.add(this.makeRow(nameIndex, "PSEUDO_COLUMNS", ctx.getString(ConfigOption.PseudoColumns, null)));
        rows.add(this.makeRow(nameIndex, "MERGE_ALWAYS", "" + ctx.getBooleanOption(ConfigOption.MergeAlways, false)));
        rows.add(this.makeRow(nameIndex, "REPLICATION_MIN_DATE_QUERY", ctx.getString(ConfigOption.ReplicationMinDateQuery, null)));
        rows.add(this.makeRow(nameIndex, "REPLICATION_MIN_FUNCTION", ctx.getString(ConfigOption.ReplicationMinFunction, null)));
        rows.add(this.makeRow(nameIndex, "REPLICATION_START_DATE", ctx.getString(ConfigOption.ReplicationStartDate, null)));
        rows.add(this.makeRow(nameIndex, "REPLICATION_MAX_DATE_QUERY", ctx.getString(ConfigOption.ReplicationMaxDateQuery, null)));
        rows.add(this.makeRow(nameIndex, "REPLICATION_MAX_FUNCTION", ctx.getString(ConfigOption.ReplicationMaxFunction, null)));
        rows.add(this.makeRow(nameIndex, "IGNORE_INTERVALS_ON_INITIAL_REPLICATE", ctx.getString(ConfigOption.IgnoreIntervalsOnInitialReplicate, null)));
        rows.add(this.makeRow(nameIndex, "CHECKCACHE_USE_PARENTID", ctx.getBooleanOption(ConfigOption.CheckCacheUseParentId, false) ? "true" : "false"));
        // Procedure names are joined with "," and no space, and an unset option gives an empty
        // value.
        String[] procs = ctx.getStringArray(ConfigOption.CreateSchemaProcedures, null);
        rows.add(this.makeRow(nameIndex, "CREATE_SCHEMA_PROCEDURES", procs != null ? StringUtil.join(",", procs) : ""));
        rows.add(this.makeRow(nameIndex, "ALLOW_MULTIPLE_SCHEMAS", ctx.getBooleanOption(ConfigOption.AllowMultipleSchemas, false) ? "YES" : "NO"));
        rows.add(this.makeRow(nameIndex, "RealDB".toUpperCase(), ProductInfo.getProperty("RealDB")));
        // Unlike the other boolean options here, CACHE_METADATA_TABLES defaults to true when
        // unset, and SCHEMA_PROPERTY defaults to "schema".
        rows.add(this.makeRow(nameIndex, "CACHE_METADATA_TABLES", ctx.getBooleanOption(ConfigOption.CacheMetadataTables, true) ? "true" : "false"));
        rows.add(this.makeRow(nameIndex, "SCHEMA_PROPERTY", ctx.getString(ConfigOption.SchemaProperty, "schema")));
        return rows;
    }

    /**
     * The vector is sized to the index so every column has a slot, and NAME and VALUE fill slots 0
     * and 1. The row is returned as an EventWrapper around row data built on the shared index.
     */
    private RowMap makeRow(HashMap index, String name, String value) {
        Vector v = new Vector(index.size());
        v.setSize(index.size());
        v.set(0, name);
        v.set(1, value);
        return new EventWrapper(new EventData("", new RowData(false, index, v, null)), true);
    }

    private static List<RowMap> filterRows(String column, String operator, String value, List<RowMap> rows) throws FunctionException {
        ArrayList filtered = new ArrayList();
        // Rows whose column value is null are dropped, and any operator other than LIKE or "="
        // keeps no rows. For example, NAME <> 'COUNT' returns an empty list.
        for (RowMap row : rows) {
            String val = row.getString(column);
            if (val != null) {
                boolean matched = false;
                // LIKE matches the value against the pattern, and "=" compares without case.
                if (operator.equalsIgnoreCase("LIKE")) {
                    matched = WildcardMatcher.matches(val, StringUtil.toLikePattern(value));
                } else if (operator.equals("=")) {
                    matched = val.equalsIgnoreCase(value);
                }

                if (matched) {
                    filtered.add(row);
                }
            }
        }
        
        return filtered;
    }

    private static String[] getSupportedOperators() {
        return ProductInfo.operators();
    }

    /**
     * Splits the list on commas, trims and uppercases each part, and rejoins the parts with ","
     * and no spaces, so " left , ltrim" gives "LEFT,LTRIM". Null or empty input returns the fixed
     * default list.
     */
    private static String normalizeStringFunctions(String functions) {
        if (!StringUtil.isNullOrEmpty(functions)) {
            StringBuilder builder = new StringBuilder();
            String[] parts = StringUtil.split(functions, ',');
            int i = 0;
            while(i < parts.length) {
                String part = parts[i].trim();
                if (builder.length() > 0) {
                    builder.append(",");
                }

                builder.append(part.toUpperCase());
                ++i;
            }
            
            return builder.toString();
        }
        
        return "ASCII,CHAR,CONCAT,LEFT,LTRIM,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING";
    }

    /**
     * Uses the same normalization as normalizeStringFunctions, with its own numeric default list
     * when the option is unset.
     */
    private static String normalizeNumericFunctions(String functions) {
        if (!StringUtil.isNullOrEmpty(functions)) {
            StringBuilder builder = new StringBuilder();
            String[] parts = StringUtil.split(functions, ',');
            int i = 0;
            while(i < parts.length) {
                String part = parts[i].trim();
                if (builder.length() > 0) {
                    builder.append(",");
                }

                builder.append(part.toUpperCase());
                ++i;
            }
        
            return builder.toString();
        }
        
        return "ABS,ACOS,ASIN,ATAN,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN";
    }

    /**
     * Uses the same normalization as normalizeStringFunctions, with its own date and time default
     * list when the option is unset.
     */
    private static String normalizeTimeDateFunctions(String functions) {
        if (!StringUtil.isNullOrEmpty(functions)) {
            StringBuilder builder = new StringBuilder();
            String[] parts = StringUtil.split(functions, ',');
            int i = 0;
            while(i < parts.length) {
                String part = parts[i].trim();
                if (builder.length() > 0) {
                    builder.append(",");
                }

                builder.append(part.toUpperCase());
                ++i;
            }

            return builder.toString();
        }
        
        return "CURRENT_DATE,CURRENT_TIMESTAMP,MONTH,YEAR";
    }

    private static String getSqlCap() {
        return ProductInfo.sqlCapabilities();
    }
}
