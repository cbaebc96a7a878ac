/*
 * Checks the driver's web output, both end to end through WebHost serving an H2 database over HTTP
 * and by calling the writer and handler classes directly with BeforeEvent objects that write into
 * a byte buffer. The HTTP test reads the Atom service document, HTML tables and OData JSON,
 * including escaping, nulls, binary, NaN and error statuses. item builds EventData from name/value
 * pairs, and get fetches a path while checking its status. Tests that install a ServerConnection
 * through ConnectionProvider.setCurrent reset it to null in a finally block, so later tests see no
 * current connection.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class WebOutputTest {
    /**
     * Arguments alternate name, value. An odd count makes pairs[i + 1] run past the end and throw
     * ArrayIndexOutOfBoundsException.
     */
    private static EventData item(String... pairs) {
        EventData d = new EventData();
        for (int i = 0; i < pairs.length; i += 2)
            d.put(pairs[i], pairs[i + 1]);
        return d;
    }

    private static String get(int port, String path, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        assertEquals(status, c.getResponseCode());
        // For error statuses HttpURLConnection throws from getInputStream, so the body is read
        // from the error stream; both are decoded as UTF-8.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    void webHostServesTheDriversTables() throws Exception {
        String source = "jdbc:h2:mem:i12web;DB_CLOSE_DELAY=-1";
        try (Connection h2 = DriverManager.getConnection(source, "sa", "")) {
            // The DEPT rows hold an ampersand, a binary value, NULLs and NaN to test escaping and
            // formatting. NONE stays empty.
            h2.createStatement().execute("CREATE TABLE DEPT (ID INT, NAME VARCHAR(20), BIN VARBINARY(2), D DOUBLE); INSERT INTO DEPT VALUES (1, 'a & b', X'0102', 0.5), (2, NULL, NULL, CAST('NaN' AS DOUBLE));"
                    + "CREATE TABLE NONE (ID INT)");
        }
        // Port 0 lets the system pick a free port, which is then read back from the server
        // address.
        HttpServer server = WebHost.start("jdbc:peldador:URL=\"" + source + "\";User=sa", 0);
        int port = server.getAddress().getPort();
        try {
            String service = get(port, "/api.rsc/", 200);
            NodeList collections = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(service.getBytes("UTF-8"))).getElementsByTagName("collection");
            // The service document lists both tables, with NONE second.
            assertEquals(2, collections.getLength());
            assertEquals("NONE", ((Element) collections.item(1)).getAttribute("href"));
            String html = get(port, "/html/dept", 200);
            // In HTML the ampersand becomes &amp;, the bytes print as hex 0102, NULL gives an
            // empty cell and NaN is printed as text.
            assertTrue(html.endsWith("<table><tr><th>ID</th><th>NAME</th><th>BIN</th><th>D</th></tr>\n<tr><td>1</td><td>a &amp; b</td><td>0102</td><td>0.5</td></tr>\n"
                    + "<tr><td>2</td><td></td><td></td><td>NaN</td></tr>\n</table></body></html>\n"), html);
            // An empty table still gets its header row.
            assertTrue(get(port, "/html/NONE", 200).endsWith("<body>\n<table><tr><th>ID</th></tr>\n</table></body></html>\n"));
            // $select names in lower case still match the upper-case columns, but the output keeps
            // the table's own case. NaN becomes the string "NaN" while 0.5 stays a number, and the
            // context names PUBLIC.DEPTOutput.
            assertEquals("{\"@odata.context\":\"http://localhost:" + port + "/api.rsc/$metadata#Collection(PUBLIC.DEPTOutput)\","
                    + "\"value\":[{\"NAME\":\"a & b\",\"BIN\":\"0102\",\"D\":0.5},{\"NAME\":null,\"BIN\":null,\"D\":\"NaN\"}]}", get(port, "/api.rsc/DEPT?$select=name,bin,d", 200));
            // An unknown column gives status 400, and the message names the column as the request
            // spelled it.
            assertTrue(get(port, "/api.rsc/DEPT?$select=ID,salary", 400).contains("The column salary is not in DEPT."));
            get(port, "/html/nothing", 404);
        } finally {
            // stop(0) shuts the server down at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void htmlColumnsFollowFlagsRequestAndProfile() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BeforeEvent ev = new BeforeEvent(new EventData(), out);
        // With params set to "ex_non_rss", the rss:title value is left out of the table below. The
        // profile item supplies a stylesheet instead of an inline style block.
        ev.params = "ex_non_rss";
        ev.items.put("_profile", item("htmlcsssheet", "s.css?a=1&b=\"2\""));
        HtmlTableWriter w = new HtmlTableWriter();
        w.initResponse(ev);
        w.writeRow(ev, item("id", "1", "rss:title", "t"));
        String html = out.toString("UTF-8");
        // The stylesheet URL is attribute-escaped: & becomes &amp; and " becomes &quot;.
        assertTrue(html.contains("<link href=\"s.css?a=1&amp;b=&quot;2&quot;\""));
        assertFalse(html.contains("<style>"));
        assertTrue(html.endsWith("<table><tr><th>id</th></tr>\n<tr><td>1</td></tr>\n"));

        out.reset();
        ev = new BeforeEvent(new EventData(), out);
        w = new HtmlTableWriter();
        // Requesting the column title picks out the rss:title value t and drops id from the table.
        w.requestedColumns.put("title", "title");
        w.initResponse(ev);
        w.writeRow(ev, item("id", "1", "rss:title", "t"));
        assertTrue(out.toString("UTF-8").endsWith("<table><tr><th>title</th></tr>\n<tr><td>t</td></tr>\n"));
    }

    @Test
    void atomServiceDocumentListsTwoCollections() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BeforeEvent ev = new BeforeEvent(item("odata:link", "http://localhost/api.rsc/Orders"), out);
        // The connection name crm is appended to the request's odata:link to form the xml:base
        // shown below.
        ConnectionProvider.setCurrent(new ServerConnection("crm", ev));
        try {
            AtomServiceWriter w = new AtomServiceWriter();
            w.writeCollections(ev, item("odata:kind", "EntitySet", "odata:name", "Orders"));
            w.writeCollections(ev, item("odata:kind", "entityset", "odata:name", "A&B"));
            w.writeCollections(ev, item("odata:kind", "singleton", "odata:name", "Me"));
            // Kinds are matched regardless of case: EntitySet and entityset both become
            // collections, singleton becomes metadata:singleton, and an item with no kind writes
            // nothing.
            w.writeCollections(ev, item("odata:name", "NoKind"));
        } finally {
            ConnectionProvider.setCurrent(null);
        }
        String doc = out.toString("UTF-8");
        assertTrue(doc.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n"
                + "<service xml:base=\"http://localhost/api.rsc/@crm/\" "), doc);
        assertTrue(doc.contains("<atom:title>Default</atom:title>"));
        assertTrue(doc.contains("<collection href=\"Orders\">\r\n      <atom:title>Orders</atom:title>\r\n    </collection>"));
        assertTrue(doc.contains("<collection href=\"A&amp;B\">"));
        assertTrue(doc.contains("<metadata:singleton href=\"Me\">"));
        assertFalse(doc.contains("NoKind"));
        // Across four calls the service header is written exactly once.
        assertEquals(1, doc.split("<service ", -1).length - 1);

        // without a request item the header is still written, with an empty base
        out.reset();
        AtomServiceWriter w = new AtomServiceWriter();
        w.version = 3.0;
        // With a null request and a null item, only the header is written.
        w.writeCollections(new BeforeEvent(null, out), null);
        assertTrue(out.toString("UTF-8").contains("<service xml:base=\"\" xmlns:atom="));
        assertFalse(out.toString("UTF-8").contains("metadata:context"));
    }

    @Test
    void atomContentTypeFromFormatOrAccept() throws Exception {
        AtomServiceWriter w = new AtomServiceWriter();
        BeforeEvent ev = new BeforeEvent(new EventData(), null);
        ev.items.put("_httpheaders", item("Accept", "application/atom+xml"));
        // An Accept of application/atom+xml yields plain XML, no Accept yields the Atom service
        // type, and odata:format XML yields plain XML even without the header.
        assertEquals("application/xml;charset=utf-8", w.getContentType(ev));
        ev.items.put("_httpheaders", new EventData());
        assertEquals("application/atomsvc+xml;charset=utf-8", w.getContentType(ev));
        ev.getSender().put("odata:format", "XML");
        assertEquals("application/xml;charset=utf-8", w.getContentType(ev));
    }

    @Test
    void collectionOutputMapsColumnsAndSetsStatus() throws Exception {
        CollectionOutputHandler h = new CollectionOutputHandler();
        h.schemaName = "dbo";
        h.tableName = "Orders";
        h.query = new BaseHandler.Query();
        h.query.columns.add(new ProjectionColumn("ID", "", "int"));
        h.query.columns.add(new ProjectionColumn("Name", "CustomerName", "string"));
        BeforeEvent ev = new BeforeEvent(new EventData(), null);
        // run builds typeName from the schema and table names, and columnMap keyed by lower-cased
        // column name; an empty alias falls back to the column name.
        h.run(ev);
        assertEquals("Collection(dbo.OrdersOutput)", h.typeName);
        assertFalse(h.hierarchical);
        assertEquals("ID", h.columnMap.get("id").alias);
        assertEquals("CustomerName", h.columnMap.get("name").alias);
        assertEquals("string", h.columnMap.get("name").dataType);

        // With no _response item, this call only has to return without throwing.
        h.writeStatus(ev, true);
        ev.items.put("_response", new EventData());
        h.writeStatus(ev, true);
        // true sets status 400 and false sets 200, stored as strings in _response.
        assertEquals("400", ev.getItem("_response").get("statuscode"));
        h.writeStatus(ev, false);
        assertEquals("200", ev.getItem("_response").get("statuscode"));
    }

    @Test
    void featuresFollowTheServerSoftware() {
        // With no current connection the server is not a desktop one, and feature 1 is enabled.
        assertFalse(ServerCheck.isDesktopServer());
        assertTrue(ServerCheck.isEnabledFor(1));
        BeforeEvent request = new BeforeEvent(new EventData(), null);
        ConnectionProvider.setCurrent(new ServerConnection("c", request));
        try {
            assertFalse(ServerCheck.isDesktopServer());
            request.variables.put("SERVER_SOFTWARE", "Examplesoft Workstation Host/2.0");
            // The SERVER_SOFTWARE text marks the server as a desktop one, which switches features
            // 1 and 6 off and 9 and 12 on.
            assertTrue(ServerCheck.isDesktopServer());
            assertFalse(ServerCheck.isEnabledFor(1));
            assertTrue(ServerCheck.isEnabledFor(9));
            assertFalse(ServerCheck.isEnabledFor(6));
            assertTrue(ServerCheck.isEnabledFor(12));
        } finally {
            ConnectionProvider.setCurrent(null);
        }
        // After the connection is cleared, feature 9 is off again, so the check reads the current
        // request each time.
        assertFalse(ServerCheck.isEnabledFor(9));
    }
}
