package PeldaDor;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;

/**
 * One connection of the driver: its properties (from the connection string
 * "Name=Value;Name=Value..."), the settings read from them, the SQL dialect of its source and the
 * sessions its statements run on.
 */
public abstract class DriverConnectionBase implements DriverConnection, MetadataSource
{
  /** Names are matched without case and keep the spelling first given. */
  private final TreeMap<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private final Hashtable<String, BuiltinFunction> functions = new Hashtable<String, BuiltinFunction>();
  private final QueryOptions queryOptions = new QueryOptions();
  private final QueryOptions dateOptions = new QueryOptions("yyyy-MM-dd");
  private final QueryOptions timeOptions = new QueryOptions("HH:mm:ss");
  private final ResultCache resultCache = new ResultCache();
  private final ResultInfo resultInfo = new ResultInfo();
  private final JdbcTypeNames typeNames = new JdbcTypeNames();
  private ConnectionContext dialect;
  private Session dataSource;
  private Session session;
  private Session cacheSession;
  private DriverConnectionBase metaConnection;
  private StatementInfo runningStatement;
  private final ExpressionContext executionContext = new ExpressionContext();
  private final Hashtable<Class<?>, Object> services = new Hashtable<Class<?>, Object>();
  /** The lines up to the Verbosity level go to the JDBC host's log: DriverManager's log writer. */
  private DriverLogger logger = (level, category, message) -> {
    java.io.PrintWriter out = java.sql.DriverManager.getLogWriter();
    if (out != null && level <= getLogLevel()) out.println(category + ": " + message);
  };
  /** The connection's rewriter of ODBC escapes; each request gets a copy. */
  private final DateFunctionModifier escapes = new DateFunctionModifier();
  {
    escapes.setConnection(this);
  }

  /**
   * A value may be quoted with " or ' to hold ';', as in URL="jdbc:h2:mem:db;MODE=Oracle".
   */
  public DriverConnectionBase(String connectionString)
  {
    String s = connectionString == null ? "" : connectionString;
    int i = 0;
    while (i < s.length())
    {
      int eq = s.indexOf('=', i);
      int semi = s.indexOf(';', i);
      if (eq < 0 || (semi >= 0 && semi < eq))
      {
        // A part without '=' is a name with an empty value.
        int end = semi < 0 ? s.length() : semi;
        setProperty(s.substring(i, end), "");
        i = end + 1;
        continue;
      }
      String name = s.substring(i, eq);
      int v = eq + 1;
      while (v < s.length() && s.charAt(v) == ' ') v++;
      String value;
      if (v < s.length() && (s.charAt(v) == '"' || s.charAt(v) == '\''))
      {
        int close = s.indexOf(s.charAt(v), v + 1);
        if (close < 0) close = s.length();
        value = s.substring(v + 1, close);
        semi = s.indexOf(';', close);
      }
      else
      {
        value = s.substring(v, semi < 0 ? s.length() : semi);
      }
      setProperty(name, value);
      i = semi < 0 ? s.length() : semi + 1;
    }
  }

  /**
   * The factory that turns this connection's SQL text into statements.
   */
  public abstract StatementFactory createStatementFactory();

  public abstract Session createStatementHandler();

  public void setProperty(String name, String value)
  {
    name = name.trim();
    if (name.length() > 0) properties.put(name, value.trim());
  }

  /**
   * The names of the properties set on this connection.
   */
  public String[] getPropertyNames()
  {
    return properties.keySet().toArray(new String[0]);
  }

  @Override
  public String getProperty(String name)
  {
    return properties.get(name);
  }

  public boolean isPropertySet(String name)
  {
    return properties.containsKey(name);
  }

  public boolean getBooleanProperty(String name, boolean dflt)
  {
    return StringUtil.toBoolean(getProperty(name), dflt);
  }

  /**
   * A setting is read from the connection property of the same name, then from GlobalSettings.
   */
  public Object getOption(ConfigOption option)
  {
    String value = getProperty(option.name());
    Object global = value != null ? value : GlobalSettings.get(option);
    return global != null ? global : sourceDefault(option);
  }

  /**
   * The DatabaseMetaData of a source reached through JDBC, else null.
   */
  public java.sql.DatabaseMetaData getSourceMetaData()
  {
    return dataSource instanceof JdbcSession ? ((JdbcSession)dataSource).getMetaData() : null;
  }

