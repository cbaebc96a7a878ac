package PeldaDor;

/**
 * Area an error belongs to; its name is the code of the errors made for it.
 */
public enum ErrorCategory {
    SQL, STMT, METADATA, BULK, RSB
}
