/*
 * Holds the negotiated state of one TLS connection: role, version, randoms, secrets, PRF choice,
 * read and write ciphers, and per-side key containers. Version checks compare protocolVersion with
 * wire codes and decide which Finished labels, PRF and signature schemes apply. Key and IV setters
 * route values into clientKeys or serverKeys by role. Record encryption and decryption use session
 * parameters when they are set, and otherwise use the read and write ciphers. updatePrfAlgorithm
 * has to run after protocolVersion is set, because computeFinishedHash and applyPrf read
 * prfAlgorithm.
 */
package PeldaDor;

public class TlsConnectionState {

	public boolean isClient;

	public boolean serverSide;

	public int[] cipherSuites;
	public short protocolVersion;

	public short compressionMethod;
	public byte[] masterSecret;

	public byte[] clientRandom;
	public byte[] serverRandom;

	public byte[] sessionId;
	public RecordCipher writeCipher;

	public RecordCipher readCipher;
	private SessionParameters sessionParams;
	/**
	 * Set only by setSessionParams or copyFrom; while it is true, record encryption and decryption
	 * bypass readCipher and writeCipher.
	 */
	private boolean hasSessionParams = false;
	/** 0 = MD5SHA1, 1 = SHA256, 2 = SHA384 */
	public int prfAlgorithm;
	public PeerCertificate peerCert;

	/** Контейнер клиентских шифрокеев. */
	public KeyMaterial clientKeys;
	/** Контейнер серверных шифрокеев. */
	public KeyMaterial serverKeys;

	public byte[] clientMacKey;
	public byte[] serverMacKey;
	public byte[] clientWriteKey;
	public byte[] serverWriteKey;
	public byte[] clientIv;
	public byte[] serverIv;
	public byte[] clientFinishedLabel;
	public byte[] serverFinishedLabel;
	public byte[] clientVerifyData;
	public byte[] serverVerifyData;
	public byte[] exporterSecret;
	public byte[] resumptionSecret;
	public int recordSizeLimit;
	public byte[] extendedMasterSecret;
	public int keyUpdateCount;
	public boolean encryptThenMac;
	public int cipherFlags;

	public byte[] pskIdentity;

	/**
	 * Process-wide parameters that getCachedSpec builds once and that every instance shares.
	 */
	static private SessionParameters cachedSpec;

	private static Object cacheLock = new Object();
	private static boolean cacheInitialized = false;

	public TlsConnectionState() {
		isClient = true;
		serverSide = false;
		cipherSuites = null;
		readCipher = null;
		prfAlgorithm = 0;
		clientKeys = new KeyMaterial();
		serverKeys = new KeyMaterial();
	}

	public boolean isSsl3() {
		return protocolVersion == 768;
	}

	public boolean isTls10OrLater() {
		return protocolVersion >= 769;
	}

	public boolean isTls11OrLater() {
		return protocolVersion >= 770
				|| (protocolVersion & 0xffff) == 65277;
	}

	public boolean isTls12() {
		return protocolVersion == 771;
	}

	public boolean isTls13Negotiated() {
		return isTls13Version(protocolVersion);
	}

	public CipherKeys getCipherKeys(boolean server) {
		return server ? serverKeys.keys : clientKeys.keys;
	}

	public boolean isServerEncrypted() {
		return serverKeys.isEncrypted();
	}

	public boolean isClientEncrypted() {
		return clientKeys.isEncrypted();
	}

	public void setSessionParams(SessionParameters sp) {
		sessionParams = sp;
		hasSessionParams = true;
	}

	public int getRecordSizeLimit() {
		// The limit is chosen in this order: a peer certificate's limit, then 512 when
		// usesExtendedRecordLimit holds, then the read cipher's size on a client or the write
		// cipher's size on a server. Any exception on that last step, including one from a missing
		// cipher, gives 0.
		if (peerCert != null) {
			return peerCert.getSizeLimit();
		} else if (usesExtendedRecordLimit()) {
			return 512;
		}
		try {
			return isClient ? readCipher.getSize() : writeCipher.getSize();
		} catch (Exception e) {
			return 0;
		}
	}

    public void encryptWithKeys(byte[] key, byte[] iv) throws TlsException {
        // On a client the key and IV go into serverKeys, and on a server into clientKeys;
        // decryptWithKeys uses the opposite mapping.
        if (isClient) {
            serverKeys.init(key, iv);
        } else {
            clientKeys.init(key, iv);
        }
    }