  /**
   * What a source reached through JDBC tells for a setting that is set nowhere: the functions its
   * DatabaseMetaData names for StringFunctions, NumericFunctions and TimeDateFunctions; a SQL
   * database resolves the aliases of its select lists (SourceResolvesAliases). Null for other
   * settings or without a source.
   */
  private String sourceDefault(ConfigOption option)
  {
    java.sql.DatabaseMetaData md = getSourceMetaData();
    try
    {
      switch (md == null ? "" : option.name())
      {
        case "SourceResolvesAliases": return "true";
        case "StringFunctions": return md.getStringFunctions();
        case "NumericFunctions": return md.getNumericFunctions();
        case "TimeDateFunctions": return md.getTimeDateFunctions();
        default: return null;
      }
    }
    catch (java.sql.SQLException e)
    {
      return null;
    }
  }

  /**
   * Whether the source runs the function: one of StringFunctions, NumericFunctions or
   * TimeDateFunctions names it.
   */
  public boolean hasSourceFunction(String name)
  {
    for (ConfigOption option : new ConfigOption[] {ConfigOption.StringFunctions, ConfigOption.NumericFunctions, ConfigOption.TimeDateFunctions})
      if (StringUtil.containsIgnoreCase(getStringArray(option, new String[0]), name)) return true;
    return false;
  }

  public String getString(ConfigOption option)
  {
    return getString(option, null);
  }

  public String getString(ConfigOption option, String dflt)
  {
    Object value = getOption(option);
    return value == null ? dflt : value.toString();
  }

  public boolean getBooleanOption(ConfigOption option, boolean dflt)
  {
    Object value = getOption(option);
    return value instanceof Boolean ? (Boolean)value : StringUtil.toBoolean(value == null ? null : value.toString(), dflt);
  }

  public boolean isEnabled(ConfigOption option)
  {
    return getBooleanOption(option, false);
  }

  public int getIntOption(ConfigOption option, int dflt)
  {
    Object value = getOption(option);
    return value instanceof Number ? ((Number)value).intValue() : StringUtil.parseInt(value == null ? null : value.toString(), dflt);
  }

  /**
   * A list setting given as text is split at commas.
   */
  public String[] getStringArray(ConfigOption option, String[] dflt)
  {
    Object value = getOption(option);
    if (value instanceof String[]) return (String[])value;
    return value == null ? dflt : StringUtil.split(value.toString(), true, ",");
  }

  /**
   * Native mode hands statements to the source as they are written.
   */
  public boolean isNativeMode()
  {
    return getBooleanProperty("NativeMode", false);
  }

  public boolean isPrepareAlways()
  {
    return getBooleanProperty("PrepareAlways", false);
  }

  public boolean isParseOnly()
  {
    return getBooleanProperty("ParseOnly", false);
  }

  /**
   * Skeleton mode: statements are only checked, never converted into the source's statements.
   */
  public boolean avoidsRecursiveConvert()
  {
    return getBooleanProperty("SkeletonMode", false);
  }

  /**
   * The SQL dialect of the source, which the parser reads the text with.
   */
  public ConnectionContext getDialect()
  {
    return dialect;
  }

  public void setDialect(ConnectionContext dialect)
  {
    this.dialect = dialect;
  }

  /**
   * The session over the source database.
   */
  public Session getDataSource()
  {
    return dataSource;
  }

  public void setDataSource(Session dataSource)
  {
    this.dataSource = dataSource;
  }

  /**
   * The session this connection's statements run on, made once by createStatementHandler.
   */
  public Session getSession()
  {
    if (session == null) session = createStatementHandler();
    return session;
  }

  /**
   * The JDBC statement that runs now; the source's statements take its timeout.
   */
  public StatementInfo getRunningStatement()
  {
    return runningStatement;
  }

  public void setRunningStatement(StatementInfo statement)
  {
    this.runningStatement = statement;
  }

  /**
   * With true the session of the source, with false that of the cache database (CacheURL,
   * CacheUser and CachePassword properties), opened on first use.
   */
  public Session getSession(boolean source) throws Exception
  {
    if (source) return getSession();
    if (StringUtil.isNullOrEmpty(getProperty("CacheURL")))
      throw ErrorFactory.create(ErrorCategory.STMT, "The connection property CacheURL (the JDBC URL of the cache database) is not set.");
    if (cacheSession == null)
      cacheSession = new JdbcSession(this, getProperty("CacheURL"), getProperty("CacheUser"), getProperty("CachePassword"));
    return cacheSession;
  }

