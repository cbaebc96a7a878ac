package PeldaDor;

/**
 * Drops the select-item aliases that are names of the rule set, such as reserved words of the
 * source's dialect, so the query can be sent to it.
 */
public class AliasRule
{
  public Object apply(RuleSet rules, ScopeContext statement, RewriteOptions options)
  {
    ItemList<ColumnReferenceItem> columns = statement.getColumns();
    for (int i = 0; i < columns.size(); i++) {
      ColumnReferenceItem item = columns.get(i);
      if (item.isAliased() && rules.contains(item.getAlias()))
        columns.set(i, new ColumnBuilder().from(item).alias(null).build());
    }
    return statement;
  }
}
