package PeldaDor;

/**
 * Provides base methods for processing data
 * associated with ciphers using block modes
 */
abstract class CipherModeBase extends BlockCipherEngine {

    /**
     * Creates a mode object.
     */
    protected CipherModeBase(byte[] iv,
            int inputBlockSize,
            int encryptionBlockSize,
            int outputBlockSize,
            int decryptionBlockSize,
            int padding){
        // All block geometry, the padding setting and the IV go to the base engine; the methods
        // below read cipherBlockSize, workBlock and chainBlock from it.
        super(iv, inputBlockSize, encryptionBlockSize, outputBlockSize,
                decryptionBlockSize, padding);
    }

    /**
     * Process the data block subject to a function chosen by the
     * derived class
     */
    protected abstract void processBlock() throws Exception;

    /**
     * Processes whole blocks independently of each other (ECB).
     *
     * @param inBytes    Input byte array
     * @param inOff      Starting index of block in input array
     * @param inLen      Length of block in input array
     * @param outBytes   Output byte array
     * @param outOff     Starting index of block in output array
     */
    @Override
    protected void processEcb(byte[] inBytes, int inOff, int inLen,
            byte[] outBytes, int outOff) throws Exception {

        // inLen must be a multiple of cipherBlockSize, because each pass copies a whole block. For
        // example, inLen 20 with 16-byte blocks would read and write 32 bytes. With inLen 0,
        // nothing is written.
        while(inLen > 0){
            // Copy the data for this block to the work block.
            System.arraycopy(inBytes, inOff, workBlock, 0, cipherBlockSize);
            inOff += cipherBlockSize;

            // Process the data using the block cipher.
            processBlock();

            // Copy processed data to output
            System.arraycopy(workBlock, 0, outBytes, outOff, cipherBlockSize);
            outOff += cipherBlockSize;

            inLen-=cipherBlockSize;
        }

    }

    /**
     * Processes blocks chained with the previous result (CBC).
     *
     * @param inBytes    Input byte array
     * @param inOff      Starting index of block in input array
     * @param inLen      Length of block in input array
     * @param outBytes   Output byte array
     * @param outOff     Starting index of block in output array
     */
    @Override
    protected void processCbc(byte[] inBytes, int inOff, int inLen,
            byte[] outBytes, int outOff) throws Exception {

        // Copy iv to the work block
        System.arraycopy(chainBlock, 0, workBlock, 0, cipherBlockSize);
        // workBlock is not reloaded between passes, so each input block is XORed into the previous
        // cipher output. That is the chaining. The final output is stored in chainBlock so that
        // the next call continues the chain. inLen must be a multiple of cipherBlockSize.
        while(inLen > 0){
            // XOR the input with the previous result.
            for(int i = 0; i < cipherBlockSize; i++)
                workBlock[i] ^= inBytes[inOff++];

            // Process the data using the block cipher.
            processBlock();

            // Copy processed data to output
            System.arraycopy(workBlock, 0, outBytes, outOff, cipherBlockSize);
            outOff += cipherBlockSize;

            inLen-=cipherBlockSize;
        }

        // Copy the last block into the iv
        System.arraycopy(workBlock, 0, chainBlock, 0, cipherBlockSize);
    }

    /**
     * Encrypts a block using OFB mode
     *
     * @param inBytes    Input byte array
     * @param inOff      Starting index of block in input array
     * @param inLen      Length of block in input array
     * @param outBytes   Output byte array
     * @param outOff     Starting index of block in output array
     */
    @Override
    protected void processOfb(byte[] inBytes, int inOff, int inLen,
            byte[] outBytes, int outOff) throws Exception{

        // Copy iv to the work block
        System.arraycopy(chainBlock, 0, workBlock, 0, cipherBlockSize);

         // The keystream comes from repeatedly processing workBlock, and the input never feeds
         // back, so the same call both encrypts and decrypts. Example: inLen 20 with 16-byte
         // blocks makes two processBlock calls and XORs 16 bytes, then 4. The unused 12 keystream
         // bytes are dropped, because the next call starts from the stored block.
         while(inLen > 0){
            // Process the data using the block cipher.
            processBlock();

            // Don't do more XORing than we have data.
            int blocksize = Math.min(inLen, cipherBlockSize);

            // Copy to output
            for(int i = 0; i < blocksize; i++)
                outBytes[outOff++] = (byte)(workBlock[i] ^ inBytes[inOff++]);
            inLen-=blocksize;
        }

        // Copy the last block into the iv
        System.arraycopy(workBlock, 0, chainBlock, 0, cipherBlockSize);
    }

