/*
 * Unit tests for the memory pools and small containers of the package: a free-list pool carved
 * from a 1 MB region, a slot pool of integer ids, a bounded int queue and a cloneable statistics
 * holder. Each test builds its object fresh and checks offsets, sizes and return codes. The
 * private state of the statistics holder is reached by reflection through the field helper.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PoolTest {

    /** A 1 MB pool, made as its owner makes it. */
    private static FreeListPool newPool() {
        FreeListPool pool = new FreeListPool(new MemoryManager());
        pool.ensureCapacity(1);
        pool.initialize();
        return pool;
    }

    @Test
    void freeListPoolAllocatesFreesAndReuses() {
        FreeListPool pool = newPool();
        assertEquals(1 << 20, pool.freeSpace());
        MemoryPointer a = pool.allocate(5);
        MemoryPointer b = pool.allocate(17);
        // Sizes are in 12-byte units and blocks grow upward from the bottom, so b starts 5 * 12 =
        // 60 bytes past a.
        assertEquals(a.offset + 5 * 12, b.offset);
        // The request for 17 units is charged as 18, so 23 units of 12 bytes leave 1048576 - 276
        // bytes free.
        assertEquals((1 << 20) - (5 + 18) * 12, pool.freeSpace());
        MemoryPointer cell = pool.allocateCell();
        // A cell comes from the top of the region and takes its last 12 bytes.
        assertEquals(MemoryRegion.startOffset + (1 << 20) - 12, cell.offset);

        pool.free(a, 5);
        assertEquals((1 << 20) - (18 + 1) * 12, pool.freeSpace());  // b and the cell stay
        // The block freed at a's offset is handed out again for a request of the same size.
        assertEquals(a.offset, pool.allocate(5).offset);

        // Past the bottom space, blocks come down from the top, each at its own offset.
        List<MemoryPointer> blocks = new ArrayList<>();
        // Allocates 128-unit blocks of 1536 bytes each until the pool returns null; 1 MB holds
        // about 682 of them at most.
        for (MemoryPointer p; (p = pool.allocate(128)) != null; )
            blocks.add(p);
        assertEquals(blocks.size(), blocks.stream().map(p -> p.offset).distinct().count());
        assertTrue(blocks.size() > 600);
    }

    @Test
    void freeListPoolMergesFreedNeighboursWhenFull() {
        FreeListPool pool = newPool();
        MemoryPointer a = pool.allocate(16);
        MemoryPointer b = pool.allocate(16);
        // Fills the space between the bottom and end pointers with 32-unit blocks until less than
        // 32 units remain, so the next 32-unit request can only be met from freed space.
        while (pool.endPointer.position() - pool.bottomPointer.position() >= 32 * 12)
            pool.allocate(32);
        pool.free(a, 16);
        pool.free(b, 16);
        // Only a merge of the two adjacent freed 16-unit blocks can yield a 32-unit block at a's
        // offset.
        assertEquals(a.offset, pool.allocate(32).offset);
    }

    @Test
    void slotPoolHandsOutLowestFreeSlot() throws Exception {
        SlotPool pool = new SlotPool();
        assertEquals(0, pool.acquire());
        assertEquals(1, pool.acquire());
        assertEquals(2, pool.acquire());
        pool.release(1);
        assertEquals(1, pool.acquire());
        pool.release(0);
        // Released slot 0 is listed as free but is not handed out yet: the next acquire gives 3,
        // and 0 comes back only after recycleReleased.
        assertEquals(Arrays.asList("0"), pool.collectFreeIds());
        assertEquals(3, pool.acquire());
        pool.recycleReleased();
        assertEquals(0, pool.acquire());
        // Releasing slot 4, which was never acquired, throws.
        assertThrows(FunctionException.class, () -> pool.release(4));
    }

    @Test
    void intQueueRemovesOnlyTheHead() {
        IntQueue queue = new IntQueue();
        queue.push(7);
        queue.push(8);
        // remove returns 1 and changes nothing when the value is not at the head; it returns 0
        // when it removes the head.
        assertEquals(1, queue.remove(8));
        assertEquals(0, queue.remove(7));
        assertEquals(8, queue.peek());
        assertEquals(1, queue.size());
    }

    @Test
    void intQueueTakesMoreThan128AfterSetCapacity() {
        IntQueue queue = new IntQueue();
        queue.setCapacity(200);
        for (int i = 0; i < 200; i++)
            assertEquals(0, queue.push(i));
        assertTrue(queue.isFull());
        assertEquals(1, queue.push(200));
        // Lowering the capacity below the 200 entries already held leaves the queue full.
        queue.setCapacity(100);
        assertTrue(queue.isFull());
    }

    @Test
    void statisticsCountersCloneKeepsItsDataAfterReset() throws Exception {
        StatisticsCounters counters = new StatisticsCounters();
        ((Buckets) field(counters, "buckets")).add(3L);
        ((Tally) field(counters, "tally")).put("requests", 1L);
        ((Buckets) field(counters, "pending")).add(4L);
        // The snapshot must keep its values after the original is reset, so the test passes only
        // if the clone does not share the three collections that reset clears.
        StatisticsCounters snapshot = (StatisticsCounters) counters.clone();
        counters.reset();
        assertEquals(List.of(3L), field(snapshot, "buckets"));
        assertEquals(Map.of("requests", 1L), field(snapshot, "tally"));
        assertEquals(List.of(4L), field(snapshot, "pending"));
    }

    /**
     * Finds only fields declared on the object's own runtime class, not fields inherited from a
     * superclass.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
