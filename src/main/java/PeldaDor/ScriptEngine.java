package PeldaDor;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a procedure script (name.rsb) into its tags, gives each script tag (rsb:, api: or arc:
 * before its name) its handler, and works out the values the tags are given. A value is text in
 * which [name] stands for the input attribute name, [item.attr] for an attribute of a named item
 * (_input is the input), and [name | formatter(arg, ...) | ...] for the value passed through
 * formatters, each given the value as its first argument.
 */
public class ScriptEngine
{
  static final String[] PREFIXES = {"rsb:", "api:", "arc:"};
  static final String INPUT = "_input";

  // The formatters by the names a script calls them.
  static final Hashtable<String, Class<? extends ExpressionFunction>> FORMATTERS = new Hashtable<String, Class<? extends ExpressionFunction>>();
  static {
    FORMATTERS.put("ascii", AsciiFunction.class);
    FORMATTERS.put("cos", CosineFunction.class);
    FORMATTERS.put("sin", SinFunction.class);
    FORMATTERS.put("rand", RandFunction.class);
    FORMATTERS.put("isnull", IsNullFunction.class);
    FORMATTERS.put("min", MinFunction.class);
    FORMATTERS.put("transform", IdentifierTranslator.class);
    FORMATTERS.put("dayofweek", ExceptionMessageResolver.class);
  }

