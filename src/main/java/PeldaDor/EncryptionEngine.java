package PeldaDor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Password-based 3DES text decryption through BlockCipherCodec. The key is the hash of the key
 * password, cut to 24 bytes (three DES keys); an IV given as text is cut or filled with zeros to
 * 8 bytes. The encrypted text is Base64, or hex when useHex is set, with PKCS5 padding. Cipher
 * mode 0 is CBC, 1 ECB. The handler hears the decrypted text, or the error, through
 * onStringChanged ("OutputText" or "Error").
 */
class EncryptionEngine {

    /** Set by the owner while it applies its defaults. */
    boolean configuring;

    private final EventHandler handler;
    private boolean useHex;
    private String algorithm = "3DES";
    private String hashAlgorithm = "sha256";
    private String keyPassword = "";
    private int cipherMode;
    private String initVector = "";

    EncryptionEngine(EventHandler handler, Object owner) {
        this.handler = handler;
    }
    void setUseHex(boolean useHex) {
        this.useHex = useHex;
    }

    void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /** Hash that turns the key password into the key. */
    void setHashAlgorithm(String name) {
        hashAlgorithm = name;
    }

    /** Digest of the signing operations, which this engine does not have: not used. */
    void setDigestAlgorithm(String name) {
    }

    void setKeyPassword(String password) {
        keyPassword = password;
    }

    void setCipherMode(int mode) {
        cipherMode = mode;
    }

    void setInitVector(String iv) {
        initVector = iv;
    }

    String decryptText(String text) throws ComponentException {
        String plain;
        try {
            if (!algorithm.equalsIgnoreCase("3DES")) {
                throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
            }
            byte[] hash = MessageDigest.getInstance(hashAlgorithm).digest(keyPassword.getBytes(StandardCharsets.UTF_8));
            int[][] keys = new int[3][2];
            ByteBuffer words = ByteBuffer.wrap(Arrays.copyOf(hash, 24)).order(ByteOrder.LITTLE_ENDIAN);
            for (int[] key : keys) {
                key[0] = words.getInt();
                key[1] = words.getInt();
            }
            byte[] data = useHex ? HexFormat.of().parseHex(text) : Base64.getDecoder().decode(text);
            if (data.length == 0 || data.length % 8 != 0) {
                throw new IllegalArgumentException("The data is not a whole number of 8-byte blocks.");
            }
            byte[] chain = Arrays.copyOf(initVector.getBytes(StandardCharsets.UTF_8), 8);
            for (int i = 0; i < data.length; i += 8) {
                byte[] block = Arrays.copyOfRange(data, i, i + 8);
                BlockCipherCodec.decryptBlock(block, keys[0], keys[1], keys[2]);
                for (int j = 0; j < 8; j++) {
                    byte cipherByte = data[i + j];
                    data[i + j] = (byte) (cipherMode == 1 ? block[j] : block[j] ^ chain[j]);
                    chain[j] = cipherByte;
                }
            }
            int pad = data[data.length - 1];
            for (int i = 1; i <= pad && pad <= 8; i++) {
                if (data[data.length - i] != pad) {
                    pad = 0;
                }
            }
            if (pad < 1 || pad > 8) {
                throw new IllegalArgumentException("The padding is not valid.");
            }
            plain = new String(data, 0, data.length - pad, StandardCharsets.UTF_8);
        } catch (Exception e) {
            ComponentException error = new ComponentException(1, "Could not decrypt the text: " + e);
            handler.onStringChanged("Error", error.getMessage());
            throw error;
        }
        handler.onStringChanged("OutputText", plain);
        return plain;
    }
}
