/*
 * Wraps another input stream, counting the bytes that pass through each read method and, while a
 * tap is set, writing a copy of them to it. Every count change goes through setCount, which
 * reports the count and the limit to the ConnectionManager listener when one is set. startCapture
 * points the tap at a fresh in-memory buffer, and stopCapture ends the capture and can return the
 * captured bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream which has a special tap
 * which copies what was read
 */
public final class TappedInputStream extends InputStream {

    private InputStream source;

    public int count = 0;

    /**
     * The expected total; it is only compared with count and passed to the listener, so reads are
     * not cut off at it.
     */
    private int limit = 0;

    public ConnectionManager listener = null;

    public OutputStream tap;

    public ByteArrayOutputStream copyBuffer;

    public TappedInputStream(InputStream source, int limit) {
        this.source = source;
        this.limit = limit;
    }

    /**
     * True only on exact equality, so a count that has gone past the limit reports false.
     */
    public final boolean reachedLimit() {
        if (this.count == this.limit) {
            return true;
        }
        return false;
    }

    /** @inheritdoc */
    public int read() throws IOException {
        try {
            int value = source.read();

            // End of stream (-1) is neither copied nor counted.
            if (value != -1) {
                if (this.tap != null) {
                    this.tap.write(value);
                }
                this.setCount(this.count + 1);
            }
            return value;
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /** @inheritdoc */
    public int read(byte[] buffer) throws IOException {
        try {
            int bytesRead = source.read(buffer);

            if (bytesRead != -1) {
                if (this.tap != null) {
                    this.tap.write(buffer, 0, bytesRead);
                }
                this.setCount(this.count + bytesRead);
            }
            return bytesRead;
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /** @inheritdoc */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            // Only the bytes actually read, from offset onward, are copied: a request for 100
            // bytes that returns 40 copies 40 bytes and adds 40 to count.
            int bytesRead = source.read(buffer, offset, length);

            if (bytesRead != -1) {
                if (this.tap != null) {
                    this.tap.write(buffer, offset, bytesRead);
                }
                this.setCount(this.count + bytesRead);
            }
            return bytesRead;
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Starts recording data that passes through this
     * source
     */
    public final void startCapture() {
        if (tap != null) {
            // An earlier capture is discarded, not returned.
            stopCapture(false);
        }
        copyBuffer = new ByteArrayOutputStream();
        tap = new DataWriter(copyBuffer);
    }

    /**
     * Stops recording data that passes through this
     * source
     */
    public final byte[] stopCapture(boolean newBuffer) {
        byte[] result = null;
        if (tap != null) {
            try {
                tap.close();
            } catch (IOException ioe) { }
            tap = null;
        }
        if (copyBuffer != null) {
            // With false the captured bytes are dropped and null is returned; null is also
            // returned when no capture was running.
            if (newBuffer) {
                result = copyBuffer.toByteArray();
            }
            try {
                copyBuffer.close();
            } catch (IOException ioe) { }
            copyBuffer = null;
        }
        return result;
    }

    /** @inheritdoc */
    public void close() throws IOException {
        // InputStream.close does nothing itself, so the wrapped source is left open here and only
        // a running capture is ended.
        super.close();
        if (tap != null) {
            stopCapture(false);
        }
    }

    private void setCount(int newCount) {
        this.count = newCount;
        if (this.listener != null) {
            this.listener.onProgress(count, limit);
        }
    }

}
