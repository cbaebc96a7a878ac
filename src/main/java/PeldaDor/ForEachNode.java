package PeldaDor;

/**
 * Handler of the script's foreach tag; an else tag may be placed directly inside it.
 */
public class ForEachNode
{
}
