/*
 * Adds nothing to ExtensionBase, so it behaves exactly as the base class does.
 */
package PeldaDor;

public class CustomExtension extends ExtensionBase
{
}
