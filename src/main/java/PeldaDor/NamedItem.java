/*
 * Holds a package name, an item name and a model; only the item name has a getter.
 */
package PeldaDor;

/**
 * An item named by package, item name and model.
 */
public class NamedItem implements Cloneable {

    protected String packageName;
    protected String itemName;
    protected String model;

    public NamedItem(String packageName, String itemName, String model) {
        this.packageName = packageName;
        this.itemName = itemName;
        this.model = model;
    }

    public String getName() {
        return itemName;
    }

    /**
     * Object.clone makes a field-by-field copy, so the clone shares the same three strings.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
