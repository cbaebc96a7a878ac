/*
 * Streams a result to the sink's output as an HTML page holding one table. initResponse sets the
 * Content-Type header and reads the flag that hides rss-category columns. Each writeRow opens the
 * page if needed, appends one data row and flushes, and endResponse closes the table and the page.
 * Whichever call first reaches openTable fixes the header and the column list that every later row
 * follows, so columns that appear only in later rows are never shown. Markup collects in a buffer
 * that each flush encodes as UTF-8, writes and replaces.
 */
package PeldaDor;

import java.util.Vector;

public class HtmlTableWriter extends BaseResultWriter
{
    private boolean tableOpened;
    private boolean excludeRss;
    private boolean headWritten;
    /**
     * Columns kept for the header, in order. It stays null until the header row is built, which is
     * how openTable knows it still has to write one.
     */
    private Vector columnNames;
    private Vector columns;
    /**
     * Markup not yet written; each successful flushOutput empties it.
     */
    private StringBuffer html;
    
    public HtmlTableWriter() {
        this.tableOpened = false;
        this.excludeRss = false;
        this.headWritten = false;
        this.columnNames = null;
        this.columns = null;
        this.html = new StringBuffer();
    }
    
    private String buildHeaderRow(final EventData row) throws FunctionException {
        final StringBuilder buf = new StringBuilder();
        buf.append("<tr>");
        // With useAllColumns the header lists every known column, not only those of this row.
        if (this.useAllColumns) {
            this.columns = this.getAllColumnNames();
        }
        else {
            this.columns = row.getColumns((String)null, false);
        }
        for (int i = 0; i < this.columns.size(); ++i) {
            final String columnName = (String) this.columns.elementAt(i);
            final ColumnMeta meta = ValueUtils.findColumnMeta(columnName);
            // A column is kept only if it has metadata, is not in the rss category while
            // excludeRss is set, and is requested. An empty request list or "*" accepts all
            // columns. The request list is checked by the metadata name, but the column name is
            // what gets stored.
            if (meta != null) {
                if (meta.category == null || !meta.category.equals("rss") || !this.excludeRss) {
                    if (this.requestedColumns.size() <= 0 || this.requestedColumns.containsKey(meta.name) || this.requestedColumns.containsKey("*")) {
                        // openTable creates columnNames just before calling here, so it is never
                        // null at this point.
                        this.columnNames.add(columnName);
                        this.appendHeaderCell(buf, meta);
                    }
                }
            }
        }
        buf.append("</tr>\n");
        return buf.toString();
    }
    
    private void appendHeaderCell(final StringBuilder buf, final ColumnMeta meta) {
        String label = meta.name;
        if (!this.rawLabels) {
            // A looked-up label replaces the raw name unless the label is empty; rawLabels skips
            // the lookup.
            label = StringUtil.defaultIfEmpty(this.lookupLabel(meta.name), label);
        }
        buf.append("<th>").append(StringUtil.escapeHtml(label)).append("</th>");
    }
    
    private String buildDataRow(final EventData row) throws FunctionException {
        final StringBuilder buf = new StringBuilder();
        buf.append("<tr>");
        // Cells follow columnNames, so every row has one cell per header cell, whatever columns
        // this row holds.
        for (int i = 0; this.columnNames != null && i < this.columnNames.size(); ++i) {
            final String sval = this.readCellValue(row, (String) this.columnNames.elementAt(i));
            buf.append("<td>").append(StringUtil.escapeHtml(sval)).append("</td>");
        }
        buf.append("</tr>\n");
        return buf.toString();
    }
    
    private String readCellValue(final EventData row, final String columnName) throws FunctionException {
        final String alias = this.getColumnAlias(columnName);
        String sval = this.joinValues(row.getValue(columnName, true));
        // The alias is applied only when both the alias and the value are non-empty.
        if (!ValueUtils.isEmptyValue(alias) && !ValueUtils.isEmptyValue(sval)) {
            sval = this.applyAlias(sval, alias);
        }
        return sval;
    }
    
