/*
 * Base for RNIF header elements that parse a header string into named fields and write those
 * fields back out. setHeaderValue does its work under the shared lock: it resets the element,
 * loads the raw text, lets the subclass run parseHeader and can optionally run the inherited
 * processing. Fields are read through checkField, which selects a field so that getFieldValue
 * returns it. writeText marks the header as written, and setting a new value clears that flag.
 */
package PeldaDor;

public abstract class RnifHeader extends RnifElement {
    
    protected String headerValue = "";
    
    protected boolean written = false;
    
    private String headerName = "";
    
    private int version = 1;

    public RnifHeader(Object sourceObj, String headName) {
        super(null, sourceObj);
        headerName = headName;
    }

    protected int getVersion() throws ComponentException {
        validateVersion();
        return version;
    }

    /**
     * Accepts only 0 and 1 and fails with error 3004 otherwise. The private field starts at 1, and
     * no method here changes it.
     */
    private void validateVersion() throws ComponentException {
        if (version >= 0 && version < 2) {
            return;
        }
        throw new ComponentException(3004, "Invalid RNIF version value.");
    }

    /**
     * Order matters here: reset clears the earlier state before the new text is loaded, and
     * parseHeader runs only on the loaded fields. If parsing or processing throws, written keeps
     * its previous value.
     */
    public void setHeaderValue(String value, boolean process) throws ComponentException {
        synchronized (lock) {
            reset();
            setDirty(true); 
            headerValue = value;
            load(headerValue);
            parseHeader();
            if (process) {
                super.process();
            } 
            written = false;
        } 
    }

    abstract protected void parseHeader() throws ComponentException;

    /**
     * When the field is present it is selected and true is returned. When it is absent, a required
     * field throws 3007 naming this header, and an optional one gives false.
     */
    protected boolean checkField(String name, boolean required) throws ComponentException {        
        synchronized (lock) {
            if (hasField(name)) {
                selectField(name);
                return true;
            }
            if (required) {
                String msg = headerName + " header is missing the required field \""
                    + name + "\".";
                throw new ComponentException(3007, msg);
            }
        }
        return false;
    }

    /**
     * A missing optional field is written as an empty string.
     */
    protected void writeField(FieldWriter writer, String name, boolean required) throws ComponentException {
        writer.write(checkField(name, required) ? getFieldValue() : "");
    }

    /**
     * After the first field is written, the latched field must exist or 3007 is thrown, and it is
     * left as the selected field.
     */
    protected void writeCheckedField(FieldWriter writer, String name, String latched, boolean required) throws ComponentException {
        writeField(writer, name, required);
        checkField(latched, true);
    }

    protected void writeText(FieldWriter writer, String text) {
        writer.write(text);
        written = true;
    }

    /**
     * Writes "Yes" or "No" through writeText, so written also becomes true.
     */
    protected void writeBoolean(FieldWriter writer, boolean bool) {
        writeText(writer, bool ? "Yes" : "No");
    }
}
