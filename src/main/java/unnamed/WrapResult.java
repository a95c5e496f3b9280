package unnamed;

/**
 * Result of FontManager.wrapText: how many characters fit and their width.
 */
public final class WrapResult {
    public int charCount;
    public int width;
}
