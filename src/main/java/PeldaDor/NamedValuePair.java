/*
 * Holds a name and a value as strings, both empty unless given to the constructor.
 */
package PeldaDor;

public class NamedValuePair extends AbstractNode {
    private String name = "";
    private String value = "";

    public NamedValuePair() {
    }

    public NamedValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
