package PeldaDor;

/**
 * The database an IntQueue belongs to.
 */
class DatabaseContext {
}
