package PeldaDor;

/**
 * Rewrites the select list so that only column items remain.
 */
public class ColumnOnlyFilter extends TreeRewriter {

    @Override
    protected <T> NodeList<T> rewriteList(NodeList<T> list)
             throws Exception {
        // Only the COLUMNS clause is filtered; every other list goes to the base rewriter
        // unchanged.
        if (clause != ClauseType.COLUMNS) {
            return super.rewriteList(list);
        }
        NodeList columnList = new NodeList();
        // Entries that are not SelectItem are dropped before retainColumns runs.
        for (Object obj : list) {
            if (obj instanceof SelectItem) {
                columnList.add((SelectItem) obj);
            }
        }

        // Filter the select column list so it only includes columns.
        ColumnFilters.retainColumns(columnList);

        NodeList<T> newList = new NodeList<>();

        // Copy the filtered columns back into a list of the
        // caller's element type.
        for (SelectItem filterCol : (NodeList<SelectItem>) columnList) {
            // This unchecked cast relies on T being SelectItem in the COLUMNS clause.
            newList.add((T) filterCol);
        }

        return newList;
    }

}