  /**
   * A copy of the connection's properties.
   */
  public Properties getProperties()
  {
    Properties p = new Properties();
    p.putAll(properties);
    return p;
  }

  /**
   * How much the connection logs: the Verbosity property, 1 by default.
   */
  public int getLogLevel()
  {
    return StringUtil.parseInt(getProperty("Verbosity"), 1);
  }

  /**
   * The connection's service of a type (a KeyResolver...), made with the type's no-argument
   * constructor on first use.
   */
  public synchronized Object getService(Class<?> type) throws Exception
  {
    Object service = services.get(type);
    if (service == null) services.put(type, service = type.getDeclaredConstructor().newInstance());
    return service;
  }

  public ExpressionContext getExecutionContext()
  {
    return executionContext;
  }

  /**
   * Whether the source runs a SQL feature, as its DatabaseMetaData tells: joins (outer joins),
   * joinsfull, union, unionall, groupby, groupbynorelation, subqueries (in comparisons, EXISTS and
   * IN), subqueriesfull (also correlated and quantified), create and the bulk operations. A source
   * without metadata, and the aggregates and operators of SQL, are taken to be supported.
   */
  public boolean supports(String feature)
  {
    java.sql.DatabaseMetaData md = getSourceMetaData();
    try
    {
      switch (md == null ? "" : feature.toLowerCase(Locale.ROOT))
      {
        case "joins": return md.supportsOuterJoins();
        case "joinsfull": return md.supportsFullOuterJoins();
        case "union": return md.supportsUnion();
        case "unionall": return md.supportsUnionAll();
        case "groupby": return md.supportsGroupBy();
        case "groupbynorelation": return md.supportsGroupByUnrelated();
        case "subqueries": return md.supportsSubqueriesInComparisons() && md.supportsSubqueriesInExists() && md.supportsSubqueriesInIns();
        case "subqueriesfull": return supports("subqueries") && md.supportsCorrelatedSubqueries() && md.supportsSubqueriesInQuantifieds();
        case "create": return !md.isReadOnly();
        case "bulkinsert": case "bulkupdate": case "bulkdelete": return md.supportsBatchUpdates();
        default: return true;
      }
    }
    catch (java.sql.SQLException e)
    {
      return false;
    }
  }

  /**
   * Tables and views of the source; without types those the options include, and the procedure
   * scripts when they include procedures.
   */
  public TableEntry[] listTables(String catalog, String schema, String table, String[] types, TableListOptions options) throws Exception
  {
    if (types == null && options != null)
    {
      java.util.ArrayList<String> list = new java.util.ArrayList<String>();
      if (options.includeTables) list.add("TABLE");
      if (options.includeViews) list.add("VIEW");
      types = list.toArray(new String[0]);
    }
    java.util.ArrayList<TableEntry> entries = new java.util.ArrayList<TableEntry>();
    for (TableInfo t : getSession().getTables(catalog, schema, table, types))
      entries.add(new TableEntry(t.getCatalog(), t.getSchema(), t.getName(), t.getType(), t.getProperties()));
    // The procedure scripts (name.rsb) of the Location folder.
    java.io.File[] files = getProperty("Location") == null ? null : new java.io.File(getProperty("Location")).listFiles();
    for (int i = 0; options != null && options.includeProcedures && files != null && i < files.length; i++)
    {
      String name = files[i].getName().substring(0, Math.max(0, files[i].getName().length() - 4));
      if (!files[i].getName().toLowerCase().endsWith(".rsb") || (table != null && !table.equalsIgnoreCase(name))) continue;
      Properties p = new Properties();
      p.setProperty("Location", files[i].getAbsolutePath());
      entries.add(new TableEntry(catalog, schema, name, "PROCEDURE", p));
    }
    return entries.toArray(new TableEntry[0]);
  }

  /**
   * The connection the driver's own tables are read on: this connection's properties and dialect,
   * and an execution model over a MetaSession that makes what the tables do not make themselves.
   */
  public DriverConnectionBase getMetaConnection()
  {
    if (metaConnection == null)
    {
      SqlConnectionContext meta = new SqlConnectionContext(null);
      ((DriverConnectionBase)meta).properties.putAll(properties);
      meta.setDialect(dialect);
      meta.setDataSource(new MetaSession(this));
      meta.setConnectionHandle(new ExecModel(meta, meta.getDataSource()));
      metaConnection = meta;
    }
    return metaConnection;
  }

