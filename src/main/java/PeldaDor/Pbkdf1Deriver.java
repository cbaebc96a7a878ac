package PeldaDor;

public class Pbkdf1Deriver extends DeriveBytesBase
{
    private String hashAlgorithm = "SHA1";

    public void setHashAlgorithm(String value) throws Exception
    {
        if(value == null)
            throw new NullArgumentException("value");
        hashAlgorithm = value;
    }

    /**
     * Each block is hash(seed || b) with b as a four-byte big-endian counter from 0, cut to
     * cbReturn bytes. Example: a 20-byte hash and cbReturn 45 give three blocks copying 20, 20 and
     * 5 bytes.
     */
    public byte[] deriveBytes(byte []rgbSeed, int cbReturn) throws CryptoException
    {
        if(rgbSeed == null)
            throw new NullArgumentException("rgbSeed");
        // Zero is allowed and returns an empty array.
        if(cbReturn < 0)
            throw new IndexOutOfBoundsException("Argument cannot be negative (cbReturn).");

        byte [] rgbOutput = new byte[cbReturn];
        HashAlgorithm mac = HashFactory.create(hashAlgorithm);
        byte [] i = new byte[4];
        int hLen = HashFactory.getHashSize(mac) / 8;

        int j;
        int b = 0;
        for(j = 0;j < cbReturn;j += hLen, b++)
        {
            i[0] = (byte)(b >> 24);
            i[1] = (byte)(b >> 16);
            i[2] = (byte)(b >> 8);
            i[3] = (byte)b;

            byte [] U2 = new byte[rgbSeed.length];
            mac.transformBlock(rgbSeed, 0, rgbSeed.length, U2, 0);
            mac.transformFinalBlock(i, 0, i.length);

            byte []U1 = HashFactory.getHash(mac);
            // Reset so the next block starts from a fresh hash state.
            mac.initialize();
            if(hLen <= cbReturn - j)
                System.arraycopy(U1, 0, rgbOutput, j, hLen);
            else
                System.arraycopy(U1, 0, rgbOutput, j, cbReturn - j);

        }

        return rgbOutput;
    }
}
