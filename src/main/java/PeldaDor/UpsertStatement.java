package PeldaDor;

/**
 * UPSERT: inserts rows or updates the existing ones, checked and run as an INSERT is (its insert
 * modes). The source gets each upsert in its own form, which its dialect writes with the target's
 * key columns.
 */
public class UpsertStatement extends InsertStatement2
{
  @Override
  protected ExecResult executeSimpleInsert() throws Exception
  {
    targetTable = resolveTargetTable();
    return executeWithParams(parseInfo, bindParams);
  }

  @Override
  protected ExecResult executeWithParams(StatementWrapper query, BindParams p) throws Exception
  {
    ValuesStatement upsert = (ValuesStatement) query.getStatement().clone();
    upsert.getItems().clear();
    for (ColumnMeta2 column : getColumnMetas(getMetadata()))
      if (column.isKey())
        upsert.getItems().add(new ColumnExpression(column.getName()));
    if (upsert.getItems().isEmpty())
      throw ErrorFactory.create(ErrorCategory.STMT, "This update, delete or upsert operation requires a primary key.");
    StatementWrapper one = new StatementWrapper(null, upsert, ParseMode.UPSERT);
    one.setContext(connection.getDialect());
    Session session = getSession();
    preparedStatement = prepareStatement(session, new StatementContext(one, getBindOptions(), null, null));
    return session.execute(preparedStatement, p, getFlags());
  }
}
