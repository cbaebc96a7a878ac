/*
 * Runs an 8-byte block in place through three keyed passes from WordOps. Both methods pack the
 * block into two little-endian 32-bit words, apply the passes and unpack the result into the same
 * bytes. decryptBlock undoes encryptBlock by running the inverse passes in reverse key order, k3
 * first.
 */
package PeldaDor;

public class BlockCipherCodec extends CipherBase {

	/**
	 * Transforms the first 8 bytes of block in place: encrypt with k1, decrypt with k2, then
	 * encrypt with k3.
	 */
	static void encryptBlock(byte[] block, int[] k1, int[] k2, int[] k3) {
		int d = 0;

		int[] words = new int[2];
		for (int i = 0; i < 2; i++) {
			// Each shifted byte is masked because Java bytes are signed and would otherwise spread
			// sign bits; for example, bytes 01 02 03 04 become 0x04030201.
			words[i] = block[d++] & 0xff | (block[d++] << 8) & 0xff00
					| (block[d++] << 16) & 0xff0000
					| (block[d++] << 24) & 0xff000000;
		}
		WordOps.encrypt(words, k1);
		WordOps.decrypt(words, k2);
		WordOps.encrypt(words, k3);

		d = 0;

		for (int i = 0; i < 2; i++) {
			block[d++] = (byte) words[i];
			block[d++] = (byte) (words[i] >>> 8);
			block[d++] = (byte) (words[i] >>> 16);
			block[d++] = (byte) (words[i] >>> 24);
		}
	}

	static void decryptBlock(byte[] block, int[] k1, int[] k2, int[] k3) {
		int d = 0;

		int[] words = new int[2];
		for (int i = 0; i < 2; i++) {
			words[i] = block[d++] & 0xff | (block[d++] << 8) & 0xff00
					| (block[d++] << 16) & 0xff0000
					| (block[d++] << 24) & 0xff000000;
		}

		WordOps.decrypt(words, k3);
		WordOps.encrypt(words, k2);
		WordOps.decrypt(words, k1);

		d = 0;

		for (int i = 0; i < 2; i++) {
			block[d++] = (byte) words[i];
			block[d++] = (byte) (words[i] >>> 8);
			block[d++] = (byte) (words[i] >>> 16);
			block[d++] = (byte) (words[i] >>> 24);
		}
	}

}
