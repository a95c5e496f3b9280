package unnamed;

/**
 * Colors of the current look, set where the view metrics are applied.
 */
public final class Theme {
    public static int titleColor;
}
