package PeldaDor;

import java.util.Properties;

/**
 * Configuration settings given as "name=value" and saved to a ConfigSource.
 */
public class ConfigBase {

    protected final ConfigSource source;
    protected final Properties values = new Properties();

    public ConfigBase(ConfigSource source) {
        this.source = source;
    }

    /**
     * Sets one "name=value" setting; a name without "=" gets an empty value.
     */
    public void apply(String setting) {
        int eq = setting.indexOf('=');
        if (eq < 0)
            values.setProperty(setting.trim(), "");
        else
            values.setProperty(setting.substring(0, eq).trim(), setting.substring(eq + 1).trim());
    }

    /**
     * Hands the settings to the source; without a source they are kept here only.
     */
    public void save() {
        if (source != null)
            source.save(values);
    }
}
