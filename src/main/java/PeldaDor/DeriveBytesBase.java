package PeldaDor;

/**
 * Base of the classes that derive key bytes.
 */
abstract class DeriveBytesBase {
}
