/*
 * Implements the MGF1 mask generation function. The output is the hashes of the seed followed by a
 * 4-byte big-endian counter, concatenated and cut to the requested length. The hash defaults to
 * SHA1 and can be changed, but not to null.
 */
package PeldaDor;

public class Mgf1Deriver extends DeriveBytesBase
{
    private String hashAlgorithm = "SHA1";

    public void setHashAlgorithm(String value) throws Exception
    {
        if(value == null)
            throw new NullArgumentException("value");
        hashAlgorithm = value;
    }

    public byte[] deriveBytes(byte []rgbSeed, int cbReturn) throws CryptoException
    {
        if(rgbSeed == null)
            throw new NullArgumentException("rgbSeed");
        if(cbReturn < 0)
            throw new IndexOutOfBoundsException("Argument cannot be negative (cbReturn).");

        byte [] rgbOutput = new byte[cbReturn];
        HashAlgorithm hash = HashFactory.create(hashAlgorithm);
        byte [] counter = new byte[4];
        // The hash size is reported in bits, so 160 bits for SHA1 gives 20 bytes per block.
        int hLen = HashFactory.getHashSize(hash) / 8;

        int j;
        int b = 0;
        // For cbReturn 50 with 20-byte blocks, counters 0, 1 and 2 fill 20, 20 and then the last
        // 10 bytes. A cbReturn of 0 returns an empty array.
        for(j = 0;j < cbReturn;j += hLen, b++)
        {
            counter[0] = (byte)(b >> 24);
            counter[1] = (byte)(b >> 16);
            counter[2] = (byte)(b >> 8);
            counter[3] = (byte)b;

            byte [] seedCopy = new byte[rgbSeed.length];
            hash.transformBlock(rgbSeed, 0, rgbSeed.length, seedCopy, 0);
            hash.transformFinalBlock(counter, 0, counter.length);

            byte []blockHash = HashFactory.getHash(hash);
            hash.initialize();
            if(hLen <= cbReturn - j)
                System.arraycopy(blockHash, 0, rgbOutput, j, hLen);
            else
                System.arraycopy(blockHash, 0, rgbOutput, j, cbReturn - j);

        }

        return rgbOutput;
    }
}
