/*
 * Concrete request context that adds nothing of its own and runs entirely on RequestContextBase.
 */
package PeldaDor;

public class DefaultRequestContext extends RequestContextBase {}
