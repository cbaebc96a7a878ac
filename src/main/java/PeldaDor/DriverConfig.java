package PeldaDor;

/**
 * Driver configuration.
 */
public class DriverConfig extends ConfigBase {

    /**
     * Constructor.
     */
    public DriverConfig() {
        // A null source is passed on to ConfigBase.
        this(null);
    }

    /*
     * Constructor with argument
     */
    public DriverConfig(ConfigSource source) {
        super(source);
    }

    /**
     * Applies the given setting and then saves the configuration.
     *
     * @param setting The setting to apply
     */
    public void applyAndSave(String setting) {
        // The setting is applied before saving, so the saved configuration includes it.
        apply(setting);
        save();
    }
}
