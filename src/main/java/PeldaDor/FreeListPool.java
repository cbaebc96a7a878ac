/*
 * Manages a byte region of 12-byte cells. It hands out blocks of 1 to 128 cells, rounded up to 38
 * fixed bin sizes, and keeps freed blocks in one FreeList per bin. ensureCapacity must run first
 * to create the region, and initialize then sets lowerBound at the start, endPointer at the end,
 * and bottomPointer and topPointer together low in the region. allocate takes from its bin or
 * bumps bottomPointer upward, and allocateCell takes cells off endPointer downward. allocateSlow
 * falls back to splitting a larger block, rebuilding the lists or carving below topPointer.
 */
package PeldaDor;

// Pool that manages free lists of blocks with different sizes.
class FreeListPool {
    /**
     * Size of the region in bytes; it is zero until ensureCapacity runs.
     */
    private int capacity = 0;

    public short[] binSizes = new short[38];

    public short[] sizeToBin = new short[128];

    public MemoryRegion buffer;

    private MemoryManager owner;
    public long freeBytes;
    public MemoryPointer bufferStart;
    public MemoryPointer topPointer;
    public MemoryPointer bottomPointer;
    public MemoryPointer endPointer;

    public FreeListPool(MemoryManager owner) {
        this.owner = owner;
        // Bins hold 1 to 16 sectors, then steps of 2, 4, 8 and 16 up to 128.
        short size = 0;
        for (int k = 0; k < 38; k++)
            binSizes[k] = size += k < 16 ? 1 : k < 24 ? 2 : k < 32 ? 4 : k < 36 ? 8 : 16;
        // sizeToBin[s-1] is the smallest bin holding at least s sectors: s = 17 maps to bin 16 of
        // size 18, and s = 33 to bin 24 of size 36. One step of k per s suffices because bin sizes
        // rise by at least 1.
        for (int s = 1, k = 0; s <= 128; s++) {
            if (binSizes[k] < s)
                k++;
            sizeToBin[s - 1] = (short) k;
        }
    }

    private void reset() {
        if (capacity > 0) {
            capacity = 0;
            if (buffer != null) {
                buffer = null;
            }
        }
    }

    public FreeList[] bins = new FreeList[38];

    private long bitCost(int sectors) {
        // Bytes taken by a block of the given sector count, 12 per sector (3 sectors give 36),
        // kept within 32 bits.
        return (sectors * 4 + sectors * 8) & 0xFFFFFFFFL;
    }

    /**
     * Splits a block from bin into a front part of binSizes[k] sectors, which the caller keeps,
     * and returns the rest to the bins; binSizes[bin] must exceed binSizes[k]. A rest that is not
     * an exact bin size is cut into the largest bin below it plus a small piece: 128 cut down to 1
     * leaves 127, which is stored as 112 and 15.
     */
    private void moveBlock(MemoryPointer block, int bin, int k) {
        int sectors = binSizes[bin] - binSizes[k];
        MemoryPointer rem_block = block.copy();
        rem_block.setPosition((int)(block.position() + bitCost(binSizes[k])));

        int n = sizeToBin[sectors - 1];
        if (binSizes[n] != sectors) {
            n--;
            int size = binSizes[n];
            bins[n].add(rem_block, size);
            rem_block.move((int) bitCost(size));
            sectors -= size;
        }
        bins[sizeToBin[sectors - 1]].add(rem_block, sectors);

    }

    // #! return the free space of this freeList pool
    public long freeSpace() {
        // ret ends as the space in use: capacity minus the gap between bottom and end, the gap
        // between lowerBound and top, and the bytes held in the bins (12 per sector).
        long ret = capacity;
        ret -= (endPointer.offset - bottomPointer.offset); // #> free from the upside
        ret -= (topPointer.offset - owner.lowerBound.offset); // #> free from the downside
        for (long k = 0; k < 38; k++)
            ret -= 12 * binSizes[(int) k] * bins[(int) k].value();
        return capacity - ret;
    }

