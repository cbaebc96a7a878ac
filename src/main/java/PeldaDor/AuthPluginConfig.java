/*
 * Holds plugin settings on top of PluginSettings: length limits, buffer size, retry count, an SSL
 * flag, an empty-password flag, an optional AuthHandler and three byte buffers. The constructor
 * fills fixed defaults and then calls reset, which empties the buffers and turns SSL off.
 * readOption adds one option name, AllowEmptyPassword, and hands every other name to the parent.
 */
package PeldaDor;

public class AuthPluginConfig extends PluginSettings
{

    private ByteArrayBuffer inputBuffer = new ByteArrayBuffer();

    private ByteArrayBuffer outputBuffer = new ByteArrayBuffer();

    private ByteArrayBuffer tempBuffer = new ByteArrayBuffer();

    private int minLength, maxLength, bufferSize, retries;

    private boolean sslEnabled;

    protected AuthHandler handler = null;

    private boolean allowEmptyPassword;

    public AuthPluginConfig(Object auth, Object owner)
    {
        super(owner);
        // instanceof is false for null and for any other type, so handler then stays null.
        if (auth instanceof AuthHandler) {
            handler = (AuthHandler) auth;
        }

        minLength = 0;
        maxLength = 10000;
        bufferSize = 1024;
        retries = 1;
        allowEmptyPassword = false;

        // reset runs after the defaults, so a new instance starts with empty buffers and SSL off;
        // the length, size and retry values are not touched by it.
        reset();
    }

    public void setMinLength(int minLength)
    {
        this.minLength = minLength;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public void setInputBytes(byte[] bytes)
    {
        inputBuffer.set(bytes);
    }

    public void setOutputBytes(byte[] bytes)
    {
        outputBuffer.set(bytes);
    }

    public void setSslEnabled(boolean sslEnabled)
    {
        this.sslEnabled = sslEnabled;
    }

    /**
     * @return the allowEmptyPassword
     */
    public boolean isAllowEmptyPassword()
    {
        return allowEmptyPassword;
    }

    /**
     * @param allowEmptyPassword
     *            the allowEmptyPassword to set
     */
    public void setAllowEmptyPassword(boolean allowEmptyPassword)
    {
        this.allowEmptyPassword = allowEmptyPassword;
    }

    @Override
    protected String readOption(OptionSource source) throws ComponentException
    {
        if (source.isOption("AllowEmptyPassword"))
        {
            // A query reads the flag back as the text "true" or "false"; any other access stores
            // the source's boolean and answers with an empty string.
            if (source.isQuery())
            {
                return isAllowEmptyPassword() + "";
            }
            setAllowEmptyPassword(source.getBoolean());
            return "";
        }
        return super.readOption(source);
    }

    protected void reset() throws ComponentException
    {
        inputBuffer.clear();
        outputBuffer.clear();
        tempBuffer.clear();
        sslEnabled = false;
    }

}
