/*
 * Tracks a charset mode, a primary and a secondary charset name, and a list of encoding names. The
 * mode is 0 or 1 and is picked from the default locale, where a Japan or Japanese locale selects
 * 1. Each call to setMode rebuilds the encoding list and resets both names to that mode's values.
 * getCharsetString joins the two names with "/", and setCharsetString splits such a string back at
 * the first slash.
 */
package PeldaDor;

import java.util.Locale;
import java.util.Vector;

class CharsetState extends ByteStringUtils {
    private int mode;
    private String primaryCharset;
    private String secondaryCharset;
    private Vector encodingList;
    private static Vector CHARSET_NAMES;

    static {
        CharsetState.CHARSET_NAMES = new Vector();
        CharsetState.CHARSET_NAMES.addElement("");
        CharsetState.CHARSET_NAMES.addElement("US-ASCII");
    }

    /**
     * With useLocale false, setMode is never called, so mode keeps its default of 0, both names
     * stay null and encodingList stays empty, which differs from calling setMode(0).
     */
    public CharsetState(boolean useLocale) {
        this.encodingList = new Vector();
        if (useLocale) {
            Locale locale = Locale.getDefault();
            if ((locale.equals(Locale.JAPAN)) || (locale.equals(Locale.JAPANESE))) {
                this.setMode(1);
            } else {
                this.setMode(0);
            }
        }
    }

    public CharsetState() {
        this(true);
    }

    void setMode(int newMode) {
        // Out-of-range values fall back to mode 0, so setMode(5) and setMode(-1) both behave like
        // setMode(0).
        if ((newMode < 0) || (newMode >= 2)) {
            newMode = 0;
        }

        this.mode = newMode;
        this.encodingList = new Vector();
        switch (this.mode) {
        case 0: {
            this.primaryCharset = null;
            this.secondaryCharset = null;
            this.encodingList.addElement("");
            this.encodingList.addElement("US-ASCII");
            break;
        }
        case 1: {
            this.primaryCharset = "";
            this.secondaryCharset = "ISO-2022-JP";
            this.encodingList.addElement("");
            this.encodingList.addElement("US-ASCII");
            this.encodingList.addElement("ISO-2022-JP");
            break;
        }
        default: {
            break;
        }
        }
    }

    int getMode() {
        return this.mode;
    }

    String getCharsetString() {
        // A null primary counts as empty, and the secondary is added only when it is non-empty and
        // differs from the primary. For example, "A" and "B" give "A/B", while "A" and "A" give
        // just "A".
        String result = this.primaryCharset == null ? "" : this.primaryCharset;
        if ((this.secondaryCharset != null) && (this.secondaryCharset.length() > 0) && !result.equals(this.secondaryCharset)) {
            if (result.length() > 0) {
                result += "/";
            }

            result += this.secondaryCharset;
        }

        return result;
    }

    void setCharsetString(String value) {
        if (value == null) {
            value = "";
        }

        // Without a slash, both names get the whole value, so "X" sets both to "X" and
        // getCharsetString later renders just "X". "A/B" splits at the first slash into "A" and
        // "B".
        int index = value.indexOf("/");
        this.primaryCharset = (index == -1 ? value : value.substring(0, index));
        this.secondaryCharset = (index == -1 ? value : value.substring(index + 1));
    }
}
