package PeldaDor;

/**
 * Usage and attribute flags of a configuration; a subclass sets them and then calls initialize.
 */
public class BaseConfig {

    protected int usageFlags;
    protected int attributeFlags;

    /**
     * Runs once the flags are set; the base has nothing to prepare.
     */
    protected void initialize() {
    }

    /**
     * Copies the flags into target.
     */
    protected void copyTo(CloneableConfig target) {
        target.usageFlags = usageFlags;
        target.attributeFlags = attributeFlags;
    }
}
