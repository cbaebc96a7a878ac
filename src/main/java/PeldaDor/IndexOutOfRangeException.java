package PeldaDor;

/**
 * An index outside a list, with an error code.
 */
class IndexOutOfRangeException extends Exception {

    final int code;

    IndexOutOfRangeException(int code, String message) {
        super(message);
        this.code = code;
    }
}
