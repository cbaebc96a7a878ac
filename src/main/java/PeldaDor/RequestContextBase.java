package PeldaDor;

/**
 * Base of the request contexts.
 */
public class RequestContextBase {
}
