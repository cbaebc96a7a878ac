/*
 * Block processor that expands its key once in the constructor, then encrypts or decrypts the
 * inherited buffer for the given round count.
 */
package PeldaDor;

class CipherBlockProcessor extends BlockProcessorBase {

	private int[] workingKey = new int[4];

	private int rounds = 32;

	CipherBlockProcessor(byte[] key, byte[] tweak, int longIndex,
			int bitIndex, int roundCount, int bitsPerKeyword) {
		super(tweak, 8, 8, longIndex, bitIndex,
				bitsPerKeyword);
		KeyScheduler.expandKey(key, workingKey);
		rounds = roundCount;
		keySet = true;
		ivSet = true;
	}

	@Override
	protected void process() throws Exception {
		// Modes 3 and 4 encrypt, and every other mode decrypts.
		if (mode != 4 && mode != 3)
			KeyScheduler.decrypt(buffer, workingKey, rounds);
		else
			KeyScheduler.encrypt(buffer, workingKey, rounds);
	}

}
