package PeldaDor;

public class BlockCipherCodec extends CipherBase {

	/**
	 * Transforms the first 8 bytes of input_ in place: encrypt with k1, decrypt with k2, then
	 * encrypt with k3.
	 */
	static void encryptBlock(byte[] input_, int[] k1, int[] k2, int[] k3) {
		int d = 0;

		int[] words = new int[2];
		for (int i = 0; i < 2; i++) {
			// Little-endian: bytes 01 02 03 04 give 0x04030201; the masks drop the sign bits a
			// negative byte brings.
			words[i] = input_[d++] & 0xff | (input_[d++] << 8) & 0xff00
					| (input_[d++] << 16) & 0xff0000
					| (input_[d++] << 24) & 0xff000000;
		}
		final int[] block = words;
		WordOps.encrypt(block, k1);
		WordOps.decrypt(block, k2);
		WordOps.encrypt(block, k3);

		d = 0;

		for (int i = 0; i < 2; i++) {
			input_[d++] = (byte) block[i];
			input_[d++] = (byte) (block[i] >>> 8);
			input_[d++] = (byte) (block[i] >>> 16);
			input_[d++] = (byte) (block[i] >>> 24);
		}
	}

	static void decryptBlock(byte[] input_, int[] k1, int[] k2, int[] k3) {
		int d = 0;

		int[] words = new int[2];
		for (int i = 0; i < 2; i++) {
			words[i] = input_[d++] & 0xff | (input_[d++] << 8) & 0xff00
					| (input_[d++] << 16) & 0xff0000
					| (input_[d++] << 24) & 0xff000000;
		}

		final int[] block = words;
		// Applies the steps of encryptBlock in reverse order and direction.
		WordOps.decrypt(block, k3);
		WordOps.encrypt(block, k2);
		WordOps.decrypt(block, k1);

		d = 0;

		for (int i = 0; i < 2; i++) {
			input_[d++] = (byte) words[i];
			input_[d++] = (byte) (words[i] >>> 8);
			input_[d++] = (byte) (words[i] >>> 16);
			input_[d++] = (byte) (words[i] >>> 24);
		}
	}

}
