/*
 * Read-only list over a fixed array of items, whose size is the array length.
 */
package PeldaDor;

class ItemArrayList extends BaseList {
    private ListItem[] items;

    public ItemArrayList(ListItem[] listItems) {
        super();
        this.items = listItems;
    }

    public int size() {
        return this.items.length;
    }

    public ListItem get(int index) throws IndexOutOfRangeException {
        // Valid indexes run from 0 to size minus 1, so an empty array rejects every index.
        if (index > -1 && index < this.size()) {
            return this.items[index];
        }
        throw new IndexOutOfRangeException(3, MessageFormatter.format("The index '{0}' is out of range.", index));
    }
}
