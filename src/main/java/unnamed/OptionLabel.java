package unnamed;

/**
 * A list entry: the shown text and the value it selects.
 */
public final class OptionLabel {
    public String text;
    public String value;
}