  /**
   * The top-level tags of the script file; each tag has the file and line it stands at.
   */
  public static Vector<TagNode> read(File file) throws Exception
  {
    final SourceToken.Location location = new SourceToken.Location(file, 0);
    final Vector<TagNode> tags = new Vector<TagNode>();
    // The tags are read inside one root, on the first line, so the lines stay those of the file.
    String text = "<script>" + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) + "</script>";
    DefaultHandler reader = new DefaultHandler() {
      Locator locator;
      TagNode current;
      int depth;

      @Override
      public void setDocumentLocator(Locator locator)
      {
        this.locator = locator;
      }

      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
      {
        if (depth++ == 0) return;
        TagNode tag = new TagNode(qName, current);
        tag.location = location;
        tag.line = tag.position = locator.getLineNumber();
        for (int i = 0; i < attributes.getLength(); i++)
          tag.attributes.put(attributes.getQName(i), attributes.getValue(i));
        if (current == null) tags.add(tag);
        current = tag;
        try {
          tag.handler = createHandler(tag);
        }
        catch (LocatedException ex) {
          throw new SAXException(ex);
        }
      }

      @Override
      public void endElement(String uri, String localName, String qName)
      {
        if (--depth > 0) current = current.getParent();
      }
    };
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(text)), reader);
    }
    catch (SAXParseException ex) {
      if (ex.getException() instanceof LocatedException) throw ex.getException();
      SourceToken at = new SourceToken();
      at.location = location;
      at.line = ex.getLineNumber();
      throw new LocatedException("rsb:script", ex.getMessage(), at);
    }
    catch (SAXException ex) {
      throw ex.getException() instanceof LocatedException ? ex.getException() : ex;
    }
    return tags;
  }

  /**
   * The handler of a script tag; null for other markup.
   */
  static Object createHandler(TagNode tag) throws LocatedException
  {
    String name = null;
    for (String prefix : PREFIXES)
      if (tag.name.regionMatches(true, 0, prefix, 0, prefix.length()))
        name = tag.name.substring(prefix.length()).toLowerCase();
    if (name == null) return null;
    switch (name) {
    case "if": return new IfNode(tag);
    case "else": return new ElseNode(tag);
    case "choose": return new ChooseNode(tag);
    case "when": return new WhenNode(tag);
    case "foreach": return new ForEachNode(tag);
    case "push": return new PushNode(tag);
    }
    throw new LocatedException(tag.name, "The tag " + tag.name + " is not known.", tag);
  }

  /**
   * Runs the tag's children that have a handler: the else tags when elseParts is set, the others
   * when not. The event hears of the tag's begin, failure and end.
   */
  static void runChildren(Visitable tag, TagNode element, BeforeEvent e, boolean elseParts) throws FunctionException
  {
    e.setPosition(element.position);
    e.begin(tag);
    try {
      for (TagNode child : element.getChildren())
        if (child.handler != null && (child.handler instanceof ElseNode) == elseParts)
          ((Visitable) child.handler).accept(e);
    }
    catch (FunctionException ex) {
      e.fail(tag, ex);
      throw ex;
    }
    finally {
      e.end(tag);
    }
  }

  /**
   * The condition of an if or when tag: its value compared with compare by operator (equals,
   * notequals, greaterthan, lessthan, contains); numbers are compared as numbers.
   */
  static boolean test(TagNode tag, BeforeEvent e) throws FunctionException
  {
    String value = evaluate(tag.attributes.get("value"), e);
    String compare = evaluate(tag.attributes.get("compare"), e);
    String operator = tag.attributes.get("operator") == null ? "equals" : tag.attributes.get("operator").toLowerCase();
    if (operator.equals("contains")) return value.contains(compare);
    int order;
    try {
      order = new BigDecimal(value.trim()).compareTo(new BigDecimal(compare.trim()));
    }
    catch (NumberFormatException ex) {
      order = value.compareTo(compare);
    }
    switch (operator) {
    case "equals": return order == 0;
    case "notequals": return order != 0;
    case "greaterthan": return order > 0;
    case "lessthan": return order < 0;
    }
    throw new LocatedException(tag.name, "The operator " + operator + " is not known.", tag);
  }

  /**
   * The text with each [reference] replaced by its value; null gives "".
   */
  static String evaluate(String text, BeforeEvent e) throws FunctionException
  {
    StringBuilder out = new StringBuilder();
    for (int i = 0; text != null && i < text.length(); i++) {
      int end = text.charAt(i) == '[' ? closing(text, i) : -1;
      if (end < 0) {
        out.append(text.charAt(i));
        continue;
      }
      out.append(reference(text.substring(i + 1, end), e));
      i = end;
    }
    return out.toString();
  }

  // The index of the ] that closes the [ at start, or -1.
  private static int closing(String text, int start)
  {
    int depth = 0;
    for (int i = start; i < text.length(); i++) {
      if (text.charAt(i) == '[') depth++;
      else if (text.charAt(i) == ']' && --depth == 0) return i;
    }
    return -1;
  }

  private static String reference(String text, BeforeEvent e) throws FunctionException
  {
    Vector<String> parts = split(text, '|');
    String name = parts.get(0).trim();
    int dot = name.indexOf('.');
    EventData item = dot < 0 ? e.getSender() : item(e, name.substring(0, dot));
    // A name is found whatever its case: the call's arguments are kept in lower case.
    Vector<String> found = item == null ? null : item.getValue(name.substring(dot + 1), true);
    String value = found == null || found.isEmpty() ? null : found.elementAt(0);
    for (int p = 1; p < parts.size(); p++) {
      String call = parts.get(p).trim();
      int open = call.indexOf('(');
      String formatter = (open < 0 ? call : call.substring(0, open)).trim().toLowerCase();
      Vector<String> args = open < 0 ? new Vector<String>() : split(call.substring(open + 1, call.lastIndexOf(')')), ',');
      String[] values = new String[args.size() + 1];
      values[0] = value;
      for (int a = 0; a < args.size(); a++) {
        String arg = args.get(a).trim();
        values[a + 1] = arg.length() > 1 && arg.startsWith("'") && arg.endsWith("'") ? arg.substring(1, arg.length() - 1) : evaluate(arg, e);
      }
      value = formatter(formatter).evaluate(values, new String[values.length]);
    }
    return value == null ? "" : value;
  }

  private static ExpressionFunction formatter(String name) throws FunctionException
  {
    Class<? extends ExpressionFunction> type = FORMATTERS.get(name);
    if (type == null) throw new FunctionException("rsb:formatter", "The formatter " + name + " is not known.");
    try {
      return type.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException ex) {
      throw new FunctionException("rsb:formatter", StringUtil.getErrorMessage(ex));
    }
  }

  // The parts of the text between separators outside brackets, parentheses and quotes.
  private static Vector<String> split(String text, char separator)
  {
    Vector<String> parts = new Vector<String>();
    int depth = 0, start = 0;
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\'') quoted = !quoted;
      else if (!quoted && (c == '[' || c == '(')) depth++;
      else if (!quoted && (c == ']' || c == ')')) depth--;
      else if (!quoted && depth == 0 && c == separator) {
        parts.add(text.substring(start, i));
        start = i + 1;
      }
    }
    if (text.trim().length() > 0 || !parts.isEmpty()) parts.add(text.substring(start));
    return parts;
  }

  // The named item; _input is the input item.
  private static EventData item(BeforeEvent e, String name)
  {
    return name.equals(INPUT) ? e.getSender() : e.getItem(name);
  }

  /**
   * Sets item.attr to the value; the input item cannot be modified.
   */
  static void set(BeforeEvent e, String target, String value) throws FunctionException
  {
    int dot = target == null ? -1 : target.indexOf('.');
    String name = dot < 0 ? INPUT : target.substring(0, dot);
    if (name.equals(INPUT)) throw new ReadOnlyException();
    if (e.getItem(name) == null) e.items.put(name, new EventData());
    e.getItem(name).put(target.substring(dot + 1), value);
  }
}
