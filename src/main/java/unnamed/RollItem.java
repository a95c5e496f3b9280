package unnamed;

/**
 * One item of a RollingList: a front image, an optional back image and reflection, each an image
 * reference whose index is the resource id and whose lazy flag marks a lazily loaded image.
 */
public final class RollItem {
    public String name;
    public ImageSpec front;
    public ImageSpec back;
    public ImageSpec reflection;
    /** Alpha of the reflection, 0..255. */
    public int alpha;
}