    /**
     * Processes data one byte at a time in 8-bit OFB mode.
     *
     * @param inBytes    Input byte array
     * @param inOff      Starting index of block in input array
     * @param inLen      Length of block in input array
     * @param outBytes   Output byte array
     * @param outOff     Starting index of block in output array
     */
    @Override
    protected void processOfb8(byte[] inBytes, int inOff, int inLen,
            byte[] outBytes, int outOff) throws Exception{

        // Copy iv to the work block
        System.arraycopy(chainBlock, 0, workBlock, 0, cipherBlockSize);

        // processBlock overwrites workBlock in place, so the register before encryption has to be
        // kept here for the shift.
        byte[] savedBlock = new byte[cipherBlockSize];

        // Each output byte costs one processBlock call; 20 bytes means 20 calls.
        while(inLen > 0){

            // Save the shift register before it is processed.
            System.arraycopy(workBlock, 0, savedBlock, 0, cipherBlockSize);

            // Process the data using the block cipher.
            processBlock();

            // Copy to out.  Only the first byte is XORed.
            outBytes[outOff++] = (byte)(workBlock[0] ^ inBytes[inOff++]);

            // The keystream byte is moved to the last slot before the shift overwrites index 0.
            // The shift then takes bytes 1 to n-1 of the register as it was before encryption, so
            // the next register is the old bytes 1 to n-1 followed by the keystream byte.
            inLen--;

            // Feed the keystream byte back into the last position
            workBlock[cipherBlockSize - 1] = workBlock[0];

            // Shift the register for the next byte
            System.arraycopy(savedBlock, 1, workBlock, 0, cipherBlockSize - 1);
        }

        // Copy the last block into the iv
        System.arraycopy(workBlock, 0, chainBlock, 0, cipherBlockSize);
    }

    /**
     * Processes data one byte at a time in 8-bit CFB mode.
     *
     * @param inBytes    Input byte array
     * @param inOff      Starting index of block in input array
     * @param inLen      Length of block in input array
     * @param outBytes   Output byte array
     * @param outOff     Starting index of block in output array
     */
    @Override
    protected void processCfb8(byte[] inBytes, int inOff, int inLen,
            byte[] outBytes, int outOff) throws Exception{

        // Copy iv to the work block
        System.arraycopy(chainBlock, 0, workBlock, 0, cipherBlockSize);

        // The XOR result is both the output byte and the value fed back into the register.
        byte savedByte;

        // This holds the register before processBlock overwrites workBlock.
        byte[] savedBlock = new byte[cipherBlockSize];

        // One processBlock call is made per byte of input.
        while(inLen > 0){

            // Save the shift register before it is processed.
            System.arraycopy(workBlock, 0, savedBlock, 0, cipherBlockSize);

            // Process the data using the block cipher.
            processBlock();

            // The result byte goes to the output and to the last
            // position of the register.
            savedByte = (byte)(workBlock[0] ^ inBytes[inOff++]);
            // The shift below fills only indices 0 to n-2, so this write to the last slot survives
            // it.
            workBlock[cipherBlockSize - 1] = savedByte;
            outBytes[outOff++] = savedByte;

            inLen--;

            // Shift the register for the next byte
            System.arraycopy(savedBlock, 1, workBlock, 0, cipherBlockSize - 1);
        }

        // Copy the last block into the iv
        System.arraycopy(workBlock, 0, chainBlock, 0, cipherBlockSize);
    }

    /**
     * Encrypts a block using CFB
     *
     * @param inBytes    Input byte array
     * @param inOff      Starting index of block in input array
     * @param inLen      Length of block in input array
     * @param outBytes   Output byte array
     * @param outOff     Starting index of block in output array
     */
    @Override
    protected void processCfb(byte[] inBytes, int inOff, int inLen,
            byte[] outBytes, int outOff) throws Exception{

        // Copy the iv to the shift register.
        System.arraycopy(chainBlock, 0, workBlock, 0, cipherBlockSize);

        // The XORed bytes are written back into workBlock, so the next processBlock encrypts the
        // previous output. On a short final block, only the first blocksize bytes are replaced.
        // The rest stay keystream and are stored in chainBlock with them.
        while(inLen > 0) {

            // Process the data using the block cipher.
            processBlock();

            // Don't do more XORing than we have data.
            int blocksize = Math.min(inLen, cipherBlockSize);

            // Copy to outBytes
            for(int i = 0; i < blocksize; i++) {
                // Writing the result back into workBlock is the feedback; writing only to outBytes
                // would break the chain for the next block.
                workBlock[i] = (byte)(workBlock[i] ^ inBytes[inOff++]);
                outBytes[outOff++] = workBlock[i];
            }

            inLen -= blocksize;
        }

        // Copy the result to iv
        System.arraycopy(workBlock, 0, chainBlock, 0, cipherBlockSize);
    }

