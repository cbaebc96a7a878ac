package PeldaDor;

/**
 * DER OBJECT IDENTIFIER (tag 6), kept in dotted form.
 */
class ObjectIdentifier extends Asn1Object {

    String oid = "";

    ObjectIdentifier() {
        tag = 6;
    }

    @Override
    public void writeTo(ByteBuilder out) {
        ByteBuilder body = new ByteBuilder();
        String[] arcs = oid.split("\\.");
        for (int i = 1; i < arcs.length; i++) {
            // The first two arcs share one number; each number goes in 7-bit groups, high first.
            long arc = i == 1 ? Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]) : Long.parseLong(arcs[i]);
            for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
                body.append((byte) (0x80 | arc >>> shift));
            }
            body.append((byte) (arc & 0x7f));
        }
        body.wrap(tag);
        out.appendAll(body.toByteArray());
    }

    @Override
    protected int parseChunk(byte[] bytes, int offset) {
        StringBuilder text = new StringBuilder();
        long arc = 0;
        for (int i = offset; i < bytes.length; i++) {
            arc = arc << 7 | bytes[i] & 0x7f;
            if (bytes[i] >= 0) {
                if (text.length() == 0) {
                    long first = Math.min(arc / 40, 2);
                    text.append(first).append('.').append(arc - first * 40);
                } else {
                    text.append('.').append(arc);
                }
                arc = 0;
            }
        }
        oid = text.toString();
        return finishParse(bytes, bytes.length);
    }
}
