package PeldaDor;

/**
 * Reads and writes the parts of column definitions: names, data types and functions that a
 * dialect writes in its own way.
 */
public class ColumnParser
{
  /**
   * The name the token stands for in the dialect (the token's text without one).
   */
  public static String parseIdentifier(Token token, ConnectionContext context) throws Exception
  {
    return context == null ? token.text : context.resolveName(token);
  }

  /**
   * "TYPE", "TYPE(size)" or "TYPE(size,scale)"; a size of 0 is not written, nor is a scale of 0.
   */
  public static String formatDataType(String type, int size, int scale)
  {
    if (size <= 0)
      return type;
    return type + "(" + size + (scale > 0 ? "," + scale : "") + ")";
  }

  /**
   * Reads a data type: one of typeNames when given (the longest that matches the words), else one
   * word, then the numbers in parentheses if any.
   */
  public static ColumnDefinitionParts parseTypeParts(RecordReader reader, String[] typeNames) throws Exception
  {
    Token first = reader.getFirst();
    if (first.type != TokenType.Identifier)
      throw reader.createError(MessageFormatter.format("Expected a data type but found {0} at position {1}.", first, first.position));
    String typeName = first.text;
    if (typeNames != null) {
      for (String name : typeNames) {
        String[] words = name.split(" ");
        if (words.length > 1 && words[0].equalsIgnoreCase(typeName)) {
          int start = reader.getCount();
          int i = 1;
          while (i < words.length && reader.getCurrent().isKeyword(words[i])) {
            reader.getFirst();
            i++;
          }
          if (i == words.length) {
            typeName = name;
            break;
          }
          reader.setFetchSize(start);
        }
      }
    }
    int[] arguments = new int[0];
    if (reader.getCurrent().type == TokenType.Open) {
      reader.getFirst();
      java.util.ArrayList<Integer> numbers = new java.util.ArrayList<Integer>();
      while (true) {
        Token t = reader.getFirst();
        if (t.type != TokenType.Number)
          throw reader.createError(MessageFormatter.format("Expected a number but found {0} at position {1}.", t, t.position));
        numbers.add(Integer.valueOf(t.text));
        if (!reader.getCurrent().isKeyword(","))
          break;
        reader.getFirst();
      }
      reader.setQuery(")");
      arguments = new int[numbers.size()];
      for (int i = 0; i < arguments.length; i++)
        arguments[i] = numbers.get(i);
    }
    return new ColumnDefinitionParts(typeName, arguments);
  }

  /**
   * Reads "name type [COLLATE c] [NULL | NOT NULL] [DEFAULT value] [PRIMARY KEY] [UNIQUE]
   * [IDENTITY | AUTOINCREMENT | AUTO_INCREMENT]" in any order after the type.
   */
  public static ColumnDefinition parseColumnSpec(RecordReader reader, String[] typeNames, ConnectionContext context) throws Exception
  {
    ColumnDefinition column = new ColumnDefinition();
    column.name = parseIdentifier(reader.getFirst(), context);
    ColumnDefinitionParts parts = parseTypeParts(reader, typeNames);
    column.typeName = parts.getTypeName();
    if (parts.getArguments().length >= 1)
      column.size = parts.getArguments()[0];
    if (parts.getArguments().length >= 2)
      column.scale = parts.getArguments()[1];
    while (true) {
      Token token = reader.getCurrent();
      if (token.isKeyword("COLLATE")) {
        reader.getFirst();
        column.collation = reader.getFirst().text;
      } else if (token.isKeyword("NULL")) {
        reader.getFirst();
      } else if (token.isKeyword("NOT")) {
        reader.getFirst();
        reader.setQuery("NULL");
        column.nullable = false;
      } else if (token.isKeyword("DEFAULT")) {
        reader.getFirst();
        column.defaultValue = ExpressionFormatter.create(context).formatExpression(NameParser.parseAdditive(reader, context));
      } else if (token.isKeyword("PRIMARY")) {
        reader.getFirst();
        reader.setQuery("KEY");
        column.primaryKey = true;
      } else if (token.isKeyword("UNIQUE")) {
        reader.getFirst();
        column.unique = true;
      } else if (token.isKeyword("IDENTITY") || token.isKeyword("AUTOINCREMENT") || token.isKeyword("AUTO_INCREMENT")) {
        reader.getFirst();
        column.generation = token.text.toUpperCase();
        if (reader.getCurrent().type == TokenType.Open) {
          Token t;
          do
            t = reader.getFirst();
          while (!t.isKeyword(")") && !t.isEnd());
        }
      } else
        return column;
    }
  }

  /**
   * A function call as text; NEGATE is written as a minus sign before its argument.
   */
  public static String formatFunction(FunctionColumn function, ExpressionFormatter formatter) throws Exception
  {
    if (StringUtil.equalsIgnoreCase(function.getName(), "NEGATE"))
      return "-" + formatter.formatOperand(function.getArguments().get(0));
    return function.getName() + "(" + (function.getDistinct() ? "DISTINCT " : "") + formatter.formatList(function.getArguments()) + ")";
  }
}
