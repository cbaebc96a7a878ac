/*
 * Tests the B2B helpers: MIME attachment names and charsets, RNIF header fields read and written
 * through a small RnifHeader subclass, %appdata% expansion in paths, and how CharsetState joins
 * and resets its charset names.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.Test;

class B2bTest {

    /** Reads the version of an RNIF preamble; the field is required. */
    static class Preamble extends RnifHeader {
        String version;

        Preamble() {
            // The name "Preamble" is the one the missing-field error message starts with.
            super(null, "Preamble");
        }

        @Override
        protected void parseHeader() throws ComponentException {
            // true marks the field as required, so parsing a header without it throws
            // ComponentException 3007.
            checkField("Preamble/standardVersion/VersionIdentifier", true);
            // getFieldValue returns the value of the field that checkField has just located.
            version = getFieldValue();
        }
    }

    @Test
    void mimeAttachmentTakesNameAndCharset() {
        // Quotes around the file name and the charset parameter are removed.
        MimeAttachment att = new MimeAttachment("/tmp/in/a.edi", "application/edi-x12; charset=\"ISO-8859-1\"", "\"order.edi\"");
        assertEquals("order.edi", att.getFileName());
        assertEquals("ISO-8859-1", att.getCharset());
        // A null content is kept as an empty array rather than null.
        att.setContent(null);
        assertEquals(0, att.getContent().length);
        // Without a name argument, the file name is the last segment of the path.
        assertEquals("a.edi", new MimeAttachment("/tmp/in/a.edi", "text/plain").getFileName());
    }

    @Test
    void rnifHeaderReadsAndWritesFields() throws Exception {
        Preamble preamble = new Preamble();
        preamble.setHeaderValue("<Preamble><standardVersion><VersionIdentifier>V02.00</VersionIdentifier>"
                + "</standardVersion></Preamble>", true);
        assertEquals("V02.00", preamble.version);
        StringBuilder out = new StringBuilder();
        preamble.writeField(out::append, "Preamble/standardVersion/VersionIdentifier", true);
        // An absent field written with false adds nothing, and writeBoolean(true) adds "Yes".
        preamble.writeField(out::append, "Preamble/standardName", false);
        preamble.writeBoolean(out::append, true);
        assertEquals("V02.00Yes", out.toString());
    }

    @Test
    void rnifHeaderWithoutVersionFails() {
        ComponentException e = assertThrows(ComponentException.class,
                () -> new Preamble().setHeaderValue("<Preamble><standardVersion/></Preamble>", false));
        assertEquals(3007, e.getCode());
        assertEquals("Preamble header is missing the required field \"Preamble/standardVersion/VersionIdentifier\".",
                e.getMessage());
    }

    @Test
    void appPathsResolveAppData() {
        assertEquals(AppPaths.getAppDataDir() + File.separator + "PeldaDor", AppPaths.resolvePath("%appdata%/PeldaDor"));
        // This upper-case form, with no separator after it, is left as it is.
        assertEquals("%APPDATA%x", AppPaths.resolvePath("%APPDATA%x"));
    }

    @Test
    void charsetStateJoinsPrimaryAndSecondary() {
        CharsetState state = new CharsetState(false);
        state.setMode(1);
        assertEquals("ISO-2022-JP", state.getCharsetString());
        state.setCharsetString("UTF-8/ISO-2022-JP");
        assertEquals("UTF-8/ISO-2022-JP", state.getCharsetString());
        // Mode 5 is stored as 0 and clears the charset string.
        state.setMode(5);
        assertEquals(0, state.getMode());
        assertEquals("", state.getCharsetString());
    }
}
