package PeldaDor;

/**
 * Layout of a bit set: its width, the size of one group of bits, whether it is signed, and a kind.
 */
class BitLayout {

    int width;
    int groupSize;
    boolean signed;
    int kind;

    void configure(int width, int groupSize, boolean signed) {
        this.width = width;
        this.groupSize = groupSize;
        this.signed = signed;
    }
}
