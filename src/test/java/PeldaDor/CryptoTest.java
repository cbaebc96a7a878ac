/*
 * Checks the package's cipher, key and digest code against the JDK's own providers. AES modes and
 * paddings run through CipherCore and BlockCipherFacade and are compared with javax.crypto.Cipher
 * output. Output strings are read back with ISO-8859-1, which maps each char to one byte, so the
 * bytes compare exactly. Other tests cover the triple DES block functions, a block processor, a
 * keystream XOR, the Base64 triple DES decryptor, MGF1 against a MessageDigest reference, DSA key
 * building and how the RSA provider routes its options.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class CryptoTest {

    static final HexFormat HEX = HexFormat.of();
    static final byte[] KEY = HEX.parseHex("000102030405060708090a0b0c0d0e0f");
    static final byte[] IV = HEX.parseHex("f0e0d0c0b0a090807060504030201000");

    /**
     * The JDK rejects an IV for ECB, so the IV is passed only to the other modes.
     */
    static byte[] jdk(String transformation, byte[] input) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        if (transformation.contains("ECB")) {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        } else {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        }
        return c.doFinal(input);
    }

    /**
     * Mode and padding are numbers; everyModeMatchesTheJdk pairs mode 0 to 7 with CBC, ECB, OFB,
     * CFB, CTS, OFB8, CTR and CFB8, and uses padding 2 where the JDK uses NoPadding.
     */
    static CipherCore core(int mode, int padding, String text) throws CipherException {
        CipherCore core = new CipherCore(null, null);
        core.setKey(KEY);
        core.setIv(IV);
        core.setMode(mode);
        core.setPadding(padding);
        core.setInputText(text);
        return core;
    }

    /** Records the events of the cipher engines. */
    static class Events implements CipherListener, EventHandler {
        /**
         * Each event appends a name and its values ended by ';', so a test can assert both the
         * events and their order with one string.
         */
        final StringBuilder log = new StringBuilder();
        public void onError(int errorCode, String sourceName) { log.append("error ").append(errorCode).append(';'); }
        public void onProgress(long objectCount, int index) { log.append("progress ").append(objectCount).append(' ').append(index).append(';'); }
        public void onStringChanged(String name, String value) { log.append(name).append(';'); }
        public void onTextEvent(String name, String address, String from, String subject) { }
        public void onBinaryEvent(String name, String address, String from, byte[] messageImage) { }
        public void onFlagArrayEvent(String sender, String[] recipients, String subject, boolean[] flags) { }
    }

    @Test
    void facadeEncryptsWithAesCbcAndPkcs7() throws Exception {
        Events events = new Events();
        BlockCipherFacade facade = new BlockCipherFacade(events);
        facade.setKey(KEY);
        facade.setIv(IV);
        facade.setModeName("cbc");
        facade.setPaddingName("PKCS7");
        // Empty input with PKCS7 padding yields one whole block of padding, which is what the
        // JDK's PKCS5Padding gives for AES.
        facade.finish();
        byte[] expected = jdk("AES/CBC/PKCS5Padding", new byte[0]);
        assertArrayEquals(expected, facade.getString("ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1));
        // After CBC the IV is the last ciphertext block; with a single block that is the whole
        // output.
        assertArrayEquals(expected, facade.getIv());
        assertEquals("progress 0 100;", events.log.toString());
    }

    @Test
    void everyModeMatchesTheJdk() throws Exception {
        String[] jdkModes = {"CBC", "ECB", "OFB", "CFB", "CTS", "OFB8", "CTR", "CFB8"};
        String text48 = "The quick brown fox jumps over the lazy dog. 123";
        // The full text is 48 bytes, three blocks; the 37-byte cut checks the modes that take a
        // partial last block.
        for (String text : new String[] {text48, text48.substring(0, 37)}) {
            for (int mode = 0; mode < 8; mode++) {
                // Only CBC and ECB need whole blocks without padding.
                if (text.length() == 37 && mode < 2) {
                    // CBC and ECB are skipped for the 37-byte text.
                    continue;
                }
                CipherCore core = core(mode, 2, text);
                core.finish();
                byte[] expected = jdk("AES/" + jdkModes[mode] + "/NoPadding", text.getBytes(StandardCharsets.UTF_8));
                assertArrayEquals(expected, core.getOutputString("ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1), jdkModes[mode]);
            }
        }
    }

    @Test
    void ctrRunGoesOnWhereTheLastEnded() throws Exception {
        Cipher jdk = Cipher.getInstance("AES/CTR/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        CipherCore core = core(6, 2, "");
        // The inputs of 20, 16 and 3 bytes end mid-block, and the JDK's update keeps its counter
        // between calls, so each output matches only if finish carries the keystream position
        // over.
        for (String text : new String[] {"0123456789abcdefXYZW", "0123456789abcdef", "abc"}) {
            core.setInputText(text);
            core.finish();
            assertArrayEquals(jdk.update(text.getBytes(StandardCharsets.UTF_8)), core.getOutputString("ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1), text);
        }
        // A new IV starts a new keystream.
        core.setIv(IV);
        core.finish();
        // The input is still "abc" from the last loop, so the output must equal a fresh CTR run
        // over it.
        assertArrayEquals(jdk("AES/CTR/NoPadding", "abc".getBytes(StandardCharsets.UTF_8)), core.getOutputString("ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void paddingRules() throws Exception {
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // Decrypting with ECB and NoPadding exposes the raw padding: 20 bytes pad to 32, ending in
        // eleven zero bytes and the count 0x0c, that is 12.
        CipherCore ansi = core(1, 3, "twenty bytes of text");
        ansi.finish();
        byte[] plain = ecb.doFinal(ansi.getOutputString("ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("00000000000000000000000c", HEX.formatHex(plain, 20, 32));
        // Zeros padding adds a whole block to aligned input.
        CipherCore zeros = core(1, 1, "sixteen bytes!!!");
        // The 16-byte input gets a second block of zeros, bytes 16 to 31.
        zeros.finish();
        plain = ecb.doFinal(zeros.getOutputString("ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1));
        assertArrayEquals(new byte[16], Arrays.copyOfRange(plain, 16, 32));

        // Padding 4 rejects the one-byte input with code 702.
        CipherException iso = assertThrows(CipherException.class, () -> core(1, 4, "x").finish());
        assertEquals(702, iso.code);
        // With padding 2, CBC cannot take 20 bytes, which are not whole blocks.
        assertThrows(CipherException.class, () -> core(0, 2, "twenty bytes of text").finish());
    }

    @Test
    void facadeErrors() {
        Events events = new Events();
        BlockCipherFacade facade = new BlockCipherFacade(events);
        // A five-byte key and an unknown mode name are both rejected by throwing.
        assertThrows(CipherRuntimeException.class, () -> facade.setKey(new byte[5]));
        assertThrows(CipherRuntimeException.class, () -> facade.setModeName("XTS"));
        facade.setKey(KEY);
        facade.setModeName("CTS");
        // The facade's input is empty, and CTS needs more than one block.
        assertThrows(CipherRuntimeException.class, facade::finish);
        // The log holds a single error event, from finish; the rejected key and mode name added
        // none.
        assertEquals("error 0;", events.log.toString());
    }

    /**
     * Splits an 8-byte DES key into two ints read little-endian, the form that encryptBlock and
     * decryptBlock take.
     */
    static int[] words(byte[] key) {
        int[] w = new int[2];
        ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(w);
        return w;
    }

    @Test
    void tripleDesBlockMatchesJdk() throws Exception {
        // Three different 8-byte keys, so the check covers all three stages of the block
        // transform.
        byte[] keys = HEX.parseHex("0123456789abcdef23456789abcdef01456789abcdef0123");
        byte[] block = HEX.parseHex("5468652071756663");
        Cipher ede = Cipher.getInstance("DESede/ECB/NoPadding");
        ede.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, "DESede"));
        byte[] expected = ede.doFinal(block);
        int[] k1 = words(Arrays.copyOfRange(keys, 0, 8)), k2 = words(Arrays.copyOfRange(keys, 8, 16)), k3 = words(Arrays.copyOfRange(keys, 16, 24));
        byte[] data = block.clone();
        // encryptBlock works in place on data, and decryptBlock with the same keys must restore
        // the block.
        BlockCipherCodec.encryptBlock(data, k1, k2, k3);
        assertArrayEquals(expected, data);
        BlockCipherCodec.decryptBlock(data, k1, k2, k3);
        assertArrayEquals(block, data);
    }

    @Test
    void xteaKnownAnswer() throws Exception {
        CipherBlockProcessor xtea = new CipherBlockProcessor(new byte[16], new byte[8], 8, 8, 32, 2);
        // Mode 3 runs the forward transform in place on buffer; mode 1 then brings back the block
        // it started with.
        xtea.mode = 3;
        xtea.process();
        assertEquals("dee9d4d8f7131ed9", HEX.formatHex(xtea.buffer));
        xtea.mode = 1;
        xtea.process();
        assertArrayEquals(new byte[8], xtea.buffer);
    }

    @Test
    void rc4KeystreamXor() throws Exception {
        byte[] data = "Attack at dawn".getBytes(StandardCharsets.US_ASCII);
        byte[] head = Arrays.copyOfRange(data, 0, 5), rest = Arrays.copyOfRange(data, 5, data.length);
        KeyStream stream = new KeyStream("Secret".getBytes(StandardCharsets.US_ASCII));
        // The text is split into two pieces with an empty call between them; the fixed result
        // needs the stream to keep its position across calls and the empty call to take none of
        // it.
        XorCipherHelper.applyXor(head, stream);
        XorCipherHelper.applyXor(new byte[0], stream);
        XorCipherHelper.applyXor(rest, stream);
        assertEquals("45a01f645fc35b383552544b9bf5", HEX.formatHex(head) + HEX.formatHex(rest));
    }

    @Test
    void tripleDesEncryptorDecrypts() throws Exception {
        // The key the encryptor must decrypt with is built here as the first 24 bytes of a SHA-256
        // digest, with a zero IV and PKCS5 padding.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(new byte[0]), 24);
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        String text = Base64.getEncoder().encodeToString(c.doFinal("stored secret".getBytes(StandardCharsets.UTF_8)));
        Events events = new Events();
        TripleDesEncryptor encryptor = new TripleDesEncryptor(events);
        assertEquals("stored secret", encryptor.decrypt(text));
        assertThrows(EncryptionException.class, () -> encryptor.decrypt("not base64!"));
        // A wrong key leaves bytes that are not PKCS5 padding.
        assertThrows(EncryptionException.class, () -> encryptor.decrypt(Base64.getEncoder().encodeToString(new byte[8])));
        // A successful decrypt reports OutputText, and each failure reports Error.
        assertEquals("OutputText;Error;Error;", events.log.toString());
    }

    @Test
    void mgf1MatchesDigests() throws Exception {
        byte[] seed = "seed".getBytes(StandardCharsets.US_ASCII);
        Mgf1Deriver deriver = new Mgf1Deriver();
        assertArrayEquals(mgf1("SHA-1", seed, 45), deriver.deriveBytes(seed, 45));
        deriver.setHashAlgorithm("SHA-256");
        assertArrayEquals(mgf1("SHA-256", seed, 64), deriver.deriveBytes(seed, 64));
        // A null seed throws NullArgumentException, a negative length IndexOutOfBoundsException;
        // an unknown hash name fails only when bytes are derived.
        assertThrows(NullArgumentException.class, () -> deriver.deriveBytes(null, 4));
        assertThrows(IndexOutOfBoundsException.class, () -> deriver.deriveBytes(seed, -1));
        deriver.setHashAlgorithm("NOHASH");
        assertThrows(CryptoException.class, () -> deriver.deriveBytes(seed, 4));
    }

    /**
     * Reference MGF1: digest the seed plus a big-endian four-byte counter from 0, then append the
     * blocks and cut them to length. For 45 bytes with SHA-1 that is three 20-byte blocks, 60
     * bytes, cut to 45; the buffer has room for one extra digest so the last put fits.
     */
    static byte[] mgf1(String hash, byte[] seed, int length) throws Exception {
        MessageDigest md = MessageDigest.getInstance(hash);
        ByteBuffer out = ByteBuffer.allocate(length + md.getDigestLength());
        for (int counter = 0; out.position() < length; counter++) {
            md.update(seed);
            out.put(md.digest(ByteBuffer.allocate(4).putInt(counter).array()));
        }
        return Arrays.copyOf(out.array(), length);
    }

    @Test
    void dsaKeysFromParameters() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(2048);
        var pair = generator.generateKeyPair();
        DSAPrivateKey priv = (DSAPrivateKey) pair.getPrivate();
        DsaKeyData data = new DsaKeyData();
        data.prime = priv.getParams().getP();
        data.subprime = priv.getParams().getQ();
        data.generator = priv.getParams().getG();
        data.privateKey = priv.getX();
        // buildKeys derives the public value from p, q, g and x; it must equal the JDK's public y,
        // and the private key must equal the JDK's own.
        data.buildKeys(null);
        assertEquals(((DSAPublicKey) pair.getPublic()).getY(), ((DSAPublicKey) data.publicKeyObject).getY());
        assertEquals(priv, data.privateKeyObject);
        assertEquals(2048, data.getKeySize());

        DsaKeyData missing = new DsaKeyData();
        missing.prime = BigInteger.TEN;
        // With only the prime set, buildKeys fails with code 280.
        assertEquals(280, assertThrows(KeyDataException.class, () -> missing.buildKeys(null)).code);
    }

    @Test
    void rsaProviderRoutesOptions() throws Exception {
        CryptoApiRsaProvider provider = new CryptoApiRsaProvider(null, null);
        // Before the provider is set up, switching the API reaches both.
        provider.configure(new SecurityOptions("UseCryptoAPI=false"));
        assertEquals("false", provider.settings.get("UseCryptoAPI"));
        assertEquals("false", provider.cryptoApi.settings.get("UseCryptoAPI"));
        // One options string can carry several lines; a line with a name and no value reads the
        // current value back.
        provider.configure(new SecurityOptions("UseOAEP=true\nTimeout=5"));
        provider.configure(new SecurityOptions("Retries=2"));
        // Timeout is not held in the provider's own settings, yet the next call still reads it
        // back, so it is kept elsewhere.
        assertNull(provider.settings.get("Timeout"));
        // Values read for several names come back joined by newlines, in the order asked.
        assertEquals("true\n5", provider.configure(new SecurityOptions("UseOAEP\nTimeout")));
        assertEquals("2", provider.configure(new SecurityOptions("Retries")));
    }
}
