/*
 * Static helpers that convert between strings and bytes, slice strings and buffers, parse hex and
 * write a long as fixed-width big- or little-endian bytes. The Latin-1 conversions fall back to
 * the platform default charset when ISO-8859-1 is unavailable, and the certificate markers are
 * built through them when the class loads. toBytes allocates the array and delegates to
 * writeBigEndian.
 */
package PeldaDor;

import java.io.UnsupportedEncodingException;

public class ByteStringUtils extends ByteStringBase {
    
    /**
     * PEM certificate boundary line, encoded as Latin-1 bytes.
     */
    static final byte[] beginMarker = latin1Bytes("-----BEGIN CERTIFICATE-----");
    
    static final byte[] endMarker = latin1Bytes("-----END CERTIFICATE-----");
    
    static final String[] charsets = {"ISO-2022-JP",
                                "UTF-8",
                                "SHIFT_JIS",
                                "EUC-JP"};
    
    /**
     * Decodes with the platform default charset, so the result can differ between platforms.
     */
    static String newString(byte[] bytes, int position, int length) {
        return new String(bytes, position, length);
    }
        
    static String bytesToLatin1String(byte[] bytes) {
        try {
            return new String(bytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }
    
    /**
     * Also uses the platform default charset, unlike latin1Bytes.
     */
    static byte[] stringToBytes(String nativeString) {
        return nativeString.getBytes();
    }
    
    static byte[] latin1Bytes(String string) {
        try {
            return string.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return string.getBytes();
        }
    }
    
    /**
     * For example, "ff" gives 255; non-hex text, or a value above Long.MAX_VALUE such as sixteen f
     * digits, throws NumberFormatException.
     */
    static long parseHex(String token) {
        return Long.parseLong(token, 16);
    }
    
    public static char charAt(StringBuffer buffer, int pos) {
        return buffer.charAt(pos);
    }
    
    public static String substring(StringBuffer buffer, int begin, int end) {
        return buffer.substring(begin, end);
    }
    
    public static String substringFrom(StringBuffer buffer, int begin) {
        return buffer.substring(begin);
    }

    public static String substringFrom(String text, int start) {
        return text.substring(start);
    }
    
    public static String substring(String text, int start, int end) {
        return text.substring(start, end);
    }
    
    public static boolean equalsIgnoreCase(String left, String right) {
        return left.equalsIgnoreCase(right);
    }
    
    public static byte[] toBytes(long val, int size) {
        byte[] bytes = new byte[size];
        writeBigEndian(val, bytes, 0, size);
        return bytes;
    }
    
    /**
     * Fills from the last index back, taking the low byte each time, so the most significant byte
     * ends up at pos. For example, 0x1234 with len 3 gives 00 12 34. Bits beyond len bytes are
     * dropped, and because >>= is arithmetic, a negative value pads with 0xff.
     */
    public static void writeBigEndian(long value, byte[] bytes, int pos,
            int len) {
        for (int i = pos + len - 1; i >= pos; i--) {
            bytes[i] = (byte)(value & 0xff);
            value >>= 8;
        }        
    }
    
    /**
     * Lowest byte goes first: 0x1234 with len 3 gives 34 12 00.
     */
    public static void writeLittleEndian(long value, byte[] bytes, int pos,
            int len) {
        for (int i = pos, n = pos + len; i < n; i++) {
            bytes[i] = (byte)(value & 0xff);
            value >>= 8;
        }        
    }
}
