package PeldaDor;

/**
 * How much of a statement a data source can run: all of it, part of it, or nothing.
 */
public enum EvaluationState
{
    Complete, Partial, None
}
