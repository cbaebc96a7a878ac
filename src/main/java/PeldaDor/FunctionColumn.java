/*
 * Represents a function call used as a select item, holding its argument expressions, an optional
 * binding and a distinct flag. Constructors given no alias derive one by flattening the function
 * name and its arguments into an underscore-joined identifier. buildName builds that identifier
 * and calls buildPart for each argument; buildPart recurses through nested expressions, calls
 * buildName again for table prefixes and escapeName for column names. Name matching uses the
 * function name, not the alias, and the item reports itself as non-aggregate with no value of its
 * own.
 */
package PeldaDor;

public class FunctionColumn extends ColumnReferenceItem
  implements ExpressionMarker
{
  private final ItemList<Expression> arguments;
  private final ColumnBinding binding;
  private final boolean distinct;
  /**
   * Function names whose bound-value arguments are kept in the derived alias; compared without
   * case against the raw name, so a name still carrying the "fn " prefix never matches.
   */
  private static String[] RESERVED_NAMES = { "EXPR", "FORMAT" };

  public FunctionColumn(String name, ItemList<Expression> arguments)
  {
    // The alias is derived and the item is marked not aliased; e.g. SUM over a column price with
    // no table gives SUM_price.
    this(name, buildName(name, arguments), arguments, false, null);
  }

  public FunctionColumn(String name, ItemList<Expression> arguments, ColumnBinding binding)
  {
    this(name, buildName(name, arguments), arguments, false, binding);
  }

  /**
   * An explicit alias is given, so the item is flagged as aliased.
   */
  public FunctionColumn(String name, String alias, ItemList<Expression> arguments)
  {
    this(name, alias, arguments, true, null);
  }

  public FunctionColumn(String name, String alias, ItemList<Expression> arguments, ColumnBinding binding)
  {
    this(name, alias, arguments, true, binding);
  }

  public FunctionColumn(String name, String alias, ItemList<Expression> arguments, boolean aliased, ColumnBinding binding)
  {
    this(name, alias, arguments, aliased, binding, false);
  }

  /**
   * An aggregate of the distinct values of its argument when distinct is true: COUNT(DISTINCT x).
   */
  public FunctionColumn(String name, String alias, ItemList<Expression> arguments, boolean aliased, ColumnBinding binding, boolean distinct)
  {
    super(name, alias, aliased);

    this.arguments = arguments;

    this.binding = binding;

    this.distinct = distinct;
  }

  @Override
  public boolean matches(String name)
  {
    // Compares with the function name, ignoring case; a null or empty name never matches, and the
    // alias is not consulted.
    if (!StringUtil.isNullOrEmpty(name)) {
      return name.equalsIgnoreCase(getName());
    }
    return false;
  }

  public ItemList<Expression> getArguments()
  {
    return this.arguments;
  }

  public ColumnBinding getBinding() {
    return this.binding;
  }

  public boolean getDistinct()
  {
    return this.distinct;
  }

  /**
   * Returns false whatever the distinct flag or the function name.
   */
  @Override
  public boolean isAggregate()
  {
    return false;
  }

  /**
   * No value is held by this item, so callers get null.
   */
  @Override
  public SqlValue getValue()
  {
    return null;
  }

  @Override
  public Object clone()
  {
    // The copy gets the same name, alias, aliased flag, arguments list object, binding and
    // distinct flag, and copyFrom(this) then runs on it.
    FunctionColumn copy = new FunctionColumn(getName(), getAlias(), getArguments(), isAliased(), this.binding, this.distinct);

    copy.copyFrom(this);

    return copy;
  }

  public String getTableName() {
    String name = getName();

    if (!StringUtil.isNullOrEmpty(name)) {
      // Everything before the last dot is returned, e.g. "sch.tbl.f" gives "sch.tbl"; a name that
      // is empty or has no dot gives null.
      int index = name.lastIndexOf(".");

      if (index > -1) {
        return name.substring(0, index);
      }
    }

    return null;
  }

  public boolean isFunction() {
    return getName().startsWith("fn ");
  }

  private static String buildName(String name, ItemList<Expression> arguments)
  {
    StringBuffer buffer = new StringBuffer();

    // A null name yields an empty string and the arguments are never examined.
    if (name != null) {
      // An escape {fn f(...)} is named as f(...) is, without its "fn " prefix.
      buffer.append(StringUtil.replace(name.startsWith("fn ") ? name.substring("fn ".length()) : name, ".", "_"));

      // Each included argument adds "_" plus its part, in argument order; a null or empty part
      // adds nothing, not even the underscore.
      for (Expression argument : arguments) {
        boolean include = false;

        // bound values only become part of the name for the reserved functions
        if ((argument instanceof BoundValue))
        {
          for (String reserved : RESERVED_NAMES) {
            // The raw name is compared here, not the prefix-stripped form appended above.
            if (StringUtil.equalsIgnoreCase(reserved, name))
            {
              include = true;
              break;
            }
          }
        }
        else
        {
          include = true;
        }

        if (!(include))
        {
          continue;
        }

        String part = buildPart(argument);

        if ((part != null) && (part.length() > 0))
          buffer.append("_").append(part);
      }
    }
    return buffer.toString();
  }

  /**
   * Nested functions contribute their alias. Binary expressions give left_right. Operator and
   * range expressions give left_op_right. Unknown expressions, and items without a name (a
   * literal item known by its alias), add nothing.
   */
  private static String buildPart(Expression expression)
  {
    // A nested function contributes its own alias, which is itself derived when it was built
    // without one.
    if ((expression instanceof FunctionColumn))
      return ((FunctionColumn)expression).getAlias();
    if ((expression instanceof ColumnReferenceItem) && ((ColumnReferenceItem)expression).getName() != null)
    {
      ColumnReferenceItem column = (ColumnReferenceItem)expression;

      String prefix = null;
      if (column.getTable() != null)
      {
        // The table name goes through buildName with no arguments, so only its dots are turned
        // into underscores.
        prefix = buildName(column.getTable().getName(), new ItemList<Expression>());
      }

      if ((prefix != null) && (prefix.length() > 0)) {
        return prefix + "_" + escapeName(column.getName());
      }
      return escapeName(column.getName());
    }if ((expression instanceof BinaryExpression))
    {
      BinaryExpression binary = (BinaryExpression)expression;

      Expression left = binary.getLeft();
      Expression right = binary.getRight();
      StringBuilder builder = new StringBuilder();
      // Both sides are built recursively; a side that gives an empty part still leaves its
      // underscore, e.g. left part "a" and empty right part give "a_".
      builder.append(buildPart(left)).append("_");
      builder.append(buildPart(right));

      return builder.toString();
    }
    if ((expression instanceof OperatorExpression))
    {
      OperatorExpression operation = (OperatorExpression)expression;

      Expression left = operation.getLeft();
      Expression right = operation.getRight();
      StringBuilder builder = new StringBuilder();
      builder.append(buildPart(left)).append("_");
      // The operator's text sits between the two parts, each separated by underscores.
      builder.append(operation.getOperator()).append("_");
      builder.append(buildPart(right));

      return builder.toString();
    }
    if ((expression instanceof LogicalCondition))
    {
      LogicalCondition range = (LogicalCondition)expression;

      Expression left = range.getLeft();
      Expression right = range.getRight();
      StringBuilder builder = new StringBuilder();
      builder.append(buildPart(left)).append("_");
      builder.append(range.getOperator()).append("_");
      builder.append(buildPart(right));

      return builder.toString();
    }if (((expression instanceof BoundValue)) && (expression.isAggregate()))
    {
      // Only a bound value that reports itself as aggregate contributes text: its value's text
      // form, passed the null value's object; other bound values fall through to the empty result.
      return expression.getValue().toText((String)SqlValue.getNull().getObject());
    }

    // Unrecognised expressions give an empty part, which buildName then skips.
    return "";
  }

  private static String escapeName(String name)
  {
    String escaped = "";
    // Identifier and digit characters are kept; every other character is replaced by
    // StringUtil.encodeChar of its code, e.g. the space in "unit price" is replaced by that
    // encoding.
    for (int i = 0; i < name.length(); i++)
    {
      if ((StringUtil.isIdentifierChar(name.charAt(i))) || (StringUtil.isNumeric(String.valueOf(name.charAt(i)))))
      {
        escaped = escaped + name.charAt(i);
      }
      else
      {
        escaped = escaped + StringUtil.encodeChar((int)name.charAt(i));
      }
    }

    return escaped;
  }
}
