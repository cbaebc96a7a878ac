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
  public static ColumnDefinitionParts parseTypeParts(TokenReader reader, String[] typeNames) throws Exception
  {
    Token first = reader.next();
    if (first.type != TokenType.Identifier)
      throw reader.createError(MessageFormatter.format("Expected a data type but found {0} at position {1}.", first, first.position));
    String typeName = first.text;
    if (typeNames != null) {
      for (String name : typeNames) {
        String[] words = name.split(" ");
        if (words.length > 1 && words[0].equalsIgnoreCase(typeName)) {
          int start = reader.getPosition();
          int i = 1;
          while (i < words.length && reader.peek().isKeyword(words[i])) {
            reader.next();
            i++;
          }
          if (i == words.length) {
            typeName = name;
            break;
          }
          reader.setPosition(start);
        }
      }
    }
    int[] arguments = new int[0];
    if (reader.peek().type == TokenType.Open) {
      reader.next();
      java.util.ArrayList<Integer> numbers = new java.util.ArrayList<Integer>();
      while (true) {
        Token t = reader.next();
        if (t.type != TokenType.Number)
          throw reader.createError(MessageFormatter.format("Expected a number but found {0} at position {1}.", t, t.position));
        numbers.add(Integer.valueOf(t.text));
        if (!reader.peek().isKeyword(","))
          break;
        reader.next();
      }
      reader.expect(")");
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
  public static ColumnDefinition parseColumnSpec(TokenReader reader, String[] typeNames, ConnectionContext context) throws Exception
  {
    ColumnDefinition column = new ColumnDefinition();
    column.name = parseIdentifier(reader.next(), context);
    ColumnDefinitionParts parts = parseTypeParts(reader, typeNames);
    column.typeName = parts.getTypeName();
    if (parts.getArguments().length >= 1)
      column.size = parts.getArguments()[0];
    if (parts.getArguments().length >= 2)
      column.scale = parts.getArguments()[1];
    while (true) {
      Token token = reader.peek();
      if (token.isKeyword("COLLATE")) {
        reader.next();
        column.collation = reader.next().text;
      } else if (token.isKeyword("NULL")) {
        reader.next();
      } else if (token.isKeyword("NOT")) {
        reader.next();
        reader.expect("NULL");
        column.nullable = false;
      } else if (token.isKeyword("DEFAULT")) {
        reader.next();
        column.defaultValue = ExpressionFormatter.create(context).formatExpression(SqlParser.parseAdditive(reader, context));
      } else if (token.isKeyword("PRIMARY")) {
        reader.next();
        reader.expect("KEY");
        column.primaryKey = true;
      } else if (token.isKeyword("UNIQUE")) {
        reader.next();
        column.unique = true;
      } else if (token.isKeyword("IDENTITY") || token.isKeyword("AUTOINCREMENT") || token.isKeyword("AUTO_INCREMENT")) {
        reader.next();
        column.generation = token.text.toUpperCase();
        if (reader.peek().type == TokenType.Open) {
          Token t;
          do
            t = reader.next();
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
