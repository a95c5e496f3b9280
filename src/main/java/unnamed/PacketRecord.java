/*
 * Plain holder for a component id, flags and raw payload bytes.
 */
package unnamed;

public final class PacketRecord {
	public long componentId;
	public short flags;
	public byte[] payload;
}
