package PeldaDor;

/**
 * Facade over the cipher core object.
 */
public class BlockCipherFacade implements CipherListener {

    /**
     * The wrapped cipher object.
     */
    private CipherCore cipher = null;

    /**
     * Listener that receives forwarded events.
     */
    private CipherListener listener = null;

    /**
     * Constructor.
     */
    public BlockCipherFacade() {
        this(null);
    }

    /**
     * Constructor.
     *
     * @param listener Listener for events
     */
    public BlockCipherFacade(CipherListener listener) {
        this(listener, null);
    }

    /**
     * Facade constructor
     *
     * @param listener Listener for events
     * @param eventSource Event source
     */
    public BlockCipherFacade(CipherListener listener, Object eventSource) {
        // Set the listener
        this.listener = listener;

        // Defaults are applied while initializing is true and are cleared afterward.
        try {
            // Initialize the cipher
            cipher = new CipherCore(
                this,
                (eventSource == null ? this : eventSource));

            // Mark the core as initializing while defaults are applied
            cipher.initializing = true;

            cipher.setDecrypting(false);

            // Mode 0 and padding 0 are the values that setModeName and setPaddingName map from CBC
            // and PKCS7.
            cipher.setMode(0);
            // Reset Object state
            cipher.setInputText("");
            // Empty arrays, not null, give the core a zero-length IV, key and AAD.
            cipher.setIv(new byte[0]);
            cipher.setKey(new byte[0]);

            // AAD
            cipher.setAad(new byte[0]);

            cipher.setOutputText("");
            cipher.setEncodingName("");
            cipher.setEncodeOutput(false);

            cipher.setPadding(0);
            cipher.setDecodeInput(false);
        } catch (CipherException ex) {
            // A CipherException from any default is ignored, and the defaults after it are not
            // applied.
            ;
        }
        // Reset state variable
        cipher.initializing = false;
    }

    /**
     * Block mode instance property.
     *
     * @param mode The desired (new) value.
     */
    public void setMode(int mode) {
        try {
            cipher.setMode(mode);
        } catch (CipherException ex) {
            // The checked CipherException is rethrown unchecked; every setter here follows this
            // pattern.
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Set block mode by name.
     *
     * @param modeName Mode value by name.
     */
    public void setModeName(String modeName) {
        try {
            // Matching ignores case. A null name or an unknown name throws. Mode 6 has no name
            // here, and 8CFB maps to 7.
            if (modeName == null) {
                throw new CipherException(
                    "The Enum string value can't be null.");
            } else if (modeName.equalsIgnoreCase("CBC")) {
                setMode(
                    0);
            } else if (modeName.equalsIgnoreCase("ECB")) {
                setMode(
                    1);
            } else if (modeName.equalsIgnoreCase("OFB")) {
                setMode(
                    2);
            } else if (modeName.equalsIgnoreCase("CFB")) {
                setMode(
                    3);
            } else if (modeName.equalsIgnoreCase("CTS")) {
                setMode(
                    4);
            } else if (modeName.equalsIgnoreCase("8OFB")) {
                setMode(
                    5);
            } else if (modeName.equalsIgnoreCase("8CFB")) {
                setMode(
                    7);
            } else {
                throw new CipherException(
                    "The Enum string value '" + modeName + "' is invalid.");
            }
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Initialization vector associated with this block.
     *
     * @param iv The desired (new) value; a copy is stored.
     */
    public void setIv(
             byte[] iv) {
        try {
            // The array is cloned so that later changes to the caller's array do not reach the
            // core; null is passed through as null.
            cipher.setIv(iv == null ? null : iv.clone());
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Initialization vector taken from a range of the given array.
     *
     * @param iv Source array
     * @param index Start of the range
     * @param length Length of the range
     */
    public void setIv(
             byte[] iv, int index, int length) {
        try {
            cipher.setIv(
                ByteArrays.copyRange(iv, index, length));
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Key associated with this session.
     *
     * @param key The desired (new) value; a copy is stored.
     */
    public void setKey(
             byte[] key) {
        try {
            cipher.setKey(
                key == null ? null : key.clone());
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Additional authenticated data.
     *
     * @param aad The desired (new) value; a copy is stored.
     */
    public void setAad(byte[] aad) {
        try {
            cipher.setAad(aad == null ? null : aad.clone());
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Returns the IV after decryption or encryption;
     *
     * @return Returns the IV value after finishing an operation
     */
    public byte[] getIv() {
        return cipher.getIv();
    }

    /**
     * Set padding mode based on int32 input.
     *
     * @param paddingValue Padding value
     */
    public void setPadding(int paddingValue) {
        try {
            cipher.setPadding(paddingValue);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Set padding mode by name
     *
     * @param paddingName Padding value by name
     */
    public void setPaddingName(String paddingName) {
        // Names map to 0 to 4 in the order PKCS7, ZEROS, NONE, ANSIX923, ISO10126. A null or
        // unknown name throws.
        try {
            if (paddingName == null) {
                throw new CipherException(
                    "The Enum string value can't be null.");
            } else if (paddingName.equalsIgnoreCase("PKCS7")) {
                setPadding(
                    0);
            } else if (paddingName.equalsIgnoreCase("ZEROS")) {
                setPadding(
                    1);
            } else if (paddingName.equalsIgnoreCase("NONE")) {
                setPadding(
                    2);
            } else if (paddingName.equalsIgnoreCase("ANSIX923")) {
                setPadding(
                    3);
            } else if (paddingName.equalsIgnoreCase("ISO10126")) {
                setPadding(
                    4);
            } else {
                throw new CipherException(
                    "The Enum string value '" + paddingName + "' is invalid.");
            }
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Returns the data converted to a string object.
     *
     * @param encodingName Name of the encoding to use for conversion
     * @return The string representation of the data.
     */
    public String getString(String encodingName) {
        try {
            return cipher.getOutputString(encodingName);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Reset the cipher object.
     */
    public void reset() {
        try {
            cipher.reset();
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Finishes the cipher object.
     */
    public void finish() {
        try {
            cipher.finish();
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    @Override
    public void onError(int errorCode, String sourceName) {
        // Without a listener, the event is dropped.
        if (listener != null) {
            listener.onError(errorCode, sourceName);
        }
    }

    @Override
    public void onProgress(long objectCount, int index) {
        if (listener != null) {
            listener.onProgress(objectCount, index);
        }
    }

}
