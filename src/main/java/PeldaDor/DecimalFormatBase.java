package PeldaDor;

import java.text.DecimalFormat;

/**
 * A decimal number format with a number of fraction digits and a mode.
 */
class DecimalFormatBase extends DecimalFormat {

    int mode;

    void setDigits(int minFraction, int maxFraction, boolean grouping) {
        setMinimumFractionDigits(minFraction);
        setMaximumFractionDigits(maxFraction);
        setGroupingUsed(grouping);
    }
}
