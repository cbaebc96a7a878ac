package PeldaDor;

/**
 * Marker interface for visitors that unnest sub-queries.
 */
public interface SubQueryUnnesterContract extends VisitorContract
{
}
