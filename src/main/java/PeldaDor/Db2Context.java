package PeldaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * How statements are parsed and written for DB2: the generic SQL, and an UPSERT as DB2's MERGE.
 */
public class Db2Context extends ConnectionContext
{
  /**
   * The MERGE of Db2Dialect.buildMergeQuery, with the rows as its source table; it quotes the
   * names, so they are given as DB2 stores unquoted names, in upper case.
   */
  @Override
  public String formatUpsert(ValuesStatement upsert, ExpressionFormatter formatter) throws Exception
  {
    List<String> names = new ArrayList<String>();
    List<Integer> keys = new ArrayList<Integer>();
    for (ColumnReferenceItem c : upsert.getColumns()) {
      for (ColumnReferenceItem k : upsert.getItems())
        if (StringUtil.equalsIgnoreCase(k.getName(), c.getName()))
          keys.add(names.size());
      names.add(StringUtil.normalizeName(c.getName()));
    }
    int[] keyIndexes = new int[keys.size()];
    for (int i = 0; i < keyIndexes.length; i++)
      keyIndexes[i] = keys.get(i);
    String source = "(SELECT * FROM (" + formatter.formatValues(upsert).trim() + ") AS V (" + formatter.formatNames(upsert.getColumns()) + "))";
    return new Db2Dialect().buildMergeQuery(formatter.formatTable(upsert.getTable()), source, names, keyIndexes);
  }
}
