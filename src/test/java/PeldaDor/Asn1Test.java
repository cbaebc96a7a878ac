/*
 * Tests the package's ASN.1 DER classes and binary codecs against fixed bytes and against the JDK.
 * Most cases decode bytes, check the fields, then encode the object again with encode and compare
 * the result with the input, so each round trip checks both directions. Public keys come from the
 * JDK's own key generators, and object identifiers are checked against JGSS Oid encodings. The
 * streaming CompositeBlock is fed partial input to check where each read call stops and how the
 * next call resumes.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class Asn1Test {

    /**
     * HexFormat.of() formats lower-case hex with no delimiters, which the formatHex comparisons
     * below rely on.
     */
    static final HexFormat HEX = HexFormat.of();

    /**
     * Serializes any Asn1Object through a fresh ByteBuilder; the round-trip checks compare this
     * output byte for byte with the decoded input.
     */
    static byte[] encode(Asn1Object value) throws ComponentException {
        ByteBuilder out = new ByteBuilder();
        value.writeTo(out);
        return out.toByteArray();
    }

    /**
     * Checks three things before returning the key: decode consumed every byte, the object marks
     * itself valid, and re-encoding gives back exactly the input.
     */
    static SubjectPublicKey decodeKey(byte[] spki) throws ComponentException {
        SubjectPublicKey key = new SubjectPublicKey();
        assertEquals(spki.length, key.decode(spki, 0));
        assertTrue(key.valid);
        assertArrayEquals(spki, encode(key));
        return key;
    }

    @Test
    void subjectPublicKeyRoundTrips() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        RSAPublicKey rsaKey = (RSAPublicKey) rsa.generateKeyPair().getPublic();
        SubjectPublicKey key = decodeKey(rsaKey.getEncoded());
        assertEquals("1.2.840.113549.1.1.1", key.algorithmIdentifier.algorithm.oid);
        RsaPublicKey parsed = (RsaPublicKey) key.parsedKey;
        // The INTEGER content is read as big-endian two's complement, the form new
        // BigInteger(byte[]) takes.
        assertEquals(rsaKey.getModulus(), new BigInteger(parsed.modulus.bytes));
        assertEquals(rsaKey.getPublicExponent(), new BigInteger(parsed.exponent.bytes));

        DSAPublicKey dsaKey = (DSAPublicKey) KeyPairGenerator.getInstance("DSA").generateKeyPair().getPublic();
        key = decodeKey(dsaKey.getEncoded());
        assertEquals(dsaKey.getY(), new BigInteger(((DsaPublicKey) key.parsedKey).bytes));

        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        byte[] ecSpki = ec.generateKeyPair().getPublic().getEncoded();
        key = decodeKey(ecSpki);
        // A P-256 uncompressed point is 65 bytes and ends the encoding, so the last 65 bytes must
        // equal the BIT STRING content without its leading unused-bits byte.
        assertArrayEquals(Arrays.copyOfRange(ecSpki, ecSpki.length - 65, ecSpki.length), ((BitString) key.parsedKey).bytes);
    }

    @Test
    void objectIdentifierArcsBeyond64Bits() throws Exception {
        // The second identifier has an arc of 2^64 and the first an arc far larger, so neither arc
        // fits in a long; the third is an ordinary identifier.
        for (String oid : new String[] {"2.25.329800735698586629295641978511506172918", "2.999.18446744073709551616.3", "1.2.840.113549.1.1.1"}) {
            ObjectIdentifier id = new ObjectIdentifier();
            id.oid = oid;
            // JGSS gives the reference DER: encoding must match it, and decoding it must give back
            // the same dotted string.
            byte[] der = new org.ietf.jgss.Oid(oid).getDER();
            assertArrayEquals(der, encode(id), oid);
            ObjectIdentifier back = new ObjectIdentifier();
            back.decode(der, 0);
            assertEquals(oid, back.oid);
        }
    }

    @Test
    void unrecognizedPublicKeys() throws Exception {
        SubjectPublicKey key = new SubjectPublicKey();
        // A key built by hand with an algorithm the decoder does not know encodes without error,
        // but decoding that encoding throws.
        key.algorithmIdentifier.algorithm.oid = "1.2.3.4";
        key.publicKey = new BitString(new byte[] {0, 1, 2});
        byte[] unknown = encode(key);
        assertThrows(ComponentException.class, () -> new SubjectPublicKey().decode(unknown, 0));
        // A known algorithm identifier does not make this bit string acceptable; decoding fails
        // here as well.
        key.algorithmIdentifier.algorithm.oid = "1.3.101.110";
        key.publicKey = new BitString(new byte[] {4, 1, 2});
        byte[] unusedBits = encode(key);
        assertThrows(ComponentException.class, () -> new SubjectPublicKey().decode(unusedBits, 0));
        // An empty BIT STRING has no count of unused bits.
        assertEquals("Unrecognized public key format.", assertThrows(ComponentException.class,
                () -> new SubjectPublicKey().decode(HEX.parseHex("300d300906072a8648ce3d02010300"), 0)).getMessage());
    }

    @Test
    void prefixedCodecKeepsTaggedPartAndTail() throws Exception {
        // Past the three leading strings, the tagged element fills lengthCodec and the element
        // after it, 0401dd, is kept raw in pendingBytes, so re-encoding reproduces every input
        // byte.
        byte[] full = HEX.parseHex("3012" + "0401aa" + "0402bbbb" + "0401cc" + "a00302010" + "5" + "0401dd");
        PrefixedCodec codec = new PrefixedCodec();
        assertEquals(full.length, codec.decode(full, 0));
        assertTrue(codec.valid);
        assertTrue(codec.lengthCodec.isPresent());
        assertArrayEquals(HEX.parseHex("0401dd"), codec.pendingBytes);
        assertArrayEquals(full, encode(codec));

        // Without the tagged element, lengthCodec stays empty and the encoding still matches.
        byte[] plain = HEX.parseHex("300a0401aa0402bbbb0401cc");
        codec = new PrefixedCodec();
        assertEquals(plain.length, codec.decode(plain, 0));
        assertFalse(codec.lengthCodec.isPresent());
        assertArrayEquals(plain, encode(codec));
        // An element not all there yet is left for a later call.
        assertEquals(0, new PrefixedCodec().decode(Arrays.copyOf(full, 10), 0));
    }

    @Test
    void prefixedEncoderOptionalInteger() throws Exception {
        byte[] with = HEX.parseHex("300a0401aa0402bbbb020107");
        PrefixedEncoder encoder = new PrefixedEncoder();
        assertEquals(with.length, encoder.decode(with, 0));
        assertTrue(encoder.optionalCodec.isPresent());
        assertArrayEquals(with, encode(encoder));

        // The sequence's length covers only the two strings, so decode stops after 9 bytes, leaves
        // the integer outside the sequence unread and reports the optional part absent.
        byte[] without = HEX.parseHex("30070401aa0402bbbb" + "020105");
        encoder = new PrefixedEncoder();
        assertEquals(9, encoder.decode(without, 0));
        assertTrue(encoder.valid);
        assertFalse(encoder.optionalCodec.isPresent());
        assertArrayEquals(Arrays.copyOf(without, 9), encode(encoder));
    }

    @Test
    void protocolFieldsDecoder() {
        ProtocolFieldsDecoder fields = new ProtocolFieldsDecoder();
        // Fields that the asserts read through encoded keep their whole element, header included,
        // rather than only the content.
        fields.decode(new DerReader(HEX.parseHex("302a" + "020101" + "300d06096086480165030402010500" + "3103020109"
                + "a006040111040122" + "3100" + "04023344" + "a103020107")));
        assertEquals(1, fields.version);
        assertEquals("2.16.840.1.101.3.4.2.1", fields.algorithmId.algorithm.oid);
        assertEquals("0500", HEX.formatHex(fields.algorithmId.parameters));
        assertEquals("3103020109", HEX.formatHex(fields.attributes.encoded));
        assertEquals("040111", HEX.formatHex(fields.primaryTag.encoded));
        // Inside the tagged pair, the first element is kept whole as primaryTag, while signature
        // takes only the content of the second.
        assertEquals("22", HEX.formatHex(fields.signature));
        assertEquals("3100", HEX.formatHex(fields.extensions.encoded));
        assertEquals("04023344", HEX.formatHex(fields.payload));
        assertEquals("a103020107", HEX.formatHex(fields.secondaryTag.encoded));

        fields = new ProtocolFieldsDecoder();
        fields.decode(new DerReader(HEX.parseHex("3014020102" + "3005060352" + "0304" + "3100" + "3100" + "0401ff" + "020100")));
        assertEquals("2.2.3.4", fields.algorithmId.algorithm.oid);
        // Without the tagged elements, both tag fields stay null and the payload is still found.
        assertNull(fields.primaryTag);
        assertNull(fields.secondaryTag);
        assertEquals("0401ff", HEX.formatHex(fields.payload));
    }

    @Test
    void messageHolderChoosesByTag() {
        MessageHolder holder = new MessageHolder();
        // A context tag [1] fills extensionMessage and a bare sequence fills handshakeMessage; the
        // other field stays null.
        holder.parse(new DerReader(HEX.parseHex("a1053003020101")));
        assertEquals("3003020101", HEX.formatHex(holder.extensionMessage.encoded));
        assertNull(holder.handshakeMessage);
        holder = new MessageHolder();
        holder.parse(new DerReader(HEX.parseHex("3003020101")));
        assertEquals("3003020101", HEX.formatHex(holder.handshakeMessage.encoded));
        assertNull(holder.extensionMessage);
    }

    /**
     * The anonymous subclass supplies the factory that read calls for each child, here plain
     * AsnBlock elements.
     */
    static CompositeBlock set() {
        return new CompositeBlock() {
            @Override
            protected AsnBlock createChild() {
                return new AsnBlock();
            }
        };
    }

    @Test
    void compositeBlockStreams() {
        byte[] definite = HEX.parseHex("310702010504026162");
        CompositeBlock block = set();
        // The second child's header is not there yet; the next call resumes it.
        int reached = block.read(Arrays.copyOf(definite, 6), 0);
        // complete stays false until the end of the set has been read.
        assertFalse(block.complete);
        // The second call gets the whole array and starts from reached; its result, 9, is the full
        // length.
        assertEquals(9, block.read(definite, reached));
        assertTrue(block.complete);
        assertEquals(2, block.childCount());
        assertEquals("ab", new String(block.getChild(1).content));

        block = set();
        // The indefinite-length set ends at its two zero bytes, so read returns 7 and the element
        // after them is left unread.
        byte[] indefinite = HEX.parseHex("318002010500000401ff");
        assertEquals(7, block.read(indefinite, 0));
        assertTrue(block.complete);
        assertEquals(1, block.childCount());
        // The two zero bytes come with the next call.
        block = set();
        // Given five bytes, read takes the one child and returns 5; the call from 5 takes the end
        // marker and returns 7.
        assertEquals(5, block.read(Arrays.copyOf(indefinite, 5), 0));
        assertEquals(7, block.read(indefinite, 5));
        assertTrue(block.complete);
        assertEquals(1, block.childCount());
        block = set();
        // An empty set is complete after its two header bytes, and the element after it is not
        // read.
        assertEquals(2, block.read(HEX.parseHex("31000401ff"), 0));
        assertTrue(block.complete);
        assertEquals(0, block.childCount());
    }

    @Test
    void hexTokenBeyondInt() {
        // The value is above Integer.MAX_VALUE, so parseHex has to return a long to hold it.
        assertEquals(0xffffffffL, ByteStringUtils.parseHex("ffffffff"));
    }

    @Test
    void binaryBlocksRoundTrip() {
        PropertyBlock properties = new PropertyBlock();
        properties.setRowCount(3);
        properties.setColumnCount(4);
        properties.markFlagged();
        PropertyBlock read = new PropertyBlock();
        read.parse(properties.toBytes());
        assertEquals(3, read.getRowCount());
        assertEquals(4, read.getColumnCount());
        // An offset that was never set reads back as -1.
        assertEquals(-1, read.getOffset());
        assertTrue(read.isFlagged());
        // Unknown tags are passed over.
        BinaryCodec body = new BinaryCodec();
        // Tag 9 and its int are skipped; tag 3 then sets the row count to 5.
        body.writeTag(9);
        body.writeInt(1);
        body.writeTag(3);
        body.writeInt(5);
        BinaryBlock block = new BinaryBlock();
        block.setBody(body.toByteArray());
        // parse replaces earlier values: the flag from the first parse is not kept.
        read.parse(block.toBytes());
        assertEquals(5, read.getRowCount());
        assertFalse(read.isFlagged());

        PayloadBuffer payload = new PayloadBuffer();
        payload.setPayload(new byte[] {1, 2, 3});
        payload.setCompressed();
        PayloadBuffer parsed = new PayloadBuffer();
        parsed.parse(payload.toBytes());
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getPayload());
        assertTrue(parsed.isCompressed());

        assertEquals(23, new ParamSet192().getResult().value);
    }

    @Test
    void codecStructures() {
        StringBytesPair pair = new StringBytesPair();
        pair.name = "name";
        pair.data = new byte[] {7, 8};
        BinaryCodec out = new BinaryCodec();
        // The second argument is a version; writing with 2 and reading with 2 gives the name and
        // bytes back.
        pair.write(out, 2);
        StringBytesPair read = new StringBytesPair();
        read.read(new BinaryCodec(out.toByteArray()), 2);
        assertEquals("name", read.name);
        assertArrayEquals(new byte[] {7, 8}, read.data);
        // The same bytes read with version 3 make read throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new StringBytesPair().read(new BinaryCodec(out.toByteArray()), 3));

        BinaryCodec record = new BinaryCodec();
        // IntAndBufferPair.read takes a raw int as count, then a byte array as state data.
        record.writeInt(7);
        record.writeBytes(new byte[] {1, 2});
        IntAndBufferPair ints = new IntAndBufferPair();
        ints.read(new BinaryCodec(record.toByteArray()));
        assertEquals(7, ints.count);
        assertArrayEquals(new byte[] {1, 2}, ints.state.data);
    }
}
