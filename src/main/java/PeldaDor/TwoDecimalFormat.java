/*
 * Decimal format configured with setDigits(2, 2, false) and mode 3.
 */
package PeldaDor;

class TwoDecimalFormat extends DecimalFormatBase {
    
    public TwoDecimalFormat() {
        setDigits(2, 2, false);
        mode = 3;
    }
}
