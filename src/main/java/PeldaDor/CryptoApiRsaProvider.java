package PeldaDor;

public class CryptoApiRsaProvider extends SecurityProvider
{
    /**
     * Created in the constructor, so setProvider can be called any time after construction.
     */
    CryptoApiHandler cryptoApi;

    public void setProvider(String aProvider) {
        cryptoApi.setProvider(aProvider);
    }

    public CryptoApiRsaProvider(Object aIRS, Object aHH)
    {
        super(aIRS, aHH);

        cryptoApi = new CryptoApiHandler(aIRS, aHH);
    }

    /**
     * An uninitialized option set with either API switch goes to cryptoApi and then to the base
     * class, and the base result is returned. Otherwise any listed option is handled only by
     * cryptoApi, and everything else only by the base class.
     */
    @Override
    protected String configure(SecurityOptions aSE) throws ComponentException
    {
        if((!aSE.isInitialized()) &&
                (aSE.hasOption("UseCryptoAPI") || aSE.hasOption("UseInternalSecurityAPI")))
        {
            cryptoApi.applyOptions(aSE);
            return super.configure(aSE);
        }

        if(aSE.hasOption("UseCryptoAPI") || aSE.hasOption("UseInternalSecurityAPI") ||
                aSE.hasOption("UsePSS") || aSE.hasOption("UseOAEP") ||
                aSE.hasOption("RequirePSS") || aSE.hasOption("RequireOAEP") ||
                aSE.hasOption("OAEPRSAHashAlgorithm") || aSE.hasOption("OAEPMGF1HashAlgorithm") ||
                aSE.hasOption("OAEPParams") || aSE.hasOption("NormalizeMIC"))
            return cryptoApi.applyOptions(aSE);

        return super.configure(aSE);
    }


}
