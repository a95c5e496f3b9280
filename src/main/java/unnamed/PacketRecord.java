package unnamed;

public final class PacketRecord {
	public long timestamp;
	public short flags;
	public byte[] payload;
}
