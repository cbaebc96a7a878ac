/*
 * Runs a JDK HttpServer on localhost that answers each request by opening a driver connection to
 * the given URL and building one of three responses: a service document listing the tables, a
 * table's rows as HTML, or a table as OData JSON. handle turns the request into a BeforeEvent
 * (links, first header values, $format, the non-$ parameters as the profile) and sets a
 * ServerConnection for it through ConnectionProvider, clearing it at the end. tables, findTable
 * and select read the catalog and rows, and the writers fill the event's buffer, which is sent
 * with the status and content type only once everything has run.
 */
package PeldaDor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The web host of the driver: a small HTTP server on localhost, over the JDK's own, that serves
 * the tables the driver reads at the URL it is given.
 *   /api.rsc/           the Atom service document of the tables
 *   /api.rsc/Table      the table as an OData collection; $select=a,b picks its columns
 *   /html/Table         the table's rows as an HTML table
 * Start: WebHost driverUrl port
 */
public class WebHost
{
  // the name the host gives itself in SERVER_SOFTWARE
  static final String SERVER_SOFTWARE = "PeldaDor Web Host/1.0";
  /**
   * The driver URL each request opens its own connection with; it is the only state an instance
   * holds.
   */
  private final String url;

  WebHost(String url)
  {
    this.url = url;
  }

  public static void main(String[] args) throws Exception
  {
    // Any count other than two exits with status 1 before the port is parsed.
    if (args.length != 2) {
      System.err.println("Usage: WebHost <driver URL> <port>");
      System.exit(1);
    }
    // Port 0 lets the system choose, which is why the printed port is read back from the server's
    // address.
    HttpServer server = start(args[0], Integer.parseInt(args[1]));
    System.out.println("Serving " + args[0] + " at http://localhost:" + server.getAddress().getPort() + "/api.rsc/");
  }

