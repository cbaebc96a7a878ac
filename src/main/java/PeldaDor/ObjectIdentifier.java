/*
 * Converts a DER object identifier between its dotted text and the base-128 arc numbers of its
 * body.
 */
package PeldaDor;

import java.math.BigInteger;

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
        // The loop starts at index 1 because the first two arcs are merged into one number:
        // "1.2.840" gives 1*40+2 = 42, then 840.
        String[] arcs = oid.split("\\.");
        for (int i = 1; i < arcs.length; i++) {
            // The first two arcs share one number; each number goes in 7-bit groups, high first.
            // An arc may be longer than 64 bits (2.25 UUID arcs).
            BigInteger arc = i == 1 ? new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1])) : new BigInteger(arcs[i]);
            // shift starts at the highest multiple of 7 below the bit length, so 840 (10 bits)
            // gives shift 7 and then the bytes 0x86, 0x48.
            for (int shift = (arc.bitLength() - 1) / 7 * 7; shift > 0; shift -= 7) {
                body.append((byte) (0x80 | arc.shiftRight(shift).intValue()));
            }
            body.append((byte) (arc.intValue() & 0x7f));
        }
        body.wrap(tag);
        out.appendAll(body.toByteArray());
    }

    @Override
    protected int parseChunk(byte[] bytes, int offset) {
        StringBuilder text = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        for (int i = offset; i < bytes.length; i++) {
            // Each byte adds its low 7 bits, and a byte with the high bit clear, which is
            // non-negative as a signed byte, ends the arc.
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(bytes[i] & 0x7f));
            if (bytes[i] >= 0) {
                if (text.length() == 0) {
                    // The first arc is the number divided by 40, capped at 2: 42 gives 1.2 and
                    // 1079 gives 2.999.
                    BigInteger first = arc.divide(BigInteger.valueOf(40)).min(BigInteger.TWO);
                    text.append(first).append('.').append(arc.subtract(first.multiply(BigInteger.valueOf(40))));
                } else {
                    text.append('.').append(arc);
                }
                arc = BigInteger.ZERO;
            }
        }
        oid = text.toString();
        return finishParse(bytes, bytes.length);
    }
}
