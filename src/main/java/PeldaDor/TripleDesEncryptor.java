/*
 * Wraps an encryption engine configured for 3DES with SHA-256 hashing and binary rather than hex
 * text. Decryption is exposed, and component failures are rethrown as an encryption exception.
 * Each event callback is forwarded unchanged to an optional listener and is ignored when none was
 * given.
 */
package PeldaDor;

public class TripleDesEncryptor implements EventHandler {

	private EncryptionEngine encryptor = null;
	private EventHandler listener = null;

	public TripleDesEncryptor() {
		this((EventHandler) null);
	}

	public TripleDesEncryptor(EventHandler listener) {
		this(listener, (Object) null);
	}

	public TripleDesEncryptor(EventHandler listener, Object owner) {
		this.listener = listener;
		try {
			// Without an explicit owner, the engine is owned by this wrapper.
			if (owner == null) {
				owner = this;
			}
			this.encryptor = new EncryptionEngine(this, owner);
			// The engine's configuring flag stays set while the settings below are applied.
			this.encryptor.configuring = true;
			this.encryptor.setUseHex(false);
			this.encryptor.setAlgorithm("3DES");
			this.encryptor.setHashAlgorithm("sha256");
			this.encryptor.setDigestAlgorithm("sha-256");
			this.encryptor.setKeyPassword("");
			this.encryptor.setCipherMode(0);
			this.encryptor.setInitVector("");
		} catch (ComponentException e) {
		}
		// Placed after the try block so the configuring flag is cleared whether or not a setter
		// failed.
		this.encryptor.configuring = false;
	}

	/**
	 * The checked ComponentException is rethrown as an EncryptionException, so callers need no
	 * throws clause.
	 */
	public String decrypt(String text) {
		try {
			return this.encryptor.decryptText(text);
		} catch (ComponentException e) {
			throw new EncryptionException(e);
		}
	}

	@Override
	public void onStringChanged(String name, String value) {
		if (this.listener != null) {
			this.listener.onStringChanged(name, value);
		}
	}

	@Override
	public void onTextEvent(String name, String address, String from,
			String subject) {
		if (this.listener != null) {
			this.listener.onTextEvent(name, address, from, subject);
		}
	}

	@Override
	public void onBinaryEvent(String name, String address, String from,
			byte[] messageImage) {
		if (this.listener != null) {
			this.listener.onBinaryEvent(name, address, from, messageImage);
		}
	}

	@Override
	public void onFlagArrayEvent(String sender, String[] recipients,
			String subject, boolean[] flags) {
		if (this.listener != null) {
			this.listener.onFlagArrayEvent(sender, recipients, subject, flags);
		}
	}
}
