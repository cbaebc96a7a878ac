package PeldaDor;

/**
 * Keeps the RSA settings (the implementation to use, OAEP and PSS) and the name of the provider
 * that serves them.
 */
class CryptoApiHandler extends SecurityProvider {

    CryptoApiHandler(Object owner, Object handle) {
        super(owner, handle);
    }

    void setProvider(String provider) {
        settings.put("Provider", provider);
    }

    String applyOptions(SecurityOptions options) {
        return configure(options);
    }
}
