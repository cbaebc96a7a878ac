/*
 * Settings subclass whose constructor adds nothing of its own.
 */
package PeldaDor;

public class DefaultSettings extends Settings {

    public DefaultSettings() {
    }
}