    /**
     * Processes the whole input as a single block.
     *
     * @param inBytes    Input byte array
     * @param inOff      Starting index of block in input array
     * @param inLen      Length of block in input array
     * @param outBytes   Output byte array
     * @param outOff     Starting index of block in output array
     */
    @Override
    protected void processDirect(byte[] inBytes, int inOff, int inLen,
            byte[] outBytes, int outOff) throws Exception{
        // The amount can differ from the block size.
        // Reallocate to correct size if needed.
        if(workBlock == null ||
            workBlock.length != inLen)
            workBlock = new byte[inLen];

        // Copy the data
        System.arraycopy(inBytes, inOff, workBlock, 0, inLen);

        // Here processBlock works on a workBlock of exactly inLen bytes, not cipherBlockSize.
        processBlock();

        // Copy processed data to output
        System.arraycopy(workBlock, 0, outBytes, outOff, inLen);
    }

    /**
     * Finishes a cipher text stealing operation.
     *
     * @param inBytes    Input byte array
     * @param inOff      Starting index of block in input array
     * @param inLen      Length of block in input array
     */
    @Override
    protected byte[] finishCts(
            byte[] inBytes,
            int inOff,
            int inLen) throws Exception {

        // Process the complete blocks
        byte[] tempOutput = new byte[inLen + blockSize];
        // Whole blocks go through transformBlocks first. tailBuffer holds the remaining bytes, and
        // blockSize counts the valid bytes in it. Bytes from blockSize onward are treated as
        // unused.
        int actualLength = transformBlocks(inBytes, inOff, inLen, tempOutput, 0);

        // The check runs after transformBlocks. More than one block must be buffered; with 16-byte
        // blocks, a blockSize of 16 throws.
        if(blockSize <= cipherBlockSize)
            throw new Exception("CTS require the plaintext to be longer than one block.");

        // Process the first buffered block
        byte[] tempBlock1 = new byte[cipherBlockSize];
        // processCbc updates chainBlock, so this call must come first; the second block then
        // chains from tempBlock1.
        processCbc(tailBuffer,
            0,
            cipherBlockSize,
            tempBlock1,
            0);

        // Zero the rest
        for(int i = this.blockSize; i < tailBuffer.length; i++)
            tailBuffer[i] = 0;

        // Process the zero-padded last block
        byte[] tempBlock2 = new byte[cipherBlockSize];
        // This encrypts the second buffered block with its unused bytes zeroed.
        processCbc(tailBuffer,
            cipherBlockSize,
            cipherBlockSize,
            tempBlock2,
            0);

        // Assemble the output with the last two blocks swapped
        byte[] returnVal = new byte[actualLength + blockSize];
        // The output is the whole blocks, then all of tempBlock2, then only the first blockSize
        // minus cipherBlockSize bytes of tempBlock1. Example: with 16-byte blocks and blockSize
        // 20, this gives 16 bytes and then 4, so the buffered length is kept.
        System.arraycopy(tempOutput, 0, returnVal, 0, actualLength);
        System.arraycopy(tempBlock2, 0, returnVal, actualLength,
            tempBlock2.length);
        System.arraycopy(tempBlock1, 0, returnVal,
            actualLength + tempBlock2.length, blockSize - cipherBlockSize);

        return returnVal;
    }

    /**
     * Processes data with a keystream, resuming at the stored offset
     * within the current keystream block.
     *
     * @param inBytes    Input byte array
     * @param inOff      Starting index of block in input array
     * @param inLen      Length of block in input array
     * @param outBytes   Output byte array
     * @param outOff     Starting index of block in output array
     */
    @Override
    protected void processCtr(byte[] inBytes, int inOff, int inLen,
            byte[] outBytes, int outOff) throws Exception {
        // this.offset persists across calls. A call may stop partway through a keystream block,
        // and the next call resumes from the same block without re-encrypting.
        while(inLen > 0){
            // If we don't have an offset, we're starting a new block
            if(this.offset == 0){
                // Copy data to temp array
                System.arraycopy(chainBlock, 0, workBlock, 0, cipherBlockSize);

                // A new keystream block is made only when offset is 0, from the current value in
                // chainBlock.
                processBlock();
            }

            // Set start point
            int startPt = this.offset;

            // Calculate remainder
            int blockRem = cipherBlockSize - startPt;

            // Do we have enough data to complete the block?
            if(blockRem > inLen){
                // If the block is not used up, chainBlock is not advanced, so the remaining bytes
                // serve the next call. Example: with 16-byte blocks, offset 10 and inLen 4 give
                // offset 14.
                blockRem = inLen;
                // Remember where to continue
                this.offset += blockRem;
            }else
                // The block is used up; advance the register.
                {
                // chainBlock is advanced only once all bytes of the block are used. Continuing the
                // example above: the next call with inLen 10 uses bytes 14 and 15, advances, and
                // then uses 8 bytes of a new block, leaving offset 8.
                advanceRegister(chainBlock);

                // Reset offset
                this.offset = 0;
            }

            // Copy bytes
            for(int i = startPt; i < startPt + blockRem; i++)
                outBytes[outOff++] = (byte)(workBlock[i] ^ inBytes[inOff++]);

            inLen -= blockRem;
        }
    }

