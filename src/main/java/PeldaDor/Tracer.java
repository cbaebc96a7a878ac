package PeldaDor;

/**
 * Records how the SQL engine executes a query: the stages, models and nodes it enters, the
 * evaluations it makes and the queries it pushes down. Statements, nodes and evaluations are the
 * engine's own objects.
 */
public interface Tracer {

    void trace(String message, TraceLevel level);

    void enterStage(Object statement, String message);

    void enterModel(Object statement, String message, boolean newQuery, int instanceId);

    void enterNode(Object node, String message);

    void traceEvaluation(Object evaluation, Object summary);

    void tracePushDown(Object statement);

    /** Starts a new trace, for a new root query. */
    void reset();
}
