/*
 * Holds a mutable byte offset into a MemoryRegion: move and setPosition shift it in place, copy
 * gives a separate pointer to the same region, and the static methods rebuild it as a cursor or
 * free list at that offset.
 */
package PeldaDor;

/**
 * A byte offset in a MemoryRegion.
 */
class MemoryPointer {

    MemoryRegion region;
    int offset;

    MemoryPointer(MemoryRegion region, int offset) {
        this.region = region;
        this.offset = offset;
    }

    MemoryPointer copy() {
        return new MemoryPointer(region, offset);
    }

    int position() {
        return offset;
    }

    void setPosition(int position) {
        offset = position;
    }

    void move(int bytes) {
        offset += bytes;
    }

    /**
     * Writes c into the word at this offset.
     */
    void putChar(char c) {
        // The offset should be word-aligned, because putWord drops its low two bits and so offsets
        // 12 and 13 write the same word.
        region.putWord(offset, c);
    }

    static MemoryCursor toCursor(MemoryPointer p) {
        return new MemoryCursor(p.region, p.offset);
    }

    static FreeList toFreeList(MemoryPointer p) {
        return new FreeList(p.region, p.offset);
    }
}
