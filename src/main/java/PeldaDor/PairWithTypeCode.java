package PeldaDor;

/**
 * A Pair whose type code is always set to 4 on construction.
 */
public class PairWithTypeCode extends Pair {

    public PairWithTypeCode(Object a, Object b) {
        super(a, b);
        setTypeCode(4);
    }
}
