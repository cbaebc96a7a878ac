package PeldaDor;

/**
 * Base of the TLS handlers.
 */
public class TlsHandlerBase {

}