    private void rebuildFreeLists() {
        MemoryCursor cur = buffer.cursor();
        if (bottomPointer.position() != endPointer.position())
            bottomPointer.putChar('\0');
        // #I eliminate/merge free list entries
        MemoryCursor prev = new MemoryCursor(cur.region, cur.offset);
        prev.setNext(null);
        for (int i = 0; i < 38; i++) {
            while (bins[i].hasEntries()) {
                MemoryCursor entry = MemoryPointer
                        .toCursor(bins[i].take());
                if (entry.size() == 0)
                    continue;

                // #! merge neighbours
                int pos = entry.offset;
                // Absorbs each following block whose leading value reads as (short) -1, adding its
                // size and zeroing it, so the absorbed entries are skipped later when their size
                // is found to be 0.
                while (true) {
                    int newpos = (int) (pos + entry.size() * 12);
                    MemoryCursor neighbour = new MemoryCursor(entry.region, newpos);
                    if ((short) neighbour.value() != -1)
                        break;
                    entry.setSize(entry.size() + neighbour.size());
                    neighbour.setSize(0L);
                }
                // Links every surviving entry into one chain that starts at the region cursor,
                // which leaves all 38 bins empty.
                prev.link(entry);
                prev = new MemoryCursor(entry.region, entry.offset);
            }
        }
        // #I fill new free lists from scratch
        MemoryCursor chain = cur;
        while (chain.hasEntries()) {
            MemoryCursor run = MemoryPointer
                    .toCursor(chain.take());
            int s = (int) run.size();
            if (s == 0)
                continue;
            while (s > 128) {
                bins[37].add(
                        MemoryCursor.toPointer(run), 128);
                s -= 128;
                run = new MemoryCursor(run.region,
                        run.skip(128));
            }
            int k = sizeToBin[s - 1];
            // A size between bins is split into the next smaller bin plus a remainder of at most
            // 15, which always lands in an exact small bin: 33 becomes 32 in bin 23 and 1 in bin
            // 0.
            if (binSizes[k] != s) {
                int remsize = s - binSizes[--k];
                MemoryCursor remainder = new MemoryCursor(run.region,
                        run.offset);
                remainder.skip(s - remsize);
                bins[remsize - 1].add(
                        FreeList.pointerOfCursor(remainder),
                        remsize);
            }
            bins[k].add(FreeList.pointerOfCursor(run),
                    binSizes[k]);
        }
        // A nonzero count stops allocateSlow from rebuilding again until its top-carving path has
        // counted it back down to zero.
        freeBytes = 0x2000;
    }

    public void initialize() {
        int i;
        for (i = 0; i < bins.length; i++)
            bins[i] = new FreeList();
        // The pointers all refer to the current buffer, so initialize must follow ensureCapacity
        // and be run again whenever the region is replaced.
        owner.lowerBound = bufferStart.copy();
        endPointer = new MemoryPointer(buffer, bufferStart.position() + capacity);
        // #! place the top pointer about 7/8 of the capacity below the end, in whole cells
        int freesectors = 12 * (capacity / 8 / 12 * 7);
        // With 1 MB, capacity / 8 / 12 * 7 is 76454 cells, so top sits 917448 bytes below the end.
        topPointer = new MemoryPointer(buffer, endPointer.position() - freesectors);
        bottomPointer = topPointer.copy();
        freeBytes = 0;
    }

    public boolean ensureCapacity(int mb) {
        // mb << 20 converts megabytes to bytes. An unchanged size keeps the present region and its
        // contents, and the method always returns true.
        int size = mb << 20;
        if (capacity == size)
            return true;
        reset();
        buffer = new MemoryRegion(size);
        bufferStart = new MemoryPointer(buffer, MemoryRegion.startOffset);
        capacity = size;
        return true;
    }

    private MemoryPointer allocateSlow(int n) {
        // #! if there is no chunk try to rebuild free lists
        int k = n;
        if (freeBytes == 0) {
            rebuildFreeLists();
            if (bins[k].hasEntries())
                return (bins[k].take());
        }

        // Looks for the nearest larger bin that has an entry; k reaches 38 when none has one.
        while (true) {
            if (++k == 38)
                break;
            if (bins[k].hasEntries())
                break;
        }
        if (k == 38) {
            // Each top carve counts freeBytes down, so once it reaches zero the next slow call
            // rebuilds the lists first; after initialize it is already zero.
            freeBytes--;
            int space = (int) bitCost(binSizes[n]);
            // #! did we have enough space left?
            if ((topPointer.position() - owner.lowerBound.position()) > space) {
                topPointer.move(-space);
                return topPointer.copy();
            } else {
                return null;
            }
        } else {
            MemoryPointer freespace = (bins[k].take());
            // The larger block is split so its front binSizes[n] sectors are returned and the tail
            // goes back to the bins.
            moveBlock(freespace, k, n);
            return (freespace);
        }
    }

    public MemoryPointer allocate(int sectors) {
        // sectors must be 1 to 128. For example, 17 sectors round up to bin 16 of size 18, so a
        // bump costs 216 bytes.
        short n = sizeToBin[sectors - 1];
        if (bins[n].hasEntries()) {
            return bins[n].take();
        }

        // move up space and return it by reference
        MemoryPointer result = bottomPointer.copy();
        bottomPointer.move((int) bitCost(binSizes[n]));
        // The bump is undone when it would pass endPointer, because cells are taken from there
        // downward.
        if (bottomPointer.position() <= endPointer.position()) {
            return result;
        }
        bottomPointer.move((int) -bitCost(binSizes[n]));
        return allocateSlow(n);
    }

    public MemoryPointer allocateCell() {
        // Cells come off the end while it stays above bottomPointer; once the two meet, bin 0 and
        // then the slow path supply one sector.
        if (endPointer.position() == bottomPointer.position()) {
            if (bins[0].hasEntries()) {
                return bins[0].take();
            }
            return allocateSlow(0);
        }
        endPointer.move(-12); // #> reduce a cell
        return endPointer.copy();
    }

