package PeldaDor;

/**
 * Marker interface of the visitors that normalize a statement tree.
 */
public interface VisitorContract
{
}
