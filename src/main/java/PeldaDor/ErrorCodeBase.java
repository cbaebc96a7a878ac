package PeldaDor;

/**
 * Holds an error code.
 */
class ErrorCodeBase {
    int code;
}
