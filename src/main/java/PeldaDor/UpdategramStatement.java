package PeldaDor;

/**
 * An updategram (XML document of row changes), run by the session.
 */
public class UpdategramStatement extends BaseStatement
{
}
