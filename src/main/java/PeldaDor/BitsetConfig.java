/*
 * Sets up a bit layout by calling configure with 32, 4 and false, and sets kind to 3.
 */
package PeldaDor;

class BitsetConfig extends BitLayout {
    public BitsetConfig() {
        super();
        this.configure(32, 4, false);
        this.kind = 3;
    }
}
