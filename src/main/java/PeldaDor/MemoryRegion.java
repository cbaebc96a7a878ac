package PeldaDor;

/**
 * Memory of a FreeListPool, addressed by byte offset in 4-byte words. A sector is 12 bytes, three
 * words: a free block keeps its marker (-1) in the first, its size in sectors in the second and the
 * offset of the next block of its list in the third (0 ends a list).
 */
class MemoryRegion {

    /** The first sector is the list head that cursor() returns; blocks start after it. */
    static final int startOffset = 12;

    private final int[] words;

    /**
     * size bytes after startOffset, and one more sector that reads 0, so merging can look past the
     * last block.
     */
    MemoryRegion(int size) {
        words = new int[(startOffset + size + 12) / 4];
    }

    MemoryCursor cursor() {
        return new MemoryCursor(this, 0);
    }

    void putWord(int offset, long value) {
        words[offset >> 2] = (int) value;
    }

    long getWord(int offset) {
        return words[offset >> 2] & 0xFFFFFFFFL;
    }
}