    /**
     * Finishes the operation, padding the data as the padding mode
     * requires.
     * @param buffer         The buffer to work on
     * @param inOffset       The index to start of data in input array
     * @param inCount        The length of data in array
     * @return The processed data.
     */
    @Override
    public byte[] doFinal(byte[] buffer, int inOffset, int inCount)
            throws Exception {

        // The end of the range is checked against the array length before any mode-specific work.
        if(inOffset + inCount > buffer.length)
            throw new Exception(
            "Offset and length combination goes beyond bounds of array.");

        // Process directly, ignoring padding and block size
        if(ivMode){
            // In IV mode, padding and block alignment are bypassed; the output has exactly inCount
            // bytes.
            byte[] returnVal = new byte[inCount];
            processDirect(buffer, inOffset, inCount, returnVal, 0);
            return returnVal;
        }

        // Cipher text stealing is finished separately
        if(cipherMode == 5) {
            // CTS returns before the padding logic and keeps the input length.
            return finishCts(buffer, inOffset, inCount);
        }

        // Calculate what the last block will look like.
        int lastBlockSize = inCount % cipherBlockSize;

        // Mode 3 gets neither the length check nor padding. Modes 4 and 6 to 8 may end with a
        // partial block even with padding mode 1.
        if(cipherMode != 3){
            // Throw an exception here if the pad
            // mode is set to none.
            if(lastBlockSize > 0 &&
                    paddingMode == 1 &&
                    cipherMode != 4 &&
                    cipherMode < 6)
                throw new Exception(
                    "Length is not a multiple of InputBlockSize " +
                    "and Padding is set to None.");

            // Padding mode 1 is the mode the exception above reports as None; it adds nothing.
            if(paddingMode != 1){
                // Pad the data so that it is a multiple of block size.
                // Aligned data gets a whole block of padding.
                int newPadding = cipherBlockSize - lastBlockSize;
                // lastBlockSize is in the range 0 to n-1, so newPadding is in the range 1 to n.
                // Examples with 16-byte blocks: inCount 20 gets 12 bytes, and inCount 32 gets a
                // whole 16.
                if(newPadding > 0){

                    byte[] returnVal = new byte[inCount + newPadding];
                    System.arraycopy(buffer, inOffset, returnVal, 0, inCount);

                    byte padValue = 0;
                    switch(paddingMode) {
                        case 2:
                        case 4:
                        case 5:
                                     // Modes 2, 4 and 5 use the pad count as the byte value. Mode
                                     // 3 and any other mode use 0.
                                     padValue = (byte)newPadding;
                                     break;

                        case 3:
                                     padValue = (byte)0;
                                     break;

                        default:
                                     break;
                    }

                    // ISO10126 fills the padding with random bytes
                    byte[] randomBytes = null;
                    if(paddingMode == 5){
                        // With deprecated padding disallowed, mode 5 throws before any random
                        // bytes are generated.
                        if(!GlobalSettings.allowDeprecatedPadding)
                            throw new CipherException(
                                702, "ISO10126 is deprecated.");
                        // Only cipherBlockSize random bytes are made; i % cipherBlockSize keeps
                        // the index within them.
                        randomBytes = RandomBytes.generate(cipherBlockSize);
                    }

                    // Pad each value according to the selected padding mode
                    for(int i = inCount; i < inCount + newPadding; i++){
                        byte currentPadValue = padValue;

                        // In some modes, only the last byte is the
                        // length.
                        if(i < inCount + newPadding - 1){
                            // For modes 4 and 5, only the last pad byte carries the count; the
                            // bytes before it are zero or random. Example: mode 4 with newPadding
                            // 3 gives 00 00 03.
                            if(paddingMode == 4)
                                currentPadValue = 0;
                            if(paddingMode == 5){
                                currentPadValue = randomBytes[i % cipherBlockSize];
                            }
                        }
                        returnVal[i] = currentPadValue;
                    }

                    // Continue with the padded data
                    buffer = returnVal;
                    // The padded copy starts at index 0, so the offset into the caller's buffer no
                    // longer applies.
                    inOffset = 0;
                    inCount += newPadding;
                }
            }
        }

        // Process the data
        byte[] returnVal = new byte[inCount];
        // The whole range, including any padding, is transformed, and the output has the same
        // length.
        transform(buffer, inOffset, inCount, returnVal, 0);
        return returnVal;
    }
}
