package unnamed;

/**
 * Serialized row record of a list entry and the value it stands for.
 */
public final class OverlayEntry {
    public DataStreamReader data;
    public String text;
}
