package PeldaDor;

/**
 * Kind of a trace line: the engine's progress, comments on what it decided, or an action it takes.
 */
public enum TraceLevel {
    INFO, COMMENTS, ACTION
}
