package PeldaDor;

/**
 * Base of the settings objects.
 */
public class Settings {
}
