package PeldaDor;

/**
 * Context handed to a handler when it is built.
 */
class HandlerContext {
}
