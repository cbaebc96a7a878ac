package PeldaDor;

/**
 * A connection that says itself whether its queries go to the source unchanged, in place of the
 * QueryPassthrough property.
 */
public interface PassthroughConnection
{
    boolean isQueryPassthrough();
}
