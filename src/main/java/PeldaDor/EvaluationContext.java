package PeldaDor;

/**
 * Context in which the engine calls a built-in function.
 */
public interface EvaluationContext
{
}