    public void decryptWithKeys(byte[] key, byte[] iv) throws TlsException {
        if (isClient) {
            clientKeys.init(key, iv);
        } else {
            serverKeys.init(key, iv);
        }
    }

    public void setWriteKeys(byte[] client_write_key,
            byte[] server_write_key) throws TlsException {
        // On a client, clientKeys takes the server write key and serverKeys the client write key;
        // a server stores each key under its own side. setWriteIvs uses the same mapping.
        if (isClient) {
            clientKeys.setKey(server_write_key);
            serverKeys.setKey(client_write_key);
        } else {
            clientKeys.setKey(client_write_key);
            serverKeys.setKey(server_write_key);
        }
    }

    public void setWriteIvs(byte[] client_write_iv, byte[] server_write_iv)
            throws TlsException {
        if (isClient) {
            clientKeys.setIv(server_write_iv);
            serverKeys.setIv(client_write_iv);
        } else {
            clientKeys.setIv(client_write_iv);
            serverKeys.setIv(server_write_iv);
        }
    }
	
	public static boolean isTls13Version(final int version) {
		return version == 772;
	}

	public void updatePrfAlgorithm() {
		// The choice comes from clientKeys' cipher keys for the current version, so
		// protocolVersion must already be set.
		prfAlgorithm = clientKeys.keys.prfAlgorithmFor(protocolVersion);
	}

    public byte[] computeFinishedHash(byte[] clientData) throws TlsException {
        // A prfAlgorithm outside 0 to 2 raises an alert exception instead of falling back to a
        // default.
        switch (prfAlgorithm) {
            case 0:
                return TlsCrypto.digest("MD5SHA1", clientData);
            case 1:
                return TlsCrypto.digest("SHA256", clientData);
            case 2:
                return TlsCrypto.digest("SHA384", clientData);
            default:
                throw new TlsAlertException(276, "Unsupported TLS version.");
        }
    }

	public byte[] computeVerifyData(byte[] handshakeHash, boolean local)
			throws TlsException {
		// Builds 64 bytes of 0x20, a context label, a zero byte and the digested handshake hash,
		// the TLS 1.3 CertificateVerify layout; local selects this side's label, and otherwise the
		// peer's label is used.
		byte[] hash = computeFinishedHash(handshakeHash);
		ByteBuilder result = new ByteBuilder();
		for (int i = 0; i < 64; i++) {
			result.append((byte) 0x20);
		}
		if (isClient) {
            if (local) {
                result.appendAll(Labels.CLIENT_VERIFY_CONTEXT);
            } else {
                result.appendAll(Labels.SERVER_VERIFY_CONTEXT);
            }
		} else {
			if (local) {
				result.appendAll(Labels.SERVER_VERIFY_CONTEXT);
			} else {
                result.appendAll(Labels.CLIENT_VERIFY_CONTEXT);
			}
		}
		result.append((byte) 0);
		result.appendAll(hash);
		return result.toByteArray();
	}

	/**
	 * Возвращает заголовок сообщения Finished, учитывая версию протокола и собеседника.
	 */
	public byte[] getFinishedLabel(boolean local)
    {
        // local selects this side's label, and otherwise the peer's; SSL 3.0 uses its own sender
        // labels in place of the Finished labels.
        if (local) {
            if (isSsl3()) {
                return isClient ? Labels.SSL3_CLIENT_SENDER : Labels.SSL3_SERVER_SENDER;
            } else {
                return isClient ? Labels.CLIENT_FINISHED : Labels.SERVER_FINISHED;
            }
		} else {
			if (isSsl3()) {
                return isClient ? Labels.SSL3_SERVER_SENDER : Labels.SSL3_CLIENT_SENDER;
            } else {
                return isClient ? Labels.SERVER_FINISHED : Labels.CLIENT_FINISHED;
            }
		}
	}

