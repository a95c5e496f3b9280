package unnamed;

/**
 * Colors of the current look, set where the view metrics are applied.
 */
public final class Theme {
    /** Opaque black until the first metrics are applied (a glyph colour of 0 draws nothing). */
    public static int titleColor = 0xFF000000;
}
