package PeldaDor;

/**
 * Base of the handlers; a handler is active unless a subclass says otherwise.
 */
class HandlerBase {

    protected final HandlerContext context;

    HandlerBase(HandlerContext context) {
        this.context = context;
    }

    protected boolean isActive() {
        return true;
    }
}
