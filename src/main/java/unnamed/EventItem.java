/*
 * Holds a count, flags, component id and raw payload bytes.
 */
package unnamed;

/**
 * 消息载包头
 */
public final class EventItem {
	public short count;
	public short flags;
	public long componentId;
	public byte[] payload;
}
