package unnamed;

/**
 * An options menu item; kind 1 is a separator. itemId is the value a page row selects.
 */
public final class OptionItem {
    public int kind;
    public String text;
    public String value;
    public String itemId;
}
