/*
 * Adapts the base driver for Kafka: it accepts matching URLs, turns on ALTER TABLE with ADD
 * COLUMN, turns transactions off and disables other column alterations when tables are rewritten.
 * An ADD COLUMN statement is turned into a VirtualStatement listing the table's current columns,
 * minus Offset, Timestamp and Partition, followed by the new definitions, and that statement goes
 * to the base rewrite instead.
 */
package PeldaDor;

public class KafkaDriver extends DriverBase
{
  public KafkaDriver(DriverConnection connection)
  {
    super(connection);
  }

  @Override
  public String getProductName()
  {
    return "ApacheKafka";
  }

  @Override
  protected void configure(boolean reconfigure) throws Exception
  {
    // configureColumns runs after the base configure, so its capability changes are applied last.
    super.configure(reconfigure);
    configureColumns();
  }

  public static boolean acceptsUrl(String url)
  {
    // Either substring is matched without case; a null or empty URL is rejected.
    return (!StringUtil.isNullOrEmpty(url)) && ((StringUtil.containsIgnoreCase(url, "kafka")) || (StringUtil.containsIgnoreCase(url, "cdata.jdbc.apachekafka.ApacheKafkaDriver")));
  }

  private void configureColumns()
  {
    // A new capabilities object replaces the current one before it is adjusted.
    this.capabilities = createCapabilities();
    this.capabilities.supportsAlterTable = true;

    String[] statements = this.capabilities.statements;
    // The statement list is copied into an array one longer so "ALTER" can be appended, e.g. three
    // entries become four.
    String[] extended = new String[statements.length + 1];
    System.arraycopy(statements, 0, extended, 0, statements.length);

    extended[(extended.length - 1)] = "ALTER";

    this.capabilities.statements = extended;
    this.capabilities.supportsTransactions = false;
    this.capabilities.supportsAddColumn = true;
  }

  @Override
  public String rewriteStatement(Statement statement)
    throws Exception
  {
    if (((statement instanceof AlterTableStatement)) &&
      ((((AlterTableStatement)statement).getAction() instanceof AddColumnAction))) {
      AddColumnAction action = (AddColumnAction)((AlterTableStatement)statement).getAction();

      TableReference table = statement.getTable();

      // The table's current columns are looked up by catalog, schema and name so the rewritten
      // statement can restate them.
      ColumnDescriptor[] existing = getTableColumns(table
        .getCatalog(), table
        .getSchema(), table.getName(), null);

      VirtualStatement replacement = new VirtualStatement(null);
      replacement.setTable(table);

      ItemList columns = new ItemList();

      // the Kafka system columns are left out of the recreated column list
      for (ColumnDescriptor meta : existing) {
        if ((!(StringUtil.equalsIgnoreCase(meta.getName(), "Offset"))) &&
          (!(StringUtil.equalsIgnoreCase(meta.getName(), "Timestamp"))) &&
          (!(StringUtil.equalsIgnoreCase(meta.getName(), "Partition"))))
        {
          columns.add(ColumnFactory.fromMeta(meta));
        }
      }

      // New definitions follow the kept existing columns, so they end the column list in the order
      // given.
      for (ColumnDefinition definition : action.getColumns()) {
        columns.add(definition);
      }

      replacement.setColumns(columns);

      return super.rewriteStatement(replacement);
    }

    return super.rewriteStatement(statement);
  }

  @Override
  public ResultPlan rewriteTable(ExecResult result, TableReference table, ColumnOptions options)
    throws Exception
  {
    // The caller's options object is left as it was; only the copy is changed and passed on.
    ColumnOptions copy = options.copy();

    // With flag 1 set, each mask is the complement of one bit (e.g. -9 is ~8), so exactly bits 4,
    // 8, 16 and 32 are cleared, and a message is reported.
    if (copy.hasFlag(1)) {
      copy.flags &= -9;
      copy.flags &= -33;
      copy.flags &= -5;
      copy.flags &= -17;

      report(2, ErrorMessage.COLUMN_ALTERATION_DISABLED.get(getLanguage()), "The column data type/size/drop/name alteration are disabled.", new Object[0]);
    }

    return super.rewriteTable(result, table, copy);
  }
}
