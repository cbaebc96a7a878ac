package PeldaDor;

/**
 * Handler of the script's if tag; an else tag may be placed directly inside it.
 */
public class IfNode
{
}
