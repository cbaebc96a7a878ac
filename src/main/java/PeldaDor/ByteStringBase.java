package PeldaDor;

/**
 * Base of the byte and string helpers.
 */
public class ByteStringBase {
}
