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
		WordOps.encrypt(words, k1);
		WordOps.decrypt(words, k2);
		WordOps.encrypt(words, k3);

		d = 0;

		for (int i = 0; i < 2; i++) {
			input_[d++] = (byte) words[i];
			input_[d++] = (byte) (words[i] >>> 8);
			input_[d++] = (byte) (words[i] >>> 16);
			input_[d++] = (byte) (words[i] >>> 24);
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

		// Applies the steps of encryptBlock in reverse order and direction.
		WordOps.decrypt(words, k3);
		WordOps.encrypt(words, k2);
		WordOps.decrypt(words, k1);

		d = 0;

		for (int i = 0; i < 2; i++) {
			input_[d++] = (byte) words[i];
			input_[d++] = (byte) (words[i] >>> 8);
			input_[d++] = (byte) (words[i] >>> 16);
			input_[d++] = (byte) (words[i] >>> 24);
		}
	}

}
