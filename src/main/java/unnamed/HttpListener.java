package unnamed;

import java.io.IOException;

/**
 * Receives the progress codes and the response stream of an HttpEngine send.
 */
public interface HttpListener {

    /** Progress codes 1 to 5, in the order HttpEngine.send reaches its stages. */
    void sendCode(byte code);

    /** The response body of a successful POST. */
    void send(TappedInputStream stream) throws IOException;
}
