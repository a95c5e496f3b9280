/*
 * Mutable holder pairing a short type code with a byte array payload.
 */
package unnamed;

public final class DataChunk {
    public short type;
    public byte[] payload;
}
