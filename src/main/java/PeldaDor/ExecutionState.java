package PeldaDor;

/**
 * Counts the statements an execution model has begun and not yet ended.
 */
public class ExecutionState
{
    private int openStatements = 0;

    public synchronized void beginStatement()
    {
        openStatements++;
    }

    public synchronized void endStatement()
    {
        if (openStatements > 0)
        {
            openStatements--;
        }
    }
}
