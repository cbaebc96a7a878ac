/*
 * A Pair that sets its type code to 4 when constructed.
 */
package PeldaDor;

public class PairWithTypeCode extends Pair {

    public PairWithTypeCode(Object first, Object second) {
        super(first, second);
        setTypeCode(4);
    }
}
