package PeldaDor;

/**
 * Owner of a FreeListPool; its own data grows up to lowerBound, below the pool's topPointer.
 */
class MemoryManager {
    MemoryPointer lowerBound;
}
