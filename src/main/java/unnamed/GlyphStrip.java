package unnamed;

/**
 * The glyphs of one font style, cut from a single image strip: glyph i starts at offsets[i] and is
 * widths[i] wide. The raw image is dropped once it has been cut into masks.
 */
public final class GlyphStrip {
    public short height;
    public short baseline;
    public int[] offsets;
    public int[] widths;
    /** Extra advance per glyph, added when kerning is asked for. */
    public int[] spacing;
    /** Encoded (PNG) strip image; null once masks are built. */
    public byte[] imageData;
    public RunLengthMask[] masks;
}
