package PeldaDor;

import java.util.Properties;

/**
 * Where a ConfigBase saves its settings.
 */
public interface ConfigSource {
    void save(Properties values);
}