    private void writeHtmlHead(final BeforeEvent sink) {
        EventData custProf = null;
        this.html.append("<html>\n");
        this.html.append("<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />");
        boolean addDefaultStyling = true;
        if (sink != null) {
            custProf = sink.getItem("_profile");
            if (custProf != null) {
                // Any failure while reading the profile is ignored and leaves the default style in
                // place.
                try {
                    final String sheeturl = ValueUtils.nullIfEmpty(custProf.get("htmlcsssheet"));
                    if (sheeturl != null) {
                        addDefaultStyling = false;
                        this.html.append("<link href=\"" + escapeAttribute(sheeturl) + "\" rel=\"stylesheet\" type=\"text/css\"></link>");
                    }
                }
                catch (Exception ex) {}
            }
        }
        if (addDefaultStyling) {
            this.html.append("<style>table, td, th { font-family:verdana, arial; font-size:.85em; padding: 3; border:1px solid gainsboro; border-collapse: collapse} </style>\n");
        }
        this.html.append("</head>\n");
        this.html.append("<body>\n");
    }
    
    /**
     * Escapes the five characters that are special in a quoted attribute; for example, a"b&c
     * becomes a&quot;b&amp;c.
     */
    private static String escapeAttribute(final String value) {
        final StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
    @Override
    public void writeRow(final BeforeEvent sink, final EventData thisRow) throws FunctionException {
        this.openTable(sink, thisRow);
        this.html.append(this.buildDataRow(thisRow));
        // Each row is flushed on its own, so output streams out row by row.
        this.flushOutput(sink);
    }
    
    /**
     * Ends the table and the page. With no row written, the page and the table are written
     * first, the header row of all columns (useAllColumns) or none.
     */
    public void endResponse(final BeforeEvent sink) throws FunctionException {
        this.openTable(sink, new EventData());
        this.html.append("</table></body></html>\n");
        this.flushOutput(sink);
    }
    
    private void openTable(final BeforeEvent sink, final EventData thisRow) throws FunctionException {
        // The head, the table tag and the header row are each written once, in this order,
        // whichever of writeRow or endResponse comes first.
        if (!this.headWritten) {
            this.writeHtmlHead(sink);
            this.headWritten = true;
        }
        if (!this.tableOpened) {
            this.html.append("<table>");
            this.tableOpened = true;
        }
        if (this.columnNames == null) {
            this.columnNames = new Vector();
            this.html.append(this.buildHeaderRow(thisRow));
        }
    }
    
    protected void flushOutput(final BeforeEvent sink) throws FunctionException {
        try {
            final byte[] bytes = this.html.toString().getBytes("UTF-8");
            // With no output stream the buffer is still discarded. On a failed write it is kept,
            // and the error is rethrown as a FunctionException.
            if (sink.output != null) {
                sink.output.write(bytes);
                sink.output.flush();
            }
            this.html = new StringBuffer();
        }
        catch (Exception ex) {
            throw new FunctionException("rsb:html_repsonse", "Unable to write HTML to the response.The write failed because of the following error." + StringUtil.getErrorMessage(ex));
        }
    }
    
    private String joinValues(final Vector values) {
        String sreturn = "";
        if (values != null) {
            // A single value goes through nullIfEmpty. An empty vector falls into the loop and
            // yields "", and several values are joined with commas, each escaped for commas with
            // '/'.
            if (values.size() == 1) {
                sreturn = ValueUtils.nullIfEmpty((String) values.elementAt(0));
            }
            else {
                for (int i = 0; i < values.size(); ++i) {
                    if (i != 0) {
                        sreturn += ',';
                    }
                    sreturn += ValueUtils.escape((String) values.elementAt(i), new char[] { ',' }, '/');
                }
            }
        }
        return sreturn;
    }
    
    @Override
    public void initResponse(final BeforeEvent sink) throws FunctionException {
        super.initResponse(sink);
        // The header is set only when the sink carries an _httpheaders item.
        if (sink.getItem("_httpheaders") != null) {
            sink.getItem("_httpheaders").put("Content-Type", "text/html");
        }
        if (ValueUtils.hasFlag("ex_non_rss", sink.params)) {
            this.excludeRss = true;
        }
    }
}