  @Override
  public ColumnDescriptor[] getColumns(String catalog, String schema, String table) throws Exception
  {
    return getSession().getColumns(catalog, schema, table, null);
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema, String table) throws Exception
  {
    return getSession().getTables(catalog, schema, table, new String[] {"TABLE"});
  }

  @Override
  public TableInfo[] getViews(String catalog, String schema, String view) throws Exception
  {
    return getSession().getTables(catalog, schema, view, new String[] {"VIEW"});
  }

  @Override
  public ProcedureParameter[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception
  {
    return getSession().getProcedureColumns(catalog, schema, procedure);
  }

  /**
   * The source itself tells how much of a statement it runs when it is a QueryEvaluator;
   * otherwise it is taken to run all of it.
   */
  public QueryEvaluator getEvaluator()
  {
    return dataSource instanceof QueryEvaluator ? (QueryEvaluator)dataSource : new QueryEvaluator() {};
  }

  public void registerFunction(BuiltinFunction function)
  {
    functions.put(function.name.toLowerCase(), function);
  }

  /**
   * The function the engine evaluates under the name, or null.
   */
  public BuiltinFunction getFunction(String name)
  {
    return name == null ? null : functions.get(name.toLowerCase());
  }

  public QueryOptions getQueryOptions()
  {
    return queryOptions;
  }

  public QueryOptions getParameterOptions()
  {
    return queryOptions;
  }

  public QueryOptions getNumberOptions()
  {
    return queryOptions;
  }

  public QueryOptions getDateOptions()
  {
    return dateOptions;
  }

  public QueryOptions getTimeOptions()
  {
    return timeOptions;
  }

  /**
   * A source without fixed table definitions (FlexibleSchema) is not checked against them.
   */
  public DatabaseSettings getSettings()
  {
    return new DatabaseSettings(getBooleanOption(ConfigOption.FlexibleSchema, false), Locale.getDefault());
  }

  /**
   * The catalog and schema of tables named without them (Catalog and Schema properties).
   */
  public String getCatalog()
  {
    return getProperty("Catalog");
  }

  public String getSchema()
  {
    return getProperty("Schema");
  }

  /**
   * The optimizer hints written in the statement (BULK_INSERT...).
   */
  public String[] getHints(Statement statement)
  {
    return statement == null ? null : statement.getHints();
  }

  /**
   * The pseudo columns queries may list: the PseudoColumns setting, entries Table=Column
   * separated by commas, where * stands for any table or column.
   */
  public ColumnFilter getColumnFilter()
  {
    String[] entries = getStringArray(ConfigOption.PseudoColumns, new String[0]);
    return (table, column) -> {
      for (String entry : entries)
      {
        String[] parts = entry.split("=", 2);
        if (parts.length == 2 && (parts[0].trim().equals("*") || StringUtil.equalsIgnoreCase(parts[0].trim(), table))
            && (parts[1].trim().equals("*") || StringUtil.equalsIgnoreCase(parts[1].trim(), column)))
          return true;
      }
      return false;
    };
  }

  public ResultCache getResultCache()
  {
    return resultCache;
  }

  public ResultInfo getResultInfo()
  {
    return resultInfo;
  }

  public JdbcTypeNames getTypeNames()
  {
    return typeNames;
  }

  public BatchExecutor createBatchExecutor(Statement statement)
  {
    return new BatchExecutor(getSession());
  }

  /**
   * The normalization steps (NormalizationOptions setting) statements go through, which may
   * rename their columns.
   */
  public NormalizationPlan getRenameSettings()
  {
    return NormalizationPlan.create(getStringArray(ConfigOption.NormalizationOptions, NormalizationPlan.DEFAULT_OPTIONS));
  }

  /**
   * The request chain a parsed statement goes through before a statement is built for it: ODBC
   * escape functions become the dialect's, then metadata queries are narrowed.
   */
  public StatementWrapper processRequest(StatementWrapper request) throws Exception
  {
    if (request.getStatement() == null)
      return request;
    DateFunctionModifier.copy(escapes).rewriteRequest(request);
    RequestProcessor chain = new MetadataQueryRewriter(null);
    chain.logger = logger;
    return chain.process(request);
  }

  public DriverLogger getLogger()
  {
    return logger;
  }

  public void setLogger(DriverLogger logger)
  {
    this.logger = logger;
  }

  public void log(int level, ErrorMessage category, String message)
  {
    logger.log(level, category, message);
  }
}
