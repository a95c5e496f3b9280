/*
 * Tag subtype with retryable and fatal flags; its factories make kind 2 and kind 1 messages with
 * both flags false.
 */
package unnamed;

public class StatusMessage extends Tag {
    public boolean retryable;
    public boolean fatal;

    public StatusMessage() {
    }

    public StatusMessage(byte kind, boolean retryable, boolean fatal) {
        this.kind = kind;
        this.retryable = retryable;
        this.fatal = fatal;
    }

    public static StatusMessage createWarning() {
        return new StatusMessage((byte) 2, false, false);
    }
    
    public static StatusMessage createError() {
        return new StatusMessage((byte) 1, false, false);
    }
    
}
