/*
 * Encodes and decodes a structure wrapped in tag 48: three fixed parts in order, an optional part
 * tagged 160, and any leftover bytes, which are kept and written back unchanged. parseChunk
 * decodes the parts in sequence and stops at the first invalid one. writeTo emits the same order
 * into a temporary builder and wraps it in the structure's tag. Whether the optional part exists
 * is decided from the next tag on the first parse that reaches it, and it is not rechecked later.
 */
package PeldaDor;

// #! 明确定义编码上下文（报文结构）
class PrefixedCodec extends Asn1Object {
    DefaultSupport headerCodec = new DefaultSupport();
    LengthPrefixCodec bodyCodec = new LengthPrefixCodec();
    PdbExtension optionalCodec = new PdbExtension();
    ChunkCounter lengthCodec = new ChunkCounter();

    byte[] pendingBytes = null; //#! bytes after the known fields, written back unchanged on encode

    @Override
    public void writeTo(ByteBuilder stream) throws ComponentException {
        ByteBuilder temp = new ByteBuilder();
        headerCodec.writeTo(temp);
        bodyCodec.writeTo(temp);
        optionalCodec.writeTo(temp);

        if (lengthCodec.isPresent()) {
            // 80 + 80 is 160, the same tag the constructor gives this part.
            lengthCodec.setTag(80 + 80);
            lengthCodec.writeTo(temp);
        }

        if (pendingBytes != null) {
            temp.appendAll(pendingBytes);
        }

        temp.wrap(tag);
        stream.appendAll(temp.toByteArray());
    }

    private boolean initialized = false;

    private void checkHeader(byte[] bytes, int offset) {
        if (readTag(bytes, offset) == 80 + 80)
            lengthCodec.setPresent(true);

        initialized = true;
    }

    @Override
    protected int parseChunk(byte[] bytes, int offset) {
        // The structure ends at offset plus the inherited length.
        int maxOffset = offset + length;

        offset = headerCodec.decode(bytes, offset);
        if (!headerCodec.valid)
            return offset;

        offset = bodyCodec.decode(bytes, offset);
        if (!bodyCodec.valid)
            return offset;

        offset = optionalCodec.decode(bytes, offset);
        if (!optionalCodec.valid)
            return offset;

        if (offset == maxOffset) { //#! 完全没有长度标志
            return finishParse(bytes, offset);
        }
        else {
            if (!initialized) {
                if (offset < bytes.length)
                    checkHeader(bytes, offset);
                else
                    return offset;
            }

            if (lengthCodec.isPresent())
                offset = lengthCodec.decode(bytes, offset);

            // The rest is kept only when bytes remain before the end and that end lies within the
            // array; otherwise offset stays where the last part stopped.
            if (offset < maxOffset && maxOffset <= bytes.length) {
                // #! keep the unparsed rest so it can be written back
                pendingBytes = ByteUtil.slice(bytes, offset, maxOffset - offset);
                offset = maxOffset;
            }

            return finishParse(bytes, offset);
        }
    }

    public PrefixedCodec() {
        tag = 48;
        lengthCodec.setPresent(false);
        lengthCodec.tag = 160;
    }
}
