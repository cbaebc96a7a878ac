package PeldaDor;

/**
 * Base of the lists.
 */
abstract class BaseList {
}
