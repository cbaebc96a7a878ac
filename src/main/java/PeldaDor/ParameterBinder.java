/*
 * Fills a temp table with rows, either from rows of value expressions with parameter placeholders
 * or from the result of a SELECT. initBinders builds, per column position, a lenient formatter for
 * string literals aimed at decimal, floating or date/time columns; bindParameters reads those
 * formatters through formatValue, so initBinders must run first. bindParameters takes the
 * BindParams in order across all rows, converts each value and stores it at the temp table
 * position matching the column name. insertTempRows runs the SELECT and copies each result row as
 * strings by position.
 */
package PeldaDor;

import java.io.InputStream;
import java.sql.Types;
import java.util.Locale;
import java.util.Vector;

class ParameterBinder
{
  private final DriverConnectionBase context;
  private final TempTable tempTable;
  private ValueFormatter[] binders;
  private final Locale locale;

  public ParameterBinder(DriverConnectionBase context, TempTable tempTable)
  {
    this.context = context;
    this.tempTable = tempTable;
    // The locale is read once from the connection settings and reused for every conversion and
    // format.
    this.locale = this.context.getSettings().getLocale();
  }

  public void initBinders(ItemList<ColumnReferenceItem> columns, ColumnDescriptor[] metadata) throws FunctionException
  {
    int count = columns.size();
    // One slot per column; slots stay null for columns with no formatter, and all of them stay
    // null when metadata is null.
    this.binders = new ValueFormatter[count];

    if (metadata == null) {
      return;
    }
    // Works on copy() results, made lenient and given the settings' number format and any
    // non-empty separators.
    QueryOptions numberOptions = this.context.getNumberOptions().copy();
    numberOptions.setLenient(true);
    DatabaseSettings settings = this.context.getSettings();
    numberOptions.setNumberFormat(settings.numberFormat);

    // Empty separators leave the separator the copied options already had.
    if (!StringUtil.isNullOrEmpty(settings.decimalSeparator)) {
      numberOptions.setDecimalSeparator(settings.decimalSeparator);
    }

    if (!StringUtil.isNullOrEmpty(settings.groupSeparator)) {
      numberOptions.setGroupSeparator(settings.groupSeparator);
    }

    QueryOptions dateOptions = this.context.getDateOptions().copy();
    dateOptions.setLenient(true);

    QueryOptions timeOptions = this.context.getTimeOptions().copy();
    timeOptions.setLenient(true);

    ColumnLookup lookup = new ColumnLookup(metadata);

    for (int j = 0; j < count; j++)
    {
      ColumnReferenceItem column = columns.get(j);

      // Skipped: columns with no expression, parameter placeholders, expressions whose value is
      // not a String, and names absent from the metadata.
      if (column.getExpression() == null || column.getExpression() instanceof BoundValue && ((BoundValue)column.getExpression()).isParameter()) continue; if (!(column.getExpression().getValue().getObject() instanceof String)) continue; if (!(lookup.contains(column.getName())))
      {
        continue;
      }

      ColumnDescriptor meta = lookup.find(column.getName());

      int type = meta.getType();

      // decimal, double, float, timestamp, date and time columns get a formatter for literal values
      if ((Types.DECIMAL == type) || (Types.DOUBLE == type) || (Types.FLOAT == type) || (Types.TIMESTAMP == type) || (Types.DATE == type) || (Types.TIME == type))
      {
        // The column's scale is passed to the formatter together with its type.
        this.binders[j] = new ValueFormatter(numberOptions, dateOptions, timeOptions, type, meta.getScale());
      }
    }
  }

