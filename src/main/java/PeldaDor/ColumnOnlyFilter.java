package PeldaDor;

/**
 * Rewrites the select list so that only column items remain.
 */
public class ColumnOnlyFilter extends TreeRewriter {

    @Override
    protected <T> ItemList<T> rewriteList(ItemList<T> list)
             throws Exception {
        // Only the COLUMNS clause is filtered; every other list goes to the base rewriter
        // unchanged.
        if (clause != ClauseType.COLUMNS) {
            return super.rewriteList(list);
        }
        ItemList columnList = new ItemList();
        // Entries that are not ColumnReferenceItem are dropped before retainColumns runs.
        for (Object obj : list) {
            if (obj instanceof ColumnReferenceItem) {
                columnList.add(obj);
            }
        }

        // Filter the select column list so it only includes columns.
        ColumnFilters.retainColumns(columnList);

        ItemList<T> newList = new ItemList<>();

        // Copy the filtered columns back into a list of the
        // caller's element type.
        for (ColumnReferenceItem filterCol : (ItemList<ColumnReferenceItem>) columnList) {
            // This unchecked cast relies on T being ColumnReferenceItem in the COLUMNS clause.
            newList.add((T) filterCol);
        }

        return newList;
    }

}
