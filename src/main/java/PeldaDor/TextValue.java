/*
 * Value node that holds one string and returns it from both getText and toString.
 */
package PeldaDor;

class TextValue extends ValueNode {

    private String text;

    public TextValue(String s) {
        text = s;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
