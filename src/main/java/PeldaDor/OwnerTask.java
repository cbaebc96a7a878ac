package PeldaDor;

/**
 * The task that owns a handler.
 */
interface OwnerTask {
    boolean isFinished();
}
