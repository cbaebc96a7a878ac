/*
 * Routes RSA security options either to a CryptoApiHandler built from the same owner and handle,
 * or to the base provider. Before options are initialized, choosing either API applies them to the
 * handler and then also runs the base configuration.
 */
package PeldaDor;

public class CryptoApiRsaProvider extends SecurityProvider
{
    CryptoApiHandler cryptoApi;

    public void setProvider(String provider) {
        cryptoApi.setProvider(provider);
    }

    public CryptoApiRsaProvider(Object owner, Object handle)
    {
        super(owner, handle);

        cryptoApi = new CryptoApiHandler(owner, handle);
    }

    @Override
    protected String configure(SecurityOptions options) throws ComponentException
    {
        if((!options.isInitialized()) &&
                (options.hasOption("UseCryptoAPI") || options.hasOption("UseInternalSecurityAPI")))
        {
            cryptoApi.applyOptions(options);
            return super.configure(options);
        }

        // Once options are initialized, any of these API or padding options goes only to the
        // handler, and the handler's result is returned without the base configuration.
        if(options.hasOption("UseCryptoAPI") || options.hasOption("UseInternalSecurityAPI") ||
                options.hasOption("UsePSS") || options.hasOption("UseOAEP") ||
                options.hasOption("RequirePSS") || options.hasOption("RequireOAEP") ||
                options.hasOption("OAEPRSAHashAlgorithm") || options.hasOption("OAEPMGF1HashAlgorithm") ||
                options.hasOption("OAEPParams") || options.hasOption("NormalizeMIC"))
            return cryptoApi.applyOptions(options);

        return super.configure(options);
    }


}
