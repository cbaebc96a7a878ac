/*
 * Holds one protocol block and converts it through BinaryCodec: toBytes writes type and flags as
 * one-byte tags, then the body after its four-byte length, and parse reads the fields back in that
 * same order.
 */
package PeldaDor;

/**
 * Block of a binary protocol: a type byte, a flags byte, then the body after its length.
 */
class BinaryBlock {

    private int type;

    private int headerFlags;

    /**
     * Empty until set, so a new block serializes with a zero body length.
     */
    private byte[] body = new byte[0];

    public int getHeaderFlags() {
        return headerFlags;
    }

    public void setHeaderFlags(int headerFlags) {
        this.headerFlags = headerFlags;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }

    public byte[] toBytes() {
        BinaryCodec out = new BinaryCodec();
        out.writeTag(type);
        out.writeTag(headerFlags);
        out.writeBytes(body);
        return out.toByteArray();
    }

    public void parse(byte[] raw) {
        BinaryCodec in = new BinaryCodec(raw);
        type = in.readTag();
        headerFlags = in.readTag();
        body = in.readBytes();
    }
}
