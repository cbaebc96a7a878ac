/*
 * Constructs a BaseConfig with fixed usage and attribute flags and then initializes it; clone
 * returns a new instance that copyTo fills from this one.
 */
package PeldaDor;

public class CloneableConfig extends BaseConfig {

    public CloneableConfig()
    {
        usageFlags = 224;

        attributeFlags = 128 + 16;

        initialize();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        CloneableConfig ret = new CloneableConfig();
        copyTo(ret);
        return ret;
    }
}
