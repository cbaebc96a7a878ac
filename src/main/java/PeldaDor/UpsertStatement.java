package PeldaDor;

/**
 * UPSERT: inserts rows or updates the existing ones, checked and run as an INSERT is (its insert
 * modes). The source gets each upsert in its own form, which its dialect writes with the target's
 * key columns.
 */
public class UpsertStatement extends InsertStatement
{
  @Override
  public PreparedStatementHandle prepareStatement(Session session, StatementContext context) throws Exception
  {
    if (context.getQuery().getUpsert() != null)
    {
      ValuesStatement upsert = (ValuesStatement) context.getQuery().getStatement().clone();
      upsert.getItems().clear();
      for (ColumnDescriptor column : getColumnMetas(getMetadata()))
        if (column.isKey())
          upsert.getItems().add(new ColumnExpression(column.getName()));
      if (upsert.getItems().isEmpty())
        throw ErrorFactory.create(ErrorCategory.STMT, "This update, delete or upsert operation requires a primary key.");
      StatementWrapper query = new StatementWrapper(connection.getDialect(), upsert, ParseMode.UPSERT);
      context.setQuery(query);
    }
    return super.prepareStatement(session, context);
  }
}
