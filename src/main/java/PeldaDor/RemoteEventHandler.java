package PeldaDor;

/**
 * Declares ten void callbacks that extend no other interface, each delivering one shape of data
 * such as a named value, a record, raw bytes or a data block. Implementers act only through side
 * effects.
 */
public interface RemoteEventHandler {
    void onNamedValue(String name, int value, String label);

    void onRecord(String name, String text, boolean flag, long number, String label);

    void onNumber(int number);

    void onNumberMessage(int number, String message);

    void onBytes(String name, byte[] data);

    void onNumberLabel(int number, String label);

    void onPacket(byte[] data, String first, String second, String third, boolean[] flags);

    void onText(String text);

    void onIndexCode(int index);

    void onBlockData(int index, long length, int type, byte[] data);
}
