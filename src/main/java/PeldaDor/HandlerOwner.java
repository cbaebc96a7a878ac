package PeldaDor;

/**
 * A handler that is bound to the task that owns it.
 */
interface HandlerOwner {
    void setOwner(OwnerTask owner);
}
