package PeldaDor;

/**
 * The tracer of statements that have no tracer of their own. It writes the trace to standard
 * error when ExecModel.traceEnabled is set, and drops it otherwise.
 */
public class DefaultTracer implements Tracer
{
    private static final DefaultTracer instance = new DefaultTracer();

    public static Tracer getInstance()
    {
        return instance;
    }

    private void write(String line)
    {
        if (ExecModel.traceEnabled)
        {
            System.err.println("[" + ExecModel.currentThreadName() + "] " + line);
        }
    }

    public void trace(String message, TraceLevel level)
    {
        write(level + ": " + message);
    }

    public void enterStage(Object statement, String message)
    {
        write("stage: " + message);
    }

    public void enterModel(Object statement, String message, boolean newQuery, int instanceId)
    {
        write("model: " + message);
    }

    public void enterNode(Object node, String message)
    {
        write("node: " + message);
    }

    public void traceEvaluation(Object evaluation, Object summary)
    {
        write("evaluation: " + evaluation + " (" + summary + ")");
    }

    public void tracePushDown(Object statement)
    {
        write("push down: " + statement);
    }

    public void reset()
    {
    }
}
