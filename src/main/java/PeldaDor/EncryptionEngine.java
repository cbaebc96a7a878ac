package PeldaDor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based text decryption with the JDK's ciphers. The key is the hash of the key password,
 * cut to the cipher's key size; an IV given as text is cut or filled with zeros to the block size.
 * The encrypted text is Base64, or hex when useHex is set. Cipher mode 0 is CBC, 1 ECB.
 */
class EncryptionEngine {

    /** Set by the owner while it applies its defaults. */
    boolean configuring;

    private boolean useHex;
    private String algorithm = "3DES";
    private String hashAlgorithm = "sha256";
    private String keyPassword = "";
    private int cipherMode;
    private String initVector = "";

    EncryptionEngine(EventHandler handler, Object owner) {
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

    String decryptText(String text) throws TableMeta {
        try {
            // "3DES" is the JDK's DESede, with a 24-byte key and 8-byte blocks.
            boolean des3 = algorithm.equalsIgnoreCase("3DES");
            String name = des3 ? "DESede" : algorithm;
            Cipher cipher = Cipher.getInstance(name + (cipherMode == 1 ? "/ECB" : "/CBC") + "/PKCS5Padding");
            byte[] hash = MessageDigest.getInstance(hashAlgorithm).digest(keyPassword.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(hash, des3 ? 24 : hash.length), name);
            if (cipherMode == 1) {
                cipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                byte[] iv = Arrays.copyOf(initVector.getBytes(StandardCharsets.UTF_8), cipher.getBlockSize());
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            }
            byte[] data = useHex ? HexFormat.of().parseHex(text) : Base64.getDecoder().decode(text);
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new TableMeta(1, "Could not decrypt the text: " + e);
        }
    }
}
