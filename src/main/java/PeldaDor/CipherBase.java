package PeldaDor;

/**
 * Base of the classes of static cipher helpers.
 */
class CipherBase {
}
