package PeldaDor;

/**
 * A configuration setting to read or set: its name, and its value when it is set.
 */
interface OptionSource {
    boolean isOption(String name);

    /** True when the setting is asked for rather than set. */
    boolean isQuery();

    boolean getBoolean();
}
