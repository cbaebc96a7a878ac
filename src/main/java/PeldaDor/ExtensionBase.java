package PeldaDor;

/**
 * Base of the extensions.
 */
public class ExtensionBase {
}
