package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import org.junit.jupiter.api.Test;

class WebOutputTest {
    private static EventData item(String... pairs) {
        EventData d = new EventData();
        for (int i = 0; i < pairs.length; i += 2)
            d.put(pairs[i], pairs[i + 1]);
        return d;
    }

    @Test
    void htmlTableOfTwoRowsIsWrittenIntoTheResponse() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            try {
                BeforeEvent ev = new BeforeEvent(new EventData(), ex.getResponseBody());
                ev.items.put("_httpheaders", new EventData());
                HtmlTableWriter w = new HtmlTableWriter();
                w.initResponse(ev);
                ex.getResponseHeaders().set("Content-Type", ev.getItem("_httpheaders").get("Content-Type"));
                ex.sendResponseHeaders(200, 0);
                w.writeRow(ev, item("id", "1", "name", "a & b"));
                w.writeRow(ev, item("id", "2", "name", "<c>"));
            } catch (FunctionException e) {
                throw new IOException(e);
            }
            ex.close();
        });
        server.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getAddress().getPort() + "/").openConnection();
            String body;
            try (InputStream in = c.getInputStream()) {
                body = new String(in.readAllBytes(), "UTF-8");
            }
            assertEquals("text/html", c.getContentType());
            assertTrue(body.startsWith("<html>\n<head>"));
            assertTrue(body.contains("<style>"));
            assertTrue(body.endsWith("<body>\n<table><tr><th>id</th><th>name</th></tr>\n"
                    + "<tr><td>1</td><td>a &amp; b</td></tr>\n<tr><td>2</td><td>&lt;c&gt;</td></tr>\n"), body);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void htmlColumnsFollowFlagsRequestAndProfile() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BeforeEvent ev = new BeforeEvent(new EventData(), out);
        ev.params = "ex_non_rss";
        ev.items.put("_profile", item("htmlcsssheet", "s.css?a=1&b=\"2\""));
        HtmlTableWriter w = new HtmlTableWriter();
        w.initResponse(ev);
        w.writeRow(ev, item("id", "1", "rss:title", "t"));
        String html = out.toString("UTF-8");
        assertTrue(html.contains("<link href=\"s.css?a=1&amp;b=&quot;2&quot;\""));
        assertFalse(html.contains("<style>"));
        assertTrue(html.endsWith("<table><tr><th>id</th></tr>\n<tr><td>1</td></tr>\n"));

        out.reset();
        ev = new BeforeEvent(new EventData(), out);
        w = new HtmlTableWriter();
        w.requestedColumns.put("title", "title");
        w.initResponse(ev);
        w.writeRow(ev, item("id", "1", "rss:title", "t"));
        assertTrue(out.toString("UTF-8").endsWith("<table><tr><th>title</th></tr>\n<tr><td>t</td></tr>\n"));
    }

    @Test
    void atomServiceDocumentListsTwoCollections() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BeforeEvent ev = new BeforeEvent(item("odata:link", "http://localhost/api.rsc/Orders"), out);
        ConnectionProvider.setCurrent(new ServerConnection("crm", ev));
        try {
            AtomServiceWriter w = new AtomServiceWriter();
            w.writeCollections(ev, item("odata:kind", "EntitySet", "odata:name", "Orders"));
            w.writeCollections(ev, item("odata:kind", "entityset", "odata:name", "A&B"));
            w.writeCollections(ev, item("odata:kind", "singleton", "odata:name", "Me"));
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
        assertEquals(1, doc.split("<service ", -1).length - 1);

        // without a request item the header is still written, with an empty base
        out.reset();
        AtomServiceWriter w = new AtomServiceWriter();
        w.version = 3.0;
        w.writeCollections(new BeforeEvent(null, out), null);
        assertTrue(out.toString("UTF-8").contains("<service xml:base=\"\" xmlns:atom="));
        assertFalse(out.toString("UTF-8").contains("metadata:context"));
    }

    @Test
    void atomContentTypeFromFormatOrAccept() throws Exception {
        AtomServiceWriter w = new AtomServiceWriter();
        BeforeEvent ev = new BeforeEvent(new EventData(), null);
        ev.items.put("_httpheaders", item("Accept", "application/atom+xml"));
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
        h.run(ev);
        assertEquals("Collection(dbo.OrdersOutput)", h.typeName);
        assertFalse(h.hierarchical);
        assertEquals("ID", h.columnMap.get("id").alias);
        assertEquals("CustomerName", h.columnMap.get("name").alias);
        assertEquals("string", h.columnMap.get("name").dataType);

        h.writeStatus(ev, true);
        ev.items.put("_response", new EventData());
        h.writeStatus(ev, true);
        assertEquals("400", ev.getItem("_response").get("statuscode"));
        h.writeStatus(ev, false);
        assertEquals("200", ev.getItem("_response").get("statuscode"));
    }

    @Test
    void featuresFollowTheServerSoftware() {
        assertFalse(ServerCheck.isDesktopServer());
        assertTrue(ServerCheck.isEnabledFor(1));
        BeforeEvent request = new BeforeEvent(new EventData(), null);
        ConnectionProvider.setCurrent(new ServerConnection("c", request));
        try {
            assertFalse(ServerCheck.isDesktopServer());
            request.variables.put("SERVER_SOFTWARE", "Examplesoft Workstation Host/2.0");
            assertTrue(ServerCheck.isDesktopServer());
            assertFalse(ServerCheck.isEnabledFor(1));
            assertTrue(ServerCheck.isEnabledFor(9));
            assertFalse(ServerCheck.isEnabledFor(6));
            assertTrue(ServerCheck.isEnabledFor(12));
        } finally {
            ConnectionProvider.setCurrent(null);
        }
        assertFalse(ServerCheck.isEnabledFor(9));
    }
}
