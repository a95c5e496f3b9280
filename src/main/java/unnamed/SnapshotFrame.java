package unnamed;

/**
 * What the device probe found, stored so that later starts skip the probe.
 */
public final class SnapshotFrame {
    public ProbeResult result;
    public DeviceType device;
    /** Memory estimate in bytes (MemoryProbe, through ClientConfig.getAvailableMemory). */
    public long totalMemory;
    public long storageSize;
    public int recordSize;
}