	public void copyFrom(TlsConnectionState state) {
		// Copies references rather than arrays, and copies only session-level fields. Role, key
		// containers, MAC keys, the peer certificate and the other derived secrets keep their
		// current values.
		serverRandom = state.serverRandom;
		compressionMethod = state.compressionMethod;
		serverSide = state.serverSide;
		cipherSuites = state.cipherSuites;
		clientRandom = state.clientRandom;
		sessionParams = state.sessionParams;
		hasSessionParams = state.hasSessionParams;
		writeCipher = state.writeCipher;
		readCipher = state.readCipher;
		protocolVersion = state.protocolVersion;
		sessionId = state.sessionId;
		masterSecret = state.masterSecret;
		prfAlgorithm = state.prfAlgorithm;
	}

	public boolean usesExtendedRecordLimit() {
		// True only when the client key container has a key limit and either no write cipher
		// exists yet or the write cipher's size exceeds 512.
		if (clientKeys.keys.hasKeyLimit()) {
            if (writeCipher != null) {
                return writeCipher.getSize() > 512;
            } else {
                return true;
            }
		} else {
			return false;
		}
	}

    public static SessionParameters getCachedSpec() throws TlsException {
        // The flag is tested again under the lock, so only the first caller to get there creates
        // the parameters.
        if (!cacheInitialized) {
            synchronized (cacheLock) {
                if (!cacheInitialized) {
                    cachedSpec = TlsCrypto.createParameters(512);
                    cacheInitialized = true;
                }
            }
        }
        return cachedSpec;
    }

    public byte[] decryptWithPsk(byte[] keyValue, byte[] pskIdentity,
            byte[] secretData, int masterSecretLength) throws Exception {
        byte[] secret = secretData;
        // An empty identity leaves the secret data unchanged; otherwise the identity is prepended.
        // The result is passed to applyPrf as the seed, with keyValue as the secret.
        if (pskIdentity.length > 0) {
            secret = Labels.concat(pskIdentity, secretData);
        }
        return applyPrf(keyValue, secret, masterSecretLength);
    }

	public byte[] applyPrf(byte[] secret, byte[] seed, int length) throws Exception {
		// SSL 3.0 overrides prfAlgorithm. Otherwise 1 and 2 select SHA-256 and SHA-384, and any
		// other value, not only 0, uses MD5/SHA-1.
		if (isSsl3()) {
			return PrfFunctions.ssl3Prf(secret, seed, length);
		} else {
			if (prfAlgorithm == 1) {
				return PrfFunctions.prfSha256(secret, seed, length);
			} else {
				if (prfAlgorithm == 2) {
					return PrfFunctions.prfSha384(secret, seed, length);
				} else {
					return PrfFunctions.prfMd5Sha1(secret, seed, length);
				}
			}
		}
	}

	public byte[] decryptRecord(byte[] data) throws Exception {
		if (hasSessionParams) {
			TlsCrypto crypto = new TlsCrypto();
			crypto.setParameters(sessionParams);
			return crypto.decrypt(data);
		} else {
			return RecordProtocol.decrypt(readCipher, data);
		}
	}

	public byte[] encryptRecord(byte[] data) throws Exception {
		if (hasSessionParams) {
			TlsCrypto crypto = new TlsCrypto();
			crypto.setParameters(sessionParams);
			return crypto.encrypt(data);
		} else {
			return RecordProtocol.encrypt(writeCipher, data);
		}
	}

	public boolean verifySignature(byte[] data, byte[] signature, String alg, boolean flag)
			throws Exception {
		// RecordProtocol.verify takes the signature ahead of the data.
		return RecordProtocol.verify(readCipher, signature, data, alg, flag, -1, true);
	}

	public byte[] sign(byte[] data, String alg, boolean flag)
			throws TlsException {
		return RecordProtocol.sign(writeCipher, data, alg, flag, true, 1);
	}

	public static byte[] stripLeadingZero(byte[] source) {
		// Drops at most one leading zero byte, so {0, 5} becomes {5} and {0, 0, 1} becomes {0, 1}.
		// An empty array fails on the index.
		if (source[0] == 0) {
			byte[] dest = new byte[source.length - 1];
			System.arraycopy(source, 1, dest, 0, dest.length);
			return dest;
		}
		return source;
	}

	public boolean isSignatureAlgorithmPair(int pair) {
		// Only the three listed codes qualify, and only after TLS 1.3 has been negotiated; every
		// other case returns false.
		if (isTls13Negotiated()
				&& (pair == 2052
						|| pair == 2053 || pair == 2054))
			return true;
		return false;
	}

}
