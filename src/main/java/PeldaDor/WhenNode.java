package PeldaDor;

/**
 * Handler of the script's when tag; an else tag may be placed directly inside it.
 */
public class WhenNode
{
}
