package PeldaDor;

/**
 * Events of the cipher engine, passed on by BlockCipherFacade to the application's listener.
 */
public interface CipherListener {

    void onError(int errorCode, String sourceName);

    void onProgress(long objectCount, int index);
}
