package PeldaDor;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * Types named by a CAST function call.
 */
public final class CastTypes
{
  private CastTypes()
  {
  }

  /**
   * The java.sql.Types codes of the type names that follow the cast operand, as in CAST(x,
   * 'TIMESTAMP'). DATETIME is TIMESTAMP; a name that is no JDBC type gives Types.OTHER.
   */
  public static int[] getTypes(FunctionColumn cast)
  {
    ItemList<Expression> args = cast.getArguments();
    int[] types = new int[Math.max(0, args.size() - 1)];
    for (int i = 1; i < args.size(); i++) {
      Expression arg = args.get(i);
      String name = arg instanceof BoundValue ? ((BoundValue) arg).getText() : arg instanceof Keyword ? ((Keyword) arg).getText()
          : arg instanceof ColumnReferenceItem ? ((ColumnReferenceItem) arg).getName() : null;
      types[i - 1] = Types.OTHER;
      if (StringUtil.equalsIgnoreCase("DATETIME", name))
        types[i - 1] = Types.TIMESTAMP;
      else if (name != null)
        for (JDBCType type : JDBCType.values())
          if (type.getName().equalsIgnoreCase(name.trim()))
            types[i - 1] = type.getVendorTypeNumber();
    }
    return types;
  }
}
