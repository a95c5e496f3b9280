package unnamed;

/**
 * Result part of a response frame: code 0 means OK, any other code comes with a message.
 */
public final class ResponseHeader {
    public int code;
    public String message;

    public final boolean isOk() {
        return code == 0;
    }
}
