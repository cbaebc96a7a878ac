package PeldaDor;

import java.util.concurrent.Callable;

/**
 * Runs a piece of the engine's work under a tracer.
 */
public class TraceScope {

    public static <T> T run(Tracer tracer, Callable<T> body) throws Exception {
        return body.call();
    }

    /**
     * Runs body, which opens resource and returns it; when body fails, resource is closed before
     * the error goes on.
     */
    public static <T> T runWithResource(Tracer tracer, AutoCloseable resource, Callable<T> body) throws Exception {
        try {
            return run(tracer, body);
        } catch (Exception ex) {
            try {
                resource.close();
            } catch (Exception closeError) {
                ex.addSuppressed(closeError);
            }
            throw ex;
        }
    }
}
