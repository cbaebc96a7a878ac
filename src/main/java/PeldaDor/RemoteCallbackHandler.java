/*
 * Declares twelve void callbacks on top of the BaseWriter contract it extends, each taking one
 * fixed mix of codes, strings, flags, counts or raw bytes. Because none returns a value, an
 * implementer can act on them only through side effects or state it keeps.
 */
package PeldaDor;

public interface RemoteCallbackHandler extends BaseWriter {
    void onCodeMessage(int code, String message);

    void onNamedCount(String name, int count, String label);

    void onIndexedMessage(int index, String message);

    void onCode(int code);

    void onCodeDetail(int code, String detail);

    void onPairUpdate(String key, String value);

    void onTriple(int code, String first, String second);

    void onFlags(String name, boolean[] flags);

    void onSixFields(String first, String second, String third, String fourth, String fifth, boolean flag);

    void onIndex(int index);

    void onNamedIndex(String name, int index, String label);

    void onBlock(int index, long length, int type, byte[] data);
}
