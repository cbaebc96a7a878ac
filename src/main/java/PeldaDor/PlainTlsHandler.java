/*
 * Declares no members, so all its behaviour comes from TlsHandlerBase.
 */
package PeldaDor;

public class PlainTlsHandler extends TlsHandlerBase {

}
