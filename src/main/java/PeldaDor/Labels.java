package PeldaDor;

import java.nio.charset.StandardCharsets;

/**
 * Fixed byte strings of the TLS handshake: Finished labels (TLS 1.0-1.2), SSL 3.0 sender codes,
 * and the TLS 1.3 CertificateVerify contexts.
 */
final class Labels {

    static final byte[] CLIENT_FINISHED = "client finished".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SERVER_FINISHED = "server finished".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SSL3_CLIENT_SENDER = {0x43, 0x4C, 0x4E, 0x54};
    static final byte[] SSL3_SERVER_SENDER = {0x53, 0x52, 0x56, 0x52};
    static final byte[] CLIENT_VERIFY_CONTEXT = "TLS 1.3, client CertificateVerify".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SERVER_VERIFY_CONTEXT = "TLS 1.3, server CertificateVerify".getBytes(StandardCharsets.US_ASCII);

    /** a followed by b. */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
