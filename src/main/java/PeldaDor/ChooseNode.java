package PeldaDor;

/**
 * Handler of the script's choose tag; an else tag may be placed directly inside it.
 */
public class ChooseNode
{
}
