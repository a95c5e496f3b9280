package unnamed;

/**
 * One variant of a font set: the glyph strips of a font id, one per font style.
 */
public final class FontVariant {
    /** Font id matched with TextStyle.fontId; -1 is the fallback variant. */
    public short fontId;
    /** Indexed by TextStyle.fontStyle (0 plain, 1 bold); an entry may be null. */
    public GlyphStrip[] slots;
}
