package PeldaDor;

/**
 * Where an execution node reads its rows from when not from the data model; none so far.
 */
public class ExecutionSource
{
}
