/*
 * Plain holder of a packet's header fields, with no behaviour.
 */
package unnamed;

public final class PacketHeader {

    public short requestId;
    public int command;
    public short protocolVersion;
    public long appKey;
    public long sequence;

}
