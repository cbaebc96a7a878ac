package PeldaDor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES engine behind BlockCipherFacade. finish encrypts the input text through CipherModeBase in
 * the chosen mode and padding; each block goes through the JDK's AES. Mode and padding come in
 * the facade's numbering (mode 0 CBC to 7 8-bit CFB; padding 0 PKCS7, 1 zeros, 2 none,
 * 3 ANSI X9.23, 4 ISO 10126). The listener hears of a finished run through onProgress (bytes
 * read, 100 percent) and of a failed one through onError (code, message).
 */
class CipherCore {

    /** Set by the facade while it applies its defaults; the key length is not checked then. */
    boolean initializing;

    /** The engine's padding number for each of the facade's. */
    private static final int[] PADDINGS = {2, 3, 1, 4, 5};

    private int mode;
    private int padding;
    private String inputText = "";
    private byte[] iv = new byte[0];
    private byte[] key = new byte[0];
    private byte[] output = new byte[0];
    /** The CTR keystream block and how many of its bytes are used, for the next run to go on with. */
    private final byte[] keystream = new byte[16];
    private int offset;
    private String encodingName = "";
    private boolean encodeOutput;
    private boolean decodeInput;

    private final CipherListener listener;

    CipherCore(CipherListener listener, Object eventSource) {
        this.listener = listener;
    }

    void setDecrypting(boolean decrypting) throws CipherException {
        if (decrypting) {
            throw new CipherException("Only encryption is available.");
        }
    }

    void setMode(int mode) throws CipherException {
        this.mode = mode;
    }

    void setInputText(String text) throws CipherException {
        inputText = text;
    }

    void setIv(byte[] iv) throws CipherException {
        this.iv = iv;
        offset = 0;
    }

    void setKey(byte[] key) throws CipherException {
        if (!initializing && key != null && key.length != 16 && key.length != 24 && key.length != 32) {
            throw new CipherException("Invalid key length: an AES key has 16, 24 or 32 bytes.");
        }
        this.key = key;
    }

    /** Additional data of authenticated modes, which this engine does not have: not used. */
    void setAad(byte[] aad) throws CipherException {
    }

    void setOutputText(String text) throws CipherException {
        output = text.getBytes(StandardCharsets.UTF_8);
    }

    /** Charset of the input text; empty means UTF-8. */
    void setEncodingName(String name) throws CipherException {
        encodingName = name;
    }

    /** When set, getOutputString gives the output in Base64. */
    void setEncodeOutput(boolean encode) throws CipherException {
        encodeOutput = encode;
    }

    void setPadding(int padding) throws CipherException {
        this.padding = padding;
    }

    /** When set, the input text is Base64 and is decoded first. */
    void setDecodeInput(boolean decode) throws CipherException {
        decodeInput = decode;
    }

    /** The IV, which after finish is the chaining value to continue with. */
    byte[] getIv() {
        return iv;
    }

    String getOutputString(String charsetName) throws CipherException {
        try {
            return encodeOutput ? Base64.getEncoder().encodeToString(output) : new String(output, charsetName);
        } catch (Exception e) {
            throw new CipherException(e.toString());
        }
    }

    void reset() throws CipherException {
        inputText = "";
        output = new byte[0];
    }

    void finish() throws CipherException {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            CipherModeBase engine = new CipherModeBase(iv, 16, 16, 16, 16, PADDINGS[padding]) {
                @Override
                protected void processBlock() throws Exception {
                    aes.doFinal(workBlock, 0, workBlock.length, workBlock, 0);
                }
            };
            engine.cipherMode = mode + 1;
            engine.workBlock = keystream;
            engine.offset = offset;
            byte[] input = decodeInput ? Base64.getDecoder().decode(inputText)
                    : inputText.getBytes(encodingName.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encodingName));
            output = engine.doFinal(input, 0, input.length);
            iv = engine.chainBlock;
            offset = engine.offset;
            if (listener != null) {
                listener.onProgress(input.length, 100);
            }
        } catch (Exception e) {
            CipherException error = e instanceof CipherException ? (CipherException) e : new CipherException(e.toString());
            if (listener != null) {
                listener.onError(error.code, error.getMessage());
            }
            throw error;
        }
    }
}