  static HttpServer start(String url, int port) throws IOException
  {
    // A backlog of 0 leaves the queue length to the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    // One context at the root sends every path to handle, which does its own routing.
    server.createContext("/", new WebHost(url)::handle);
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    Hashtable<String, String> query = new Hashtable<String, String>();
    String raw = exchange.getRequestURI().getRawQuery();
    // Names and values are decoded after splitting, so an encoded & or = stays inside its value; a
    // pair without = gets "", empty pairs are skipped and a repeated name keeps its last value,
    // e.g. a=1&&b=&a=2 gives a=2 and b="".
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (pair.length() > 0)
        query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    String path = exchange.getRequestURI().getPath();
    EventData sender = new EventData();
    // The link is the Host header plus the path, without the query; writeCollection cuts it at its
    // last slash to form the @odata.context URL.
    String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
    sender.put("rss:link", link);
    sender.put("odata:link", link);
    // $format is the only $ option passed in the sender; $select is handed to writeCollection
    // directly.
    if (query.get("$format") != null) sender.put("odata:format", query.get("$format"));
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    BeforeEvent event = new BeforeEvent(sender, body);
    EventData headers = new EventData();
    for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
      headers.put(header.getKey(), header.getValue().get(0));
    event.items.put("_httpheaders", headers);
    // A writer may set statuscode here, which replaces the status after the response has been
    // built.
    event.items.put("_response", new EventData());
    // the request's settings, such as htmlcsssheet
    EventData profile = new EventData();
    for (Map.Entry<String, String> parameter : query.entrySet())
      if (!parameter.getKey().startsWith("$")) profile.put(parameter.getKey(), parameter.getValue());
    event.items.put("_profile", profile);
    event.variables.put("SERVER_SOFTWARE", SERVER_SOFTWARE);
    // The event stays set as the current one while the driver runs, and the finally block clears
    // it whether or not the request fails.
    ConnectionProvider.setCurrent(new ServerConnection(null, event));
    int status = 200;
    String type = "text/plain;charset=utf-8";
    try (Connection connection = DriverManager.getConnection(url)) {
      // The table name is the path after its second slash: /html/Orders gives Orders, and
      // /api.rsc/ gives an empty name. Other paths don't look up a table.
      String[] table = path.startsWith("/html/") || path.startsWith("/api.rsc/") ? findTable(connection, path.substring(path.indexOf('/', 1) + 1)) : null;
      // 404 when ServerCheck.isEnabledFor(1) is false, or when no table was found on any path but
      // the root /api.rsc/ itself, such as /html/ or /other.
      if (!ServerCheck.isEnabledFor(1) || table == null && !path.equals("/api.rsc/")) {
        status = 404;
        body.write("Not found.".getBytes(StandardCharsets.UTF_8));
      }
      else if (table == null) {
        // The root lists each catalog table as an EntitySet named by the table alone.
        AtomServiceWriter writer = new AtomServiceWriter();
        for (String[] t : tables(connection))
          writer.writeCollections(event, item("odata:kind", "EntitySet", "odata:name", t[1]));
        writer.endCollections(event);
        type = writer.getContentType(event);
      }
      else if (path.startsWith("/html/")) {
        HtmlTableWriter writer = new HtmlTableWriter();
        try (ResultSet rs = select(connection, table)) {
          writer.useAllColumns = true;
          // The writer must know all column labels before initResponse starts the output.
          writer.allColumnNames = labels(rs.getMetaData());
          writer.initResponse(event);
          while (rs.next()) {
            EventData row = new EventData();
            // Each value is read with getString, so the HTML shows the driver's own text form.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
              row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
            writer.writeRow(event, row);
          }
          writer.endResponse(event);
        }
        type = headers.get("Content-Type");
      }
      else {
        type = "application/json;odata.metadata=minimal;charset=utf-8";
        writeCollection(connection, table, query.get("$select"), event);
      }
      // A statuscode left in _response, as a writer may set, overrides the 200.
      if (event.getItem("_response").get("statuscode") != null)
        status = Integer.parseInt(event.getItem("_response").get("statuscode"));
    }
    catch (Exception ex) {
      // Output already written is dropped and the error text is sent instead; the content type
      // stays whatever was chosen before the failure.
      status = 500;
      body.reset();
      body.write(StringUtil.getErrorMessage(ex).getBytes(StandardCharsets.UTF_8));
    }
    finally {
      ConnectionProvider.setCurrent(null);
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.getResponseHeaders().set("Server", SERVER_SOFTWARE);
    // -1 tells the server there is no body, which an empty buffer needs; otherwise the byte count
    // is sent as the length.
    exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
    exchange.getResponseBody().write(body.toByteArray());
    exchange.close();
  }

  /**
   * The table as an OData collection of the selected columns (all without a $select); a column
   * that the table lacks is answered with status 400.
   */
  private static void writeCollection(Connection connection, String[] table, String select, BeforeEvent event) throws Exception
  {
    try (ResultSet rs = select(connection, table)) {
      Vector<String> labels = labels(rs.getMetaData());
      CollectionOutputHandler handler = new CollectionOutputHandler();
      handler.schemaName = table[0];
      handler.tableName = table[1];
      handler.query = new BaseHandler.Query();
      Vector<Integer> columns = new Vector<Integer>();
      String missing = null;
      // Without $select, or with *, every column is used in result order; otherwise the listed
      // names in their order, matched by label ignoring case and surrounding spaces. With columns
      // Id,Name, $select=Name, id gives the 1-based indexes 2 and 1.
      for (String name : select == null || select.trim().equals("*") ? labels.toArray(new String[0]) : select.split(",")) {
        int index = -1;
        for (int i = 0; i < labels.size(); i++)
          if (labels.get(i).equalsIgnoreCase(name.trim())) index = i;
        // Only the first missing name goes into the error, but the remaining names are still
        // checked.
        if (index < 0) missing = missing == null ? name.trim() : missing;
        else {
          columns.add(index + 1);
          handler.query.columns.add(new ProjectionColumn(labels.get(index), "", rs.getMetaData().getColumnTypeName(index + 1)));
        }
      }
      handler.run(event);
      handler.writeStatus(event, missing != null);
      StringBuilder out = new StringBuilder();
      if (missing != null)
        out.append("{\"error\":{\"code\":\"400\",\"message\":").append(json("The column " + missing + " is not in " + table[1] + ".")).append("}}");
      else {
        String link = event.getSender().get("odata:link");
        out.append("{\"@odata.context\":").append(json(link.substring(0, link.lastIndexOf('/') + 1) + "$metadata#" + handler.typeName)).append(",\"value\":[");
        for (int row = 0; rs.next(); row++) {
          out.append(row == 0 ? "{" : ",{");
          for (int c = 0; c < columns.size(); c++) {
            Object value = rs.getObject(columns.get(c));
            // The key is the alias the handler mapped for the column's lowercased label, so run
            // must have filled columnMap before any row is written.
            out.append(c == 0 ? "" : ",").append(json(handler.columnMap.get(labels.get(columns.get(c) - 1).toLowerCase()).alias)).append(':');
            // Other values as the driver gives them as text (binary ones in hex), as in the HTML table;
            // so too a number that JSON has no literal for (NaN, Infinity).
            boolean literal = value instanceof Number && !(value instanceof Double && !Double.isFinite((Double) value)
                || value instanceof Float && !Float.isFinite((Float) value)) || value instanceof Boolean;
            // A null value fails both instanceof tests and is written as JSON null, not quoted.
            out.append(literal ? value.toString() : value == null ? "null" : json(rs.getString(columns.get(c))));
          }
          out.append('}');
        }
        out.append("]}");
      }
      // The whole document is built in memory and written once to the buffer that handle sends.
      event.output.write(out.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  // The schema and name of each table the driver reads, those of INFORMATION_SCHEMA left out.
  private static Vector<String[]> tables(Connection connection) throws Exception
  {
    Vector<String[]> tables = new Vector<String[]>();
    // Only type TABLE is asked for, across all catalogs and schemas; columns 2 and 3 of the
    // getTables result are the JDBC schema and table name.
    try (ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
      while (rs.next())
        if (!"INFORMATION_SCHEMA".equalsIgnoreCase(rs.getString(2))) tables.add(new String[] {rs.getString(2), rs.getString(3)});
    }
    return tables;
  }

  // The table of that name (any case), or null.
  private static String[] findTable(Connection connection, String name) throws Exception
  {
    // The first catalog table with that name, in any case, wins when several schemas hold it.
    for (String[] table : tables(connection))
      if (table[1].equalsIgnoreCase(name)) return table;
    return null;
  }

  // All rows of the table; its names come from the driver's catalog.
  private static ResultSet select(Connection connection, String[] table) throws Exception
  {
    String quote = connection.getMetaData().getIdentifierQuoteString();
    // A null schema leaves the name unqualified; with the quote " this gives SELECT * FROM
    // "dbo"."Orders".
    String name = table[0] == null ? "" : quote + table[0] + quote + ".";
    return connection.createStatement().executeQuery("SELECT * FROM " + name + quote + table[1] + quote);
  }

  private static Vector<String> labels(ResultSetMetaData meta) throws Exception
  {
    Vector<String> labels = new Vector<String>();
    // Labels run 1-based in JDBC and are stored 0-based, so label i+1 of the result is element i.
    for (int i = 1; i <= meta.getColumnCount(); i++) labels.add(meta.getColumnLabel(i));
    return labels;
  }

  private static EventData item(String... pairs)
  {
    EventData item = new EventData();
    // Arguments alternate name and value, so their count must be even.
    for (int i = 0; i < pairs.length; i += 2) item.put(pairs[i], pairs[i + 1]);
    return item;
  }

  // The text as a JSON string.
  private static String json(String text)
  {
    StringBuilder out = new StringBuilder("\"");
    for (char c : text.toCharArray())
      out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    return out.append('"').toString();
  }
}
