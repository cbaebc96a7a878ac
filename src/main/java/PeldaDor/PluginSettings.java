package PeldaDor;

/**
 * Settings of a plugin that belongs to an owner. A subclass answers or sets its own options in
 * readOption and passes the others here.
 */
public class PluginSettings {

    protected final Object owner;

    public PluginSettings(Object owner) {
        this.owner = owner;
    }

    /**
     * No option is known here: a query gets "" and a set changes nothing.
     */
    protected String readOption(OptionSource source) throws ComponentException {
        return "";
    }
}
