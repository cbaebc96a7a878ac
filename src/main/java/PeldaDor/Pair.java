/*
 * Holds two values fixed at construction and an int type code, which stays zero until setTypeCode
 * is called.
 */
package PeldaDor;

/**
 * Two values and a type code.
 */
public class Pair {

    protected final Object first;
    protected final Object second;
    protected int typeCode;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }
}