    /**
     * Copies size cells of three 4-byte words each; size must be at least 1 because the count is
     * tested only after the first cell.
     */
    private void copyBlock(MemoryPointer p, MemoryPointer oldp, int size) {
        MemoryRegion buf = oldp.region;
        int dst = p.offset;
        int src = oldp.offset;
        do {
            buf.putWord(dst, buf.getWord(src)); // #> I manually unroll a
                                                // bit
            buf.putWord(dst + 4, buf.getWord(src + 4));
            buf.putWord(dst + 8, buf.getWord(src + 8));
            dst += 12;
            src += 12;
        } while ((--size) != 0);
    }

    public MemoryPointer grow(MemoryPointer oldp, int newSectors) {
        // Treats newSectors as the current length and asks whether one more sector still fits the
        // same bin. 17 and 18 share bin 16, so oldp is kept; 16 and 17 do not, so a new block is
        // allocated. When allocation fails, null is returned and the old block is left in place.
        short bin = sizeToBin[newSectors - 1];
        short grownBin = sizeToBin[newSectors - 1 + 1];
        if (bin == grownBin)
            return oldp;
        MemoryPointer newp = allocate(newSectors + 1);
        if (newp != null) {
            copyBlock(newp, oldp, newSectors);
            bins[bin].add(oldp, newSectors);
        }
        return newp;
    }

    /**
     * Keeps the block when both sizes round to the same bin. Otherwise it moves the data into a
     * free block of the new bin if one exists, or else cuts the tail off in place.
     */
    public MemoryPointer shrink(MemoryPointer memoryAddress,
            int oldChunksize, int newChunksize) { // shrinks the old chunk
        // #> allocate a new
        // one, release
        // the old one!
        short oldBin = sizeToBin[oldChunksize - 1];
        short newBin = sizeToBin[newChunksize - 1];
        if (oldBin == newBin)
            return memoryAddress;
        if (bins[newBin].hasEntries()) {
            MemoryPointer newMemoryAddress = bins[newBin].take();
            copyBlock(newMemoryAddress, memoryAddress, newChunksize);
            bins[oldBin].add(memoryAddress,
                    binSizes[oldBin]);
            return newMemoryAddress;
        }
        moveBlock(memoryAddress, oldBin, newBin);
        return memoryAddress;
    }

    public void free(MemoryPointer p, int size) {
        short k = sizeToBin[size - 1];
        bins[k].add(p, binSizes[k]);
    }

    public void freeCell(MemoryPointer p) {
        // Only the cell right at topPointer goes back below top; it gets an all-ones word, the
        // pattern that the (short) -1 tests in rebuildFreeLists and reclaimTop look for.
        if (p.offset != topPointer.offset)
            bins[0].add(p, 1);
        else {
            p.region.putWord(p.offset, 0xFFFFFFFFL);
            topPointer.move(12);
        }
    }

    public void reclaimTop() {
        // Counts, per bin, the blocks absorbed below top so their list entries can be removed
        // afterward.
        int[] unused = new int[38];
        FreeList u;
        int sectors;
        // Moves topPointer up over each consecutive block marked (short) -1, zeroing its value so
        // the list walk below can find it.
        while (true) {
            u = MemoryPointer
                    .toFreeList(topPointer.copy());
            if ((short) u.value() != -1)
                break;
            MemoryCursor topBlock = MemoryPointer
                    .toCursor(FreeList.pointerOfList(
                            u));
            MemoryCursor end = new MemoryCursor(topBlock.region, topBlock.offset);
            sectors = (int) end.size();
            end.skip(sectors);
            topPointer.setPosition(end.offset);
            unused[sizeToBin[(int) (topBlock.size() - 1)]]++;
            topBlock.setValue(0L);
        }
        for (int i = 0; i < 38; i++) {
            FreeList iter = bins[i];
            // Unlinks zero-valued entries until the bin's count of absorbed blocks is used up,
            // lowering the bin's stored count for each one.
            while (unused[i] != 0) {
                while (iter.next().value() == 0) {
                    iter.unlinkNext();
                    bins[i].setValue(bins[i].value() - 1);
                    if ((--unused[i]) == 0)
                        break;
                }
                iter = iter.next();
            }
        }
    }

    public MemoryPointer relocate(MemoryPointer oldp, int newSectors) {
        // Moves a block only when it lies no more than 0x4000 bytes above topPointer and not above
        // bins[bin].next(); otherwise oldp comes back unchanged.
        short bin = sizeToBin[newSectors - 1];
        if (oldp.offset > topPointer.offset + 0x4000
                || oldp.offset > bins[bin].next().offset) {
            return oldp;
        }
        MemoryPointer newp = bins[bin].take();
        copyBlock(newp, oldp, newSectors);
        short newsize = binSizes[bin];
        // An old block at topPointer is given back by raising top past it rather than by listing
        // it.
        if (oldp.offset != topPointer.offset)
            bins[bin].add(oldp, newsize);
        else
            topPointer.move((int) bitCost(newsize));
        return newp;
    }

}
