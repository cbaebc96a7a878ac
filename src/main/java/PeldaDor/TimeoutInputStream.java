package PeldaDor;

import java.io.IOException;

/**
 * An inputstream that allows timeouts between read requests
 */
public class TimeoutInputStream extends ResponseStream {
    /**
     * Guards bytesReceived between the thread appending bytes and the reading thread.
     */
    private Object lock;
    private int bytesReceived;
    private int bytesRead;
    private int markPosition;
    private int timeoutSeconds;
    private ResponseBuffer response;

    protected final ServerSession session;

    /**
     * Creates a new TimeoutInputStream. Use reset() to use this class for receiving a new response
     * 
     * @param timeoutSeconds the timeout duration
     */
    public TimeoutInputStream(int timeoutSeconds, ServerSession session) {
        lock = new Object();
        this.timeoutSeconds = timeoutSeconds;
        this.session = session;
    }

    /**
     * Resets this inputstream for a new response
     * 
     * @param response the buffer that receives the new response
     */
    public void reset(ResponseBuffer response) {
        bytesReceived = 0;
        bytesRead = 0;
        // -1 means no mark is set.
        markPosition = -1;
        this.response = response;
    }

    /**
     * Called when new bytes have been received from the server
     * 
     * @param b the input byte buffer
     * @param off the offset to start reading from
     * @param len the number of bytes to read
     * @return true if more bytes can be appended
     * @throws Exception
     */
    public boolean appendBytes(byte[] b, int off, int len) throws Exception {
        // Bytes go into the buffer before the count rises, so a woken reader always finds them
        // there.
        response.append(b, off, len);
        synchronized (lock) {
            bytesReceived += len;
            StringUtil.wakeAll(lock);
        }
        return true;
    }

    /**
     * Returns the number of buffered bytes not yet read
     */
    @Override
    public int bytesAvailable() throws IOException {
        return response.size() - bytesRead;
    }

    /**
     * Returns whether unread bytes are buffered
     */
    @Override
    public boolean hasBytesAvailable() throws IOException {
        return bytesAvailable() > 0;
    }

    /**
     * Reads len bytes, waiting up to the timeout for them to arrive
     */
    @Override
    public int readBytes(byte b[], int off, int len) throws IOException {
        int target = bytesRead + len;
        // Timeout in milliseconds from now. A timeout of 0 waits with no limit while the session
        // stays connected.
        long end = System.currentTimeMillis() + 1000 * timeoutSeconds;
        if (target > bytesReceived)
            synchronized (lock) {
                // Wakes at least every 50 ms, so a dropped connection or an expired timeout is
                // noticed even if no bytes arrive.
                while (target > bytesReceived && (timeoutSeconds == 0 || end > System.currentTimeMillis()) && session.isConnected())
                    StringUtil.waitFor(lock, 50);
            }
        // Timed out while connected throws. Disconnected after some bytes returns -1. Disconnected
        // before any byte throws "no response".
        if (target > bytesReceived)
            if (session.isConnected())
                throw new IOException("The operation timed out.");
            else if (bytesReceived > 0)
                return -1;
            else
                throw new IOException(Messages.localize("No response received from the server."));
        // Always copies exactly len bytes. A read never returns fewer.
        System.arraycopy(response.getBuffer(), bytesRead, b, off, len);
        bytesRead += len;
        return len;
    }

    public void release() {
        if (response != null)
            response.release();
    }
}
