/*
 * Records log entries as binary records in an in-memory buffer and moves them in batches to a
 * Storage sink. Each logEntry writes one record through the DataWriter that wraps the buffer, and
 * once the buffer passes flushThreshold, flushBuffer appends its bytes to the sink and empties it.
 * Recording happens only while capacity is above 0; console printing and on-screen alerts are
 * layered on top for errors. The most recently constructed Logger is published through
 * getInstance, and callers elsewhere log through that shared instance. drainBytes flushes and then
 * reads everything back from the sink, and close flushes before shutting the writer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class Logger {
    /**
     * Receives each flushed batch together with capacity; the constructor leaves it null, so
     * flushes and drains do nothing with the sink until it is assigned.
     */
    public Storage sink;
    public boolean showErrors;
    public boolean printErrors = true;
    /**
     * When true, every recorded entry is printed, not only level 1 ones.
     */
    public boolean echoToConsole = false;
    
    private DataWriter writer;
    private ByteArrayOutputStream buffer;
    /**
     * Above 0 enables recording, and is passed unchanged to every sink.append call; 0 or below
     * turns logEntry into a no-op.
     */
    private int capacity;
    private int flushThreshold = 1024;
    
    /**
     * Set by each constructor call, so a later Logger replaces the earlier one; null until the
     * first is built.
     */
    private static Logger instance;
    public static Logger getInstance() {
        return instance;
    }

    public Logger(int capacity, boolean showErrors) {
        instance = this;
        this.capacity = capacity;
        this.showErrors = showErrors;
        // The threshold is at most 1024 bytes, so capacity 500 gives a threshold of 500. A
        // disabling capacity below 0 keeps it.
        if (this.capacity >= 0 && this.capacity < flushThreshold)
            flushThreshold = this.capacity;
        buffer = new ByteArrayOutputStream(flushThreshold);
        writer = new DataWriter(buffer);
        if (!isEnabled()) {
            if (sink != null) {
                sink.reset();
            }
        }
    }
    
    /**
     * Capacity 0 counts as disabled, as does any negative value.
     */
    private boolean isEnabled() {
        if (capacity > 0)
            return true;
        else
            return false;
    }
    
    /**
     * Drops entries still waiting in the buffer as well as everything already in the sink.
     */
    public synchronized final void clear() {
        buffer.reset();
        if (sink != null) {
            sink.reset();
        }
    }
    
    public synchronized final void logCode(byte logLevel, short module) {
        logEntry(logLevel, module, null ,0);
    }
    
    public synchronized final void logMessage(byte logLevel, short module, String message) {
        logEntry(logLevel, module, message, 0);
    }
            
    /**
     * Writes time, level, module, message and code in that order. The size check runs after the
     * write, so a flush happens once the buffer is strictly over the threshold. With threshold
     * 1024, a buffer at 1010 that grows to 1040 is flushed, while one ending at exactly 1024 waits
     * for the next entry. Any Throwable, including one from printing or the alert, is printed and
     * swallowed so logging never throws to the caller.
     */
    public synchronized final void logEntry(byte logLevel, short module, String message, int code) {
        try {
            if (isEnabled() && writer != null) {
                writer.writeLong(System.currentTimeMillis());
                writer.writeByte(logLevel);
                writer.writeShort(module);
                writer.writeString(message);
                writer.writeShort(code);
                if (buffer.size() > flushThreshold) {
                    flushBuffer();
                }
                // level 1 is an error
                if (echoToConsole ||
                    (printErrors && logLevel == 1)) {
                    System.out.println("LOG:" + describeEntry(logLevel, module, message, code));
                }
                // With showErrors set, every error also raises an alert. Recording itself depends
                // only on capacity.
                if (showErrors && logLevel == 1) {
                    ScreenManager.showAlert("Log Error Message", 
                                  describeEntry(logLevel, module, message, code), (byte)3);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Flushes first so the returned bytes include entries still in the buffer; returns null when
     * no sink is set.
     */
    public final byte[] drainBytes() {
        flushBuffer();
        if (sink != null) {
            return sink.readAll();
        }
        return null;
    }
    
    /**
     * After this the writer is null, so later logEntry calls record nothing; close failures are
     * ignored.
     */
    public final void close() {
        flushBuffer();
        try {
            buffer.close();
        } catch (Throwable e) {
        }
        try {
            writer.close();
            writer = null;
        } catch (Throwable e) {
        }
    }
    
    /**
     * The buffer is reset even when recording is disabled or no sink is set, so those bytes are
     * discarded. If append throws, the reset is skipped and the bytes stay for the next flush.
     */
    private synchronized void flushBuffer() {
        try {
            if (buffer.size() > 0) {
                if (capacity > 0) {
                    if (sink != null) {
                        sink.append(buffer.toByteArray(), capacity);
                    }
                }
                buffer.reset();
            }
        } catch (Throwable e) {
        }
    }
    
    /**
     * Maps levels 0 to 3 to names and any other value to Unknown. For example level 1, module
     * 1000, null message and code 7 give "log type: ERROR, msg type: 1000, msg info: null, error
     * code: 7".
     */
    private static String describeEntry(byte logLevel, short module, String message, int code) {
        String level = null;
        switch (logLevel) {
            case 3: 
                level = "Info";
                break;
            case 2: 
                level = "Warning";
                break;
            case 1: 
                level = "ERROR";
                break;
            case 0: 
                level = "None";
                break;
            default:
                level = "Unknown";
        }
        return "log type: " + level + ", " +                 
                "msg type: " + module + ", " + 
                "msg info: " + message + ", " + 
                "error code: " + code;            
    }
}
