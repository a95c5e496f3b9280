package unnamed;

import java.io.IOException;

/**
 * Writes the fixed parts of a request frame: the marker long, the header and the closing long.
 */
public final class StreamWriter {
    /** The frame marker: the long that stands for "none", as a null length does in DataWriter. */
    public static final long NONE = -1L;

    public StreamWriter() {
    }

    public static void writeNoneLong(DataWriter dw) throws IOException {
        dw.writeLong(NONE);
    }

    /**
     * Header in argument order: request id, command, session key, type, protocol version.
     */
    public static void writeFrameHeader(DataWriter dw, short requestId, short command, long appKey,
                                        short type, short protocol) throws IOException {
        dw.writeShort(requestId);
        dw.writeShort(command);
        dw.writeLong(appKey);
        dw.writeShort(type);
        dw.writeShort(protocol);
    }

    public static void writeZeroLong(DataWriter dw) throws IOException {
        dw.writeLong(0L);
    }
}
