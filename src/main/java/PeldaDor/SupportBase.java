package PeldaDor;

import java.util.Arrays;

/**
 * DER element kept as its tag and content octets, an OCTET STRING unless told otherwise; the part
 * codecs of the DER structures build on it.
 */
class SupportBase extends Asn1Object {

    /** The content octets. */
    byte[] bytes = new byte[0];

    /** Whether an optional element is there. */
    private boolean present;

    SupportBase() {
        this(4);
    }

    SupportBase(int tag) {
        this.tag = tag;
    }

    @Override
    public void writeTo(ByteBuilder out) {
        ByteBuilder body = new ByteBuilder();
        body.appendAll(bytes);
        body.wrap(tag);
        out.appendAll(body.toByteArray());
    }

    @Override
    protected int parseChunk(byte[] element, int offset) {
        bytes = Arrays.copyOfRange(element, offset, element.length);
        return finishParse(element, element.length);
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }
}
