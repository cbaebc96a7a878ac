package PeldaDor;

/**
 * A list of free blocks of one size. A head, made by new FreeList(), counts its entries in value();
 * an entry is read at its offset in the region, and its value is the free marker (-1).
 */
class FreeList {

    MemoryRegion region;
    int offset;
    private final boolean head;
    private long count;
    private int first;

    FreeList() {
        head = true;
    }

    FreeList(MemoryRegion region, int offset) {
        this.region = region;
        this.offset = offset;
        head = false;
    }

    long value() {
        return head ? count : region.getWord(offset);
    }

    void setValue(long value) {
        if (head)
            count = value;
        else
            region.putWord(offset, value);
    }

    private int nextOffset() {
        return head ? first : (int) region.getWord(offset + 8);
    }

    private void setNextOffset(int next) {
        if (head)
            first = next;
        else
            region.putWord(offset + 8, next);
    }

    boolean hasEntries() {
        return nextOffset() != 0;
    }

    /**
     * The entry after this one; its offset is 0 at the end of the list.
     */
    FreeList next() {
        return new FreeList(region, nextOffset());
    }

    void unlinkNext() {
        setNextOffset((int) region.getWord(nextOffset() + 8));
    }

    /**
     * Marks the block free with its size and puts it first in the list.
     */
    void add(MemoryPointer p, int sectors) {
        region = p.region;
        region.putWord(p.offset, 0xFFFFFFFFL);
        region.putWord(p.offset + 4, sectors);
        region.putWord(p.offset + 8, nextOffset());
        setNextOffset(p.offset);
        count++;
    }

    /**
     * Unlinks the first entry and returns it.
     */
    MemoryPointer take() {
        MemoryPointer p = new MemoryPointer(region, nextOffset());
        unlinkNext();
        count--;
        return p;
    }

    static MemoryPointer pointerOfCursor(MemoryCursor c) {
        return MemoryCursor.toPointer(c);
    }

    static MemoryPointer pointerOfList(FreeList list) {
        return new MemoryPointer(list.region, list.offset);
    }
}
