/*
 * Encodes and decodes a structure wrapped in tag 48 that holds a fixed header, a body and an
 * optional part, which is written only when marked present. On decoding, the first parse that has
 * bytes left after the body sets presence from whether the next tag is 2, and later parses reuse
 * that answer.
 */
package PeldaDor;

// #! 明确定义编码上下文（报文结构）
class PrefixedEncoder extends Asn1Object {
    FixedHeaderCodec headerCodec = new FixedHeaderCodec();
    BodyCodec bodyCodec = new BodyCodec();
    OptionalFlagCodec optionalCodec = new OptionalFlagCodec();

    @Override
    public void writeTo(ByteBuilder stream) throws ComponentException {
        ByteBuilder builder = new ByteBuilder();
        headerCodec.writeTo(builder);
        bodyCodec.writeTo(builder);

        if (optionalCodec.isPresent()) {
            optionalCodec.writeTo(builder);
        }

        builder.wrap(tag);
        stream.appendAll(builder.toByteArray());
    }

    private boolean initialized = false;

    private void checkFlag(byte[] bytes, int offset) {
        optionalCodec.setPresent(readTag(bytes, offset) == 2);
        initialized = true;
    }

    @Override
    protected int parseChunk(byte[] bytes, int offset) { //#! for decode
        offset = headerCodec.decode(bytes, offset);
        if (!headerCodec.valid) {
            return offset;
        }

        offset = bodyCodec.decode(bytes, offset);
        if (!bodyCodec.valid) {
            return offset;
        }

        if (!initialized) {
            // With no bytes left after the body on the first parse, the method returns without
            // calling finishParse.
            if (offset >= bytes.length) {
                return offset;
            }
            else {
                checkFlag(bytes, offset);
            }
        }

        if (optionalCodec.isPresent())
            offset = optionalCodec.decode(bytes, offset);

        return finishParse(bytes, offset);
    }

    public PrefixedEncoder() {
        tag = 48;
    }
}
