package unnamed;

/**
 * Measurements taken by DeviceProbe. Sizes are width in x and height in y; times are in ms for
 * 100 repetitions; imageMemory is in bytes.
 */
public final class ProbeResult {
    public Point windowedSize = new Point();
    public Point fullScreenSize = new Point();
    public int flushTime;
    public int decodeTime;
    public boolean jpgSupported;
    public boolean gifTransparent;
    public int lineDrawTime;
    public int fillTime;
    public int imageMemory;
    public int imageDrawTime;
}
