package unnamed;

/**
 * One tested image format: its file extension and whether the device decodes it.
 */
public final class ImageFormat {
    public String extension;
    public boolean supported;
}