  public int bindParameters(ItemList<ColumnReferenceItem> columns, ItemList<Expression[]> rows, BindParams params) throws Exception
  {
    DatabaseSettings settings = this.context.getSettings();
    int mode = TypeConverter.getMode(this.context, 1);
    int width = this.tempTable.getColumnCount();
    int paramIndex = 0;

    // paramIndex is not reset per row, so parameters are used left to right across all rows; e.g.
    // two rows with two placeholders each use parameters 0 to 3.
    for (Expression[] row : rows)
    {
      // The vector is sized to the temp table width, and positions no column sets stay null.
      Vector values = new Vector(width);
      values.setSize(width);

      for (int i = 0; i < columns.size(); i++)
      {
        ColumnReferenceItem column = columns.get(i);

        Object value = null;

        if (column.getExpression() instanceof BoundValue && ((BoundValue)column.getExpression()).isParameter())
        {
          // Running out of parameters, or meeting a null entry, raises a statement error naming
          // the placeholder.
          if (paramIndex >= params.size())
          {
            throw ErrorFactory.create(ErrorCategory.STMT, "Unable to bind the parameter: {0}.", new Object[] { ((BoundValue)column.getExpression()).getParameterName() });
          }

          BindParam param = params.get(paramIndex++);

          if (param == null)
          {
            throw ErrorFactory.create(ErrorCategory.STMT, "Unable to bind the parameter: {0}.", new Object[] { ((BoundValue)column.getExpression()).getParameterName() });
          }

          Object raw = param.getValue();

          // Streams are passed on as they are; other values go through SqlValue.convert with the
          // settings and locale.
          if ((raw instanceof InputStream))
          {
            value = raw;
          }
          else
          {
            value = SqlValue.convert(raw, null, settings, this.locale);
          }

        }
        else
        {
          // Other values go through formatValue with the column position i, the same index
          // initBinders used for that column.
          value = formatValue(row[i].getValue(), i);
        }

        // Columns not found in the temp table are not stored.
        int target = this.tempTable.indexOf(column.getName());

        if (target != -1)
        {
          values.set(target, TypeConverter.convert(value, mode));
        }
      }

      this.tempTable.addRow(values);
    }

    // Returns the number of rows given, not the number of parameters used.
    return rows.size();
  }

  public int insertTempRows(SelectStatement statement, BindParams params)
    throws Exception
  {
    // The SELECT runs with the same parameters that were passed in.
    ExecResult result = new SqlStatementFactory().createStatement(this.context, new StatementWrapper(statement)).executeWith(params);

    int count = 0;

    while (result.next())
    {
      // Columns are expanded for each fetched row, and their count must equal the temp table
      // width; an empty result inserts nothing and never reaches this check.
      ItemList columns = expandWildcards(statement);

      if (columns.size() != this.tempTable.getColumnCount()) {
        throw ErrorFactory.create(ErrorCategory.STMT, "The query column count doesn't match the column count in the #TEMP table");
      }

      Vector values = new Vector(this.tempTable.getColumnCount());
      values.setSize(this.tempTable.getColumnCount());

      // Values are placed by position j, not by column name.
      for (int j = 0; j < columns.size(); j++)
      {
        // Every value is read as VARCHAR and stored as a String.
        Object value = result.getValue(j, Types.VARCHAR);
        values.set(j, (String)value);
      }

      this.tempTable.addRow(values);
      count++;
    }

    return count;
  }

  private String formatValue(SqlValue value, int index)
    throws Exception
  {
    Object raw = value.getObject();

    // SQL NULL stays null before any formatter is consulted.
    if (value.getDataType() == DataType.NULL) {
      return null;
    }
    // A string with a formatter is parsed as a number when the value is NUMBER-typed and as a date
    // or time otherwise; everything else is formatted with the locale.
    if ((raw instanceof String) && (this.binders[index] != null)) {
      if (value.getDataType() == DataType.NUMBER)
      {
        return this.binders[index].formatNumber((String)raw);
      }
      return this.binders[index].formatDateTime((String)raw);
    }

    return value.format(null, this.locale);
  }

  private ItemList<ColumnReferenceItem> expandWildcards(SelectStatement statement)
    throws Exception
  {
    ItemList expanded = new ItemList();

    ItemList selected = statement.getColumns();

    for (int i = 0; i < selected.size(); i++)
    {
      ColumnReferenceItem column = (ColumnReferenceItem)selected.get(i);

      // A wildcard becomes one ColumnExpression per column, taken from the temp table's own
      // metadata when the source table is a temp table and from the connection otherwise.
      if ((column instanceof WildcardExpression))
      {
        ColumnDescriptor[] metadata;
        if (StatementClassifier.isTempTable(statement.getTable().getFullName()))
        {
          metadata = this.tempTable.getColumns();
        }
        else {
          TableReference table = statement.getTable();

          metadata = this.context.getColumns(table.getCatalog(), table.getSchema(), table.getName());
        }

        for (ColumnDescriptor meta : metadata)
        {
          expanded.add(new ColumnExpression(meta.getName()));
        }
      }
      else
      {
        expanded.add(column);
      }
    }

    return expanded;
  }
}
