package PeldaDor;

/**
 * Marker interface.
 */
public interface ExtensionMarker
{
}
