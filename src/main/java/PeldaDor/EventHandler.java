package PeldaDor;

/**
 * Events of the encryption engine, passed on by TripleDesEncryptor to the application's handler.
 */
public interface EventHandler {

    void onStringChanged(String name, String value);

    void onTextEvent(String name, String address, String from, String subject);

    void onBinaryEvent(String name, String address, String from, byte[] messageImage);

    void onFlagArrayEvent(String sender, String[] recipients, String subject, boolean[] flags);
}
