package PeldaDor;

import java.util.Hashtable;

/**
 * State of a normalization run, handed on to each visitor: the tracer that the rewrites write
 * their remarks to, and properties that a rewrite leaves for the engine.
 */
public class RewriteState
{
  private final Tracer tracer;
  private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

  public RewriteState()
  {
    this(DefaultTracer.getInstance());
  }

  public RewriteState(Tracer tracer)
  {
    this.tracer = tracer;
  }

  public Tracer getTracer()
  {
    return this.tracer;
  }

  public Hashtable<String, Object> getProperties()
  {
    return this.properties;
  }
}
