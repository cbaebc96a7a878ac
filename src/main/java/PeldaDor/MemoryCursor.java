package PeldaDor;

/**
 * Reads and links the block at an offset of a MemoryRegion (see MemoryRegion for its words).
 */
class MemoryCursor {

    MemoryRegion region;
    int offset;

    MemoryCursor(MemoryRegion region, int offset) {
        this.region = region;
        this.offset = offset;
    }

    long value() {
        return region.getWord(offset);
    }

    void setValue(long value) {
        region.putWord(offset, value);
    }

    long size() {
        return region.getWord(offset + 4);
    }

    void setSize(long sectors) {
        region.putWord(offset + 4, sectors);
    }

    private int next() {
        return (int) region.getWord(offset + 8);
    }

    void setNext(MemoryCursor next) {
        region.putWord(offset + 8, next == null ? 0 : next.offset);
    }

    /**
     * Puts block right after this one in the list.
     */
    void link(MemoryCursor block) {
        block.setNext(new MemoryCursor(region, next()));
        setNext(block);
    }

    boolean hasEntries() {
        return next() != 0;
    }

    /**
     * Unlinks the block after this one and returns it.
     */
    MemoryPointer take() {
        MemoryCursor first = new MemoryCursor(region, next());
        region.putWord(offset + 8, first.next());
        return toPointer(first);
    }

    /**
     * Moves forward by the given number of sectors and returns the new offset.
     */
    int skip(int sectors) {
        offset += sectors * 12;
        return offset;
    }

    static MemoryPointer toPointer(MemoryCursor c) {
        return new MemoryPointer(c.region, c.offset);
    }
}
