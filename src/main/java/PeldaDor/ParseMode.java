package PeldaDor;

/**
 * Kind of a statement's text: how it was given (unparsed, procedure name, EXEC, CALL) or which
 * data statement it holds.
 */
public enum ParseMode {
    UNPARSED, SELECT, INSERT, UPDATE, DELETE, UPSERT, SP, EXEC, CALL
}
